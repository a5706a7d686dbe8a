/*
 * WebView subclass whose initDefault call installs default page handling: an error overlay with
 * retry, a fixed query part appended to links the page follows, focus on touch, and a location
 * permission prompt. Each callback has an optional listener field; when that listener is set, it
 * replaces the default behaviour for that callback rather than adding to it. failUrl links the
 * error path together: onReceivedError records it and shows the overlay, a tap on the overlay or a
 * link containing reloadFailUrl loads it again, and onPageFinished clears it once a page loads
 * with the overlay hidden. Listeners are read when each callback fires, so they can be set before
 * or after initDefault.
 */
package net.torverex.android.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.torverex.android.R;

/**
 * 通用的WebView实现类
 */
@SuppressLint("SetJavaScriptEnabled")
public class SimpleWebView extends WebView {
	private ShouldOverrideUrlLoading mShouldOverrideUrlLoading = null;
	private OnPageStarted mOnPageStarted = null;
	private OnPageFinished mOnPageFinished = null;
	private OnReceivedError mOnReceivedError = null;
	private OnReceivedIcon mOnReceivedIcon = null;
	private OnProgressChanged mOnProgressChanged = null;

	private OnReceivedTitle mOnReceivedTitle = null;
	/**
	 * Query text that genUrl appends to links followed inside the page; URLs the caller passes
	 * straight to loadUrl do not get it.
	 */
	private String extraUrlParam = null;
	private String errPageUrl = "file:///android_asset/errpage.html";
	private String blankPageUrl = "file:///android_asset/blank.html";
	private boolean debug = false;
	private String debugTag = "SimpleWebView";

	/**
	 * URL of the last page that failed to load, kept so the user can retry it.
	 */
	private String failUrl = null;
	View errView = null;

	public SimpleWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SimpleWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SimpleWebView(Context context) {
		super(context);
	}

	public void setOnPageStarted(OnPageStarted l) {
		this.mOnPageStarted = l;
	}

	public ShouldOverrideUrlLoading getShouldOverrideUrlLoading() {
		return mShouldOverrideUrlLoading;
	}

	public void setShouldOverrideUrlLoading(ShouldOverrideUrlLoading mShouldOverrideUrlLoading) {
		this.mShouldOverrideUrlLoading = mShouldOverrideUrlLoading;
	}

	public OnPageFinished getOnPageFinished() {
		return mOnPageFinished;
	}

	public void setOnPageFinished(OnPageFinished l) {
		this.mOnPageFinished = l;
	}

	public OnReceivedError getOnReceivedError() {
		return mOnReceivedError;
	}

	public void setOnReceivedError(OnReceivedError l) {
		this.mOnReceivedError = l;
	}

	public OnReceivedIcon getOnReceivedIcon() {
		return mOnReceivedIcon;
	}

	public void setOnReceivedIcon(OnReceivedIcon l) {
		this.mOnReceivedIcon = l;
	}

	public OnProgressChanged getOnProgressChanged() {
		return mOnProgressChanged;
	}

	public void setOnProgressChanged(OnProgressChanged l) {
		this.mOnProgressChanged = l;
	}

	public OnReceivedTitle getOnReceivedTitle() {
		return mOnReceivedTitle;
	}

	public void setOnReceivedTitle(OnReceivedTitle l) {
		this.mOnReceivedTitle = l;
	}

	public String getExtraUrlParam() {
		return extraUrlParam;
	}

	public void setExtraUrlParam(String extraUrlParam) {
		this.extraUrlParam = extraUrlParam;
	}

	public String getErrPageUrl() {
		return errPageUrl;
	}

