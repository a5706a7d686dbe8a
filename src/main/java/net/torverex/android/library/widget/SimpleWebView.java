/*
 * Extends WebView so that loads to hosts matching a fixed domain pattern get an extra query
 * parameter, and so that load and chrome callbacks go through optional single-method hooks. Each
 * hook returns true to suppress the built-in handling and false to let it run; an unset hook
 * counts as true. initDefault must be called to install the clients, the error view, JavaScript
 * and the touch-focus listener. failUrl is shared by the error callback, onPageFinished and the
 * error view's click, which together retry a failed page.
 */
package net.torverex.android.library.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;
import java.net.URISyntaxException;

@SuppressLint("SetJavaScriptEnabled")
public class SimpleWebView extends WebView {
	/**
	 * Returning false makes the view reload the URL through its own loadUrl, so the extra
	 * parameter is appended; returning true leaves the navigation cancelled.
	 */
	public interface ShouldOverrideUrlLoading {
		public boolean shouldOverrideUrlLoading(String url);
	}
	/**
	 * With no hook set, every in-page link navigation is cancelled, because
	 * shouldOverrideUrlLoading always returns true and only loads when told false.
	 */
	private ShouldOverrideUrlLoading mShouldOverrideUrlLoading = null;
	
	public interface OnPageStarted {
		public boolean onPageStarted();
	}
	private OnPageStarted mOnPageStarted = null;
	
	public interface OnPageFinished {
		public boolean onPageFinished();
	}
	private OnPageFinished mOnPageFinished = null;

	/**
	 * Returning false records failingUrl and shows errView, or loads errPageUrl when there is no
	 * errView.
	 */
	public interface OnReceivedError {
		public boolean onReceivedError(int errorCode, String description, String failingUrl);
	}
	private OnReceivedError mOnReceivedError = null;
	
	public interface OnReceivedIcon {
		public boolean onReceivedIcon(Bitmap icon);
	}
	private OnReceivedIcon mOnReceivedIcon = null;
	
	public interface OnProgressChanged {
		public boolean onProgressChanged(int newProgress);
	}
	private OnProgressChanged mOnProgressChanged = null;
	
	public interface OnReceivedTitle {
		public boolean onReceivedTitle(String title);
	}
	private OnReceivedTitle mOnReceivedTitle = null;
	
	/**
	 * 给链接附加的额外参数
	 */
	private String extraUrlParam = null;
	/**
	 * 加载网页出错的时候显示的默认网页
	 */
	private String errPageUrl = "file:///android_asset/errpage.html";
	/**
	 * 加载网页出错的时候loadError的空白页面
	 */
	private String blankPageUrl = "file:///android_asset/blank.html";
	/**
	 * 是否开启调试模式
	 */
	private boolean debug = false;
	/**
	 * 使用logcat的日志标记
	 */
	private String debugTag = "SimpleWebView";
	
	public SimpleWebView(Context context) {
		super(context);
	}
	public SimpleWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public SimpleWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setOnPageStarted(OnPageStarted func) {
		this.mOnPageStarted = func;
	}

	public ShouldOverrideUrlLoading getShouldOverrideUrlLoading() {
		return mShouldOverrideUrlLoading;
	}
	public void setShouldOverrideUrlLoading(
			ShouldOverrideUrlLoading mShouldOverrideUrlLoading) {
		this.mShouldOverrideUrlLoading = mShouldOverrideUrlLoading;
	}

	public OnPageFinished getOnPageFinished() {
		return mOnPageFinished;
	}
	public void setOnPageFinished(OnPageFinished mOnPageFinished) {
		this.mOnPageFinished = mOnPageFinished;
	}

	public OnReceivedError getOnReceivedError() {
		return mOnReceivedError;
	}
	public void setOnReceivedError(OnReceivedError mOnPageLoadError) {
		this.mOnReceivedError = mOnPageLoadError;
	}

	public OnReceivedIcon getOnReceivedIcon() {
		return mOnReceivedIcon;
	}
	public void setOnReceivedIcon(OnReceivedIcon mOnReceivedIcon) {
		this.mOnReceivedIcon = mOnReceivedIcon;
	}
	
	public OnProgressChanged getOnProgressChanged() {
		return mOnProgressChanged;
	}
	public void setOnProgressChanged(OnProgressChanged mWebPageLoadProgress) {
		this.mOnProgressChanged = mWebPageLoadProgress;
	}
	
