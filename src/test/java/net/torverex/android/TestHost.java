package net.torverex.android;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's settings for running the app under Robolectric, shared by the tests and the start:
 * the ActivityGroup fix (DESIGN.md, Robolectric as the host), the backend stand-in, screenshots.
 */
public final class TestHost {

	private TestHost() {
	}

	/** Lets LocalActivityManager start the tabs: the sandbox-context flag answers false. */
	public static void allowActivityGroup() {
		final FeatureFlags real = new FeatureFlagsImpl();
		FeatureFlags flags = (FeatureFlags) Proxy.newProxyInstance(FeatureFlags.class.getClassLoader(),
				new Class<?>[] { FeatureFlags.class }, (proxy, method, args) ->
						"sandboxActivitySdkBasedContext".equals(method.getName()) ? Boolean.FALSE : method.invoke(real, args));
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
	}

	/** Brings up the backend stand-in on freshly seeded data, and the ActivityGroup fix. */
	public static void prepare() {
		backend.Backend.stop();
		backend.Store.reset();
		backend.Backend.start();
		allowActivityGroup();
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
	}

	/**
	 * The media scanner that Android asks, for an app of this target SDK, when a camera intent
	 * names a file: the host has none, so the file's own URI comes back.
	 */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Frees the backend's port for the next sandbox; for each test class's @AfterClass. */
	public static void release() {
		backend.Backend.stop();
	}

	/**
	 * The host's setting for the GPS locator, written for the Android that still had GpsStatus
	 * listeners (removed after API 30, where Robolectric's LocationManager refuses them): the
	 * registration and its removal are accepted; no satellite events are sent.
	 */
	@Implements(LocationManager.class)
	public static class GpsStatusLocationManager extends ShadowLocationManager {
		@Implementation
		@Override
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			return true;
		}

		@Implementation
		@Override
		protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		}
	}

	/** Starts the activity that the given one started last, as Android would. */
	public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
		Intent next = Shadows.shadowOf(from).getNextStartedActivity();
		if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
			throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + next);
		}
		return Robolectric.buildActivity(type, next).setup();
	}

	/** Draws the activity's window into target/NAME.png. */
	public static File screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		File file = new File("target", name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