	public void setErrPageUrl(String errPageUrl) {
		this.errPageUrl = errPageUrl;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void setDebug(boolean debug, String tag) {
		this.debug = debug;
		this.debugTag = tag;
	}

	/**
	 * Returns url with extraUrlParam attached as a query part, unless url already contains that
	 * text anywhere. With "a=1": "page" gives "page?a=1", "page?" gives "page?a=1", and "page?x=2"
	 * gives "page?x=2&a=1". A null url returns null, and a null param leaves url unchanged.
	 */
	public static String genUrl(String url, String extraUrlParam) {

		if (url == null) {
			return null;
		}
		if (extraUrlParam != null) {
			if (url.indexOf(extraUrlParam) == -1) {
				String urlTemp = url;
				if (urlTemp.indexOf("?") != -1) {
					if (urlTemp.endsWith("?")) {
						urlTemp += extraUrlParam;
					} else {
						urlTemp += "&" + extraUrlParam;
					}
				} else {
					urlTemp += "?" + extraUrlParam;
				}
				url = urlTemp;
			}
		}
		return url;
	}

	/**
	 * 初始化默认行为
	 */
	public void initDefault() {
		// The overlay is created and added only once, so calling initDefault again installs the
		// clients again without stacking a second overlay. It is added as a child that fills this
		// view and stays hidden until an error occurs.
		if (errView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			errView = inflater.inflate(R.layout.error_page_layout, null);
			errView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					errView.setVisibility(View.GONE);
					loadUrl(failUrl);
				}
			});
			errView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			addView(errView);
			errView.setVisibility(View.GONE);
		}

		this.getSettings().setJavaScriptEnabled(true);
		this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		this.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (mOnPageStarted != null) {
					mOnPageStarted.onPageStarted();
				} else {
					super.onPageStarted(view, url, favicon);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A custom listener is only told the URL; because true is still returned, the
				// WebView loads nothing by itself unless the listener calls loadUrl.
				if (mShouldOverrideUrlLoading != null) {
					mShouldOverrideUrlLoading.shouldOverrideUrlLoading(url);
				} else if (url.indexOf("reloadFailUrl") != -1 && failUrl != null) {
					if (debug) {
						Log.d(debugTag, "shouldOverrideUrlLoading:" + failUrl);
					}
					// failUrl is cleared once the reload has started, so a later reloadFailUrl
					// link falls through to the normal branch.
					loadUrl(failUrl);
					failUrl = null;
				} else {
					String lurl = genUrl(url, extraUrlParam);
					if (debug) {
						Log.d(debugTag, "shouldOverrideUrlLoading:" + lurl);
					}
					loadUrl(lurl);
				}
				// Returning true tells the WebView the navigation is handled; the default branches
				// above start their own load.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (mOnPageFinished != null) {
					mOnPageFinished.onPageFinished();
				} else {
					// failUrl holds a URL until a page finishes loading while the error overlay is
					// hidden; the failed page and the blank page behind the overlay keep it.
					if (errView.getVisibility() != View.VISIBLE) {
						failUrl = null;
					}
					if (debug) {
						Log.d(debugTag, "onPageFinished:" + url);
					}
					super.onPageFinished(view, url);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (mOnReceivedError != null) {
					mOnReceivedError.onReceivedError(errorCode, description, failingUrl);
				} else {
					// The blank page replaces the failed content behind the overlay. Its load
					// finishes while the overlay is visible, so failUrl is kept for the retry tap.
					failUrl = failingUrl;
					errView.setVisibility(View.VISIBLE);
					loadUrl(blankPageUrl);
				}
			}
		});

		this.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				if (mOnReceivedTitle != null) {
					mOnReceivedTitle.onReceivedTitle(title);
				} else {
					super.onReceivedTitle(view, title);
				}
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (mOnProgressChanged != null) {
					mOnProgressChanged.onProgressChanged(newProgress);
				} else {
					super.onProgressChanged(view, newProgress);
				}
			}

			@Override
			public void onReceivedIcon(WebView view, Bitmap icon) {
				if (mOnReceivedIcon != null) {
					mOnReceivedIcon.onReceivedIcon(icon);
				} else {
					super.onReceivedIcon(view, icon);
				}
			}

			@Override
			public void onGeolocationPermissionsShowPrompt(final String origin,
					final GeolocationPermissions.Callback callback) {
				new AlertDialog.Builder(getContext())
						.setTitle(origin)
						.setMessage("是否允许该网页获取您的位置信息?")
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							// The third argument, false, means the answer is not kept, so the
							// prompt appears again on the next request; cancelling the dialog
							// counts as a refusal.
							public void onClick(DialogInterface dialog, int which) {
								callback.invoke(origin, true, false);
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								callback.invoke(origin, false, false);
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								callback.invoke(origin, false, false);
							}
						})
						.show();
			}
		});

		this.requestFocus(View.FOCUS_DOWN);
		// Requests focus on down and up so that a touch gives this view focus; returning false
		// leaves the touch to the WebView's own handling.
		this.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});

		// Location permission data is stored under the app's cache directory.
		this.getSettings().setGeolocationDatabasePath(this.getContext().getCacheDir().getAbsolutePath());

	}

	public static interface ShouldOverrideUrlLoading {
		public void shouldOverrideUrlLoading(String url);
	}

	public static interface OnReceivedTitle {
		public void onReceivedTitle(String title);
	}

	public static interface OnReceivedError {
		public void onReceivedError(int errorCode, String description, String failingUrl);
	}

	public static interface OnPageStarted {
		public void onPageStarted();
	}

	public static interface OnPageFinished {
		public void onPageFinished();
	}

	public static interface OnReceivedIcon {
		public void onReceivedIcon(Bitmap icon);
	}

	public static interface OnProgressChanged {
		public void onProgressChanged(int newProgress);
	}

}