	public OnReceivedTitle getOnReceivedTitle() {
		return mOnReceivedTitle;
	}
	public void setOnReceivedTitle(OnReceivedTitle mGetPageTitle) {
		this.mOnReceivedTitle = mGetPageTitle;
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
	
	/**
	 * Sets the logcat tag used for the loaded-URL logging in loadUrl along with the flag.
	 */
	public void setDebug(boolean debug, String tag) {
		this.debug = debug;
		this.debugTag = tag;
	}
	
	/**
	 * 根据URL生成含有额外参数的URL
	 * @param url 用户定义的URL
	 * @param extraParam 需要加进去的额外参数
	 * @return 含有额外参数的URL
	 */
	public static String genUrl(String url, String extraParam) {
		// A null url skips all steps and is returned as null.
		String lurl = url;
		if (lurl != null) {
			boolean needParam = false;
			try {
				URI uri = new URI(lurl);
				String host = uri.getHost();

				if (host != null && host.matches(".*\\.sampletrip\\.example")) {
					needParam = true;
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}

			// 如果URL的域名满足一定的格式则需要拼接额外参数
			if (needParam && extraParam != null && lurl.indexOf(extraParam) == -1) {
				// The parameter goes into the query, ahead of any fragment.
				int hash = lurl.indexOf('#');
				// Example: ".../p?x=1#top" with "k=v" gives fragment "#top" and base ".../p?x=1",
				// which has a '?' not at its end, so the result is ".../p?x=1&k=v#top".
				String fragment = hash == -1 ? "" : lurl.substring(hash);
				lurl = lurl.substring(0, lurl.length() - fragment.length());
				// A trailing '?' takes the parameter directly, an existing query gets '&', and no
				// query gets '?'.
				if (lurl.indexOf("?") != -1) {
					if (lurl.endsWith("?")) {
						lurl += extraParam;
					} else {
						lurl += "&" + extraParam;
					}
				} else {
					lurl += "?" + extraParam;
				}
				lurl += fragment;
			}
		}
		
		return lurl;
	}
	
	/**
	 * Whether a page or origin is the app's own: only matching hosts pass, and null or unparsable
	 * URLs are refused. Decides the geolocation grant, here and in the map screens.
	 */
	public static boolean isAppHost(String url) {
		if (url == null) {
			return false;
		}
		try {
			String host = new URI(url).getHost();
			// matches() must fit the whole host, so the pattern needs at least one label before
			// the suffix's leading dot; the bare suffix alone is refused.
			return host != null && host.matches(".*\\.sampletrip\\.example");
		} catch (URISyntaxException e) {
			return false;
		}
	}
	
	private View errView = null;
	public View getErrView() {
		return errView;
	}
	public void setErrView(View errView) {
		this.errView = errView;
	}
	
	/**
	 * Every load, including the internal blank and error page loads, passes through genUrl; the
	 * logged value is the URL after the parameter is added.
	 */
	@Override
	public void loadUrl(String url) {
		String lurl = genUrl(url, extraUrlParam);
		if (debug) {
			Log.d(debugTag, lurl);
		}
		super.loadUrl(lurl);
	}
	
	private String failUrl = null;
	/**
	 * Hooks are read when each callback fires, so they may be set after this call, but errView
	 * must be set before it, because it is added as a child here.
	 */
	public void initDefault() {
		// errView
		if (errView != null) {
			// A tap hides the error view and retries the URL recorded by onReceivedError.
			errView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					errView.setVisibility(View.GONE);
					loadUrl(failUrl);
				}
			});
			errView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			// Added as a full-size child over the page content and kept hidden until a load fails.
			addView(errView);
			errView.setVisibility(View.GONE);
		}
		
		WebSettings webSettings = getSettings();
		webSettings.setJavaScriptEnabled(true);
		
		setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Same pattern in each callback: no hook or a hook returning true skips the
				// superclass call.
				boolean bNoDefault = true;
				if (mOnPageStarted != null) {
					bNoDefault = mOnPageStarted.onPageStarted();
				}
				
				if (!bNoDefault) {
					super.onPageStarted(view, url, favicon);
				}
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean bNoDefault = true;
				if (mShouldOverrideUrlLoading != null) {
					bNoDefault = mShouldOverrideUrlLoading.shouldOverrideUrlLoading(url);
				}
				
				if (!bNoDefault) {
					loadUrl(url);
				}
				// Always true, so the WebView never navigates by itself; any load happens only
				// through loadUrl above.
				return true;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				boolean bNoDefault = true;
				if (mOnPageFinished != null) {
					bNoDefault = mOnPageFinished.onPageFinished();
				}
				
				if (!bNoDefault) {
					// Kept while errView shows, so that a tap on it reloads the failed page.
					if (errView == null || errView.getVisibility() != View.VISIBLE) {
						failUrl = null;
					}
					super.onPageFinished(view, url);
				}
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				boolean bNoDefault = true;
				if (mOnReceivedError != null) {
					bNoDefault = mOnReceivedError.onReceivedError(errorCode, description, failingUrl);
				}
				
				if (!bNoDefault) {
					// With errView, the blank page replaces the failed content behind it; with
					// neither errView nor errPageUrl, only failUrl is recorded.
					failUrl = failingUrl;
					if (errView != null) {
						errView.setVisibility(View.VISIBLE);
						loadUrl(blankPageUrl);
					} else if (errPageUrl != null) {
						loadUrl(errPageUrl);
					}
				}
			}
		});
		
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				boolean bNoDefault = true;
				if (mOnReceivedTitle != null) {
					bNoDefault = mOnReceivedTitle.onReceivedTitle(title);
				}
				
				if (!bNoDefault) {
					super.onReceivedTitle(view, title);
				}
			}
			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				boolean bNoDefault = true;
				if (mOnProgressChanged != null) {
					bNoDefault = mOnProgressChanged.onProgressChanged(newProgress);
				}
				
				if (!bNoDefault) {
					super.onProgressChanged(view, newProgress);
				}
			}
			
			@Override
			public void onReceivedIcon(WebView view, Bitmap icon) {
				boolean bNoDefault = true;
				if (mOnReceivedIcon != null) {
					bNoDefault = mOnReceivedIcon.onReceivedIcon(icon);
				}
				
				if (!bNoDefault) {
					super.onReceivedIcon(view, icon);
				}
			}
			
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {  
		        // Grants location only to origins isAppHost accepts, and passes false for retain
		        // so the answer is not remembered and the prompt comes back for each request.
		        callback.invoke(origin, isAppHost(origin), false);  
		    }
		});
		
		requestFocus(View.FOCUS_DOWN);
		// Requests focus on press and release so the page can take key input; returning false
		// leaves the touch for the WebView to handle as usual.
		setOnTouchListener(new View.OnTouchListener() {
			@Override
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

		WebSettings settings = getSettings();
		// The geolocation database is kept in the app's cache directory.
		settings.setGeolocationDatabasePath(getContext().getCacheDir()
				.getAbsolutePath());
	}
}
