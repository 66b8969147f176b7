/*
 * Supplies the WebChromeClient behaviour for an HTML5WebView. It opens popups as extra WebViews
 * stacked in the host's parentLayout, shows fullscreen video through contentFrame, drives
 * progressBar, and sends JavaScript alerts, confirms, geolocation prompts and file picking to the
 * app's own UI. Every callback reads and writes the owning webView's fields, such as parentLayout,
 * mCustomView, customViewCallback and mUploadMessage. Popups get their own instances of this
 * client bound to the same host, so popups opened from popups land in the same layout.
 * onShowCustomView stores a fullscreen view and its callback, and onHideCustomView later removes
 * that view and calls the stored callback.
 */
package net.ht.youtube.html5;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import net.ht.youtube.R;
import net.ht.youtube.util.Util;

class HTML5ChromeClient extends WebChromeClient {

	/**
	 * Decoded from resources on first request and reused for every later call.
	 */
	private Bitmap defaultVideoPoster;
	private View videoLoadingView;
	
    /**
     * Host view whose layouts, progress bar and dialog helper all callbacks work through; popup
     * clients share the same host.
     */
    final HTML5WebView webView;
	
	HTML5ChromeClient(HTML5WebView webView) {
		this.webView = webView;
	}

	@Override
	public Bitmap getDefaultVideoPoster() {
		Util.PrintLogInfo("", "here in on getDefaultVideoPoster");

		if (defaultVideoPoster == null) {
			defaultVideoPoster = BitmapFactory.decodeResource(
					this.webView.getResources(), R.drawable.video_poster);
		}
		return defaultVideoPoster;
	}

	@Override
	public View getVideoLoadingProgressView() {
		Util.PrintLogInfo("", "here in on getVideoLoadingPregressView");

		if (videoLoadingView == null) {
			LayoutInflater inflater = LayoutInflater.from(this.webView.context);
			// Inflated with no parent so WebView can attach it where it needs; cached, so the same
			// instance is returned each time.
			videoLoadingView = inflater.inflate(R.layout.webview_progress, null);
		}
		return videoLoadingView;
	}

	@Override
	public void onCloseWindow(WebView window) {
		// 팝업이 아닌 창(메인 웹뷰)의 window.close() 는 무시한다.
		if (this.webView.parentLayout.indexOfChild(window) < 0) return;
		// Child 0 of parentLayout is the view that onCreateWindow hid, and it becomes visible
		// again once the popup is removed and destroyed.
		this.webView.parentLayout.removeView(window);
		window.destroy();
		this.webView.parentLayout.getChildAt(0).setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage cm) {
		// Returning true marks the message as handled, so WebView does not log it a second time.
		Util.PrintLogInfo("", cm.lineNumber() + " > " + cm.toString());
		return true;
	}

	@Override
	public boolean onCreateWindow(WebView view, final boolean isDialog,
			final boolean isUserGesture, Message resultMsg) {
		// Hides the first child so the popup, which is added at the end of the same layout with
		// FILL_PARENT size, takes the screen.
		this.webView.parentLayout.getChildAt(0).setVisibility(View.GONE);
		
		WebView childView = new WebView(this.webView.context);
		childView.getSettings().setJavaScriptEnabled(true);
		childView.getSettings().setAppCacheEnabled(true);
		childView.getSettings().setPluginState(WebSettings.PluginState.OFF);
		childView.getSettings().setAllowFileAccess(true);
		childView.getSettings().setSupportMultipleWindows(true);

		// using_zoom is read as an integer string: any value above zero enables built-in zoom with
		// overview mode and a wide viewport, and zero or less turns zoom off. A non-numeric value
		// throws NumberFormatException here.
		if (Integer.parseInt(this.webView.context.getString(R.string.using_zoom)) > 0) {
			childView.getSettings().setBuiltInZoomControls(true);
			childView.getSettings().setSupportZoom(true);
			childView.getSettings().setLoadWithOverviewMode(true);
			childView.getSettings().setUseWideViewPort(true);
		} else {
			childView.getSettings().setSupportZoom(false);
		}

		childView.setHorizontalScrollBarEnabled(false);
		childView.setVerticalScrollBarEnabled(false);
		// Fresh clients bound to the same host mean the popup's own alerts, progress and further
		// popups go through the same parentLayout and progressBar.
		childView.setWebChromeClient(new HTML5ChromeClient(this.webView));
		childView.setWebViewClient(new HTML5WebViewClient(this.webView));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		childView.setLayoutParams(params);
	
		// Downloads started inside a popup are handed to the system DownloadManager and saved in
		// the public Downloads folder.
		childView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimeType,
					long contentLength) {
							
				final MimeTypeMap mime = MimeTypeMap.getSingleton();
				DownloadManager dm = (DownloadManager) HTML5ChromeClient.this.webView.context.getSystemService(Context.DOWNLOAD_SERVICE);
				Uri uri = Uri.parse(url);
				// The default name is the last URL path segment, so a URL ending in /files/b.zip
				// gives b.zip.
				String fileName = uri.getLastPathSegment();
				
				// Case-insensitive search for the last filename= in Content-Disposition; the +9
				// below skips exactly those nine characters. Example: attachment; filename="r.pdf"
				// yields "r.pdf", and filename=a.txt; size=3 yields a.txt after cutting at the
				// last semicolon.
				int position = contentDisposition == null ? -1 : contentDisposition.toLowerCase().lastIndexOf("filename=");
				if (position >= 0) {
					int semicolonPosition = 0;
					fileName = contentDisposition.substring(position + 9);
					semicolonPosition = fileName.lastIndexOf(";");
					// Greater than zero, not zero or more, so a semicolon at the very start leaves
					// the text unchanged.
					if (semicolonPosition > 0) {
						fileName = fileName.substring(0, semicolonPosition);
					}
				}
				// Quotes and any directory part are removed so the name is a plain file inside
				// Downloads.
				fileName = fileNameOnly(fileName);
				String extension = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
				
				DownloadManager.Request request = new DownloadManager.Request(uri);
				// The page's cookies and user agent are copied so the request carries the same
				// session as the WebView.
				request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
				request.addRequestHeader("User-Agent", userAgent);
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				request.setTitle(fileName);
				request.setDescription(url);
				request.setMimeType(mimeType);
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
				// Creates the public Downloads folder if it is absent before the request is
				// queued.
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
				
				dm.enqueue(request);
			}
		});
		this.webView.parentLayout.addView(childView);

		// WebView hands over the popup through the WebViewTransport in resultMsg; sending the
		// message completes window creation, and returning true tells WebView that a window was
		// made.
		WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
		transport.setWebView(childView);
		resultMsg.sendToTarget();
		return true;
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(final String origin,
			final GeolocationPermissions.Callback callback) {
		// 위치 정보는 사용자가 허용한 경우에만 준다.
		DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the OK button grants access; the last argument false means the choice is
				// not kept for later requests.
				callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
			}
		};
		// Not cancelable, so the back key cannot close the prompt without an answer reaching the
		// callback.
		new AlertDialog.Builder(this.webView.context)
				.setMessage(this.webView.context.getString(R.string.geolocation_prompt, origin))
				.setPositiveButton(android.R.string.ok, answer)
				.setNegativeButton(android.R.string.cancel, answer)
				.setCancelable(false)
				.show();
	}

	/**
	 * 다운로드 파일 이름에서 따옴표와 경로를 빼고 이름만 남긴다.
	 */
	static String fileNameOnly(String name) {
		// Null passes through unchanged.
		if (name == null) return null;
		name = name.replace("\"", "");
		// Cuts after the later of the last slash or backslash; when neither exists max gives -1
		// and the whole name stays. Example: ..\dir/a.txt gives a.txt.
		String result = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		// A bare . or .. would name a directory, so each dot becomes an underscore and .. turns
		// into __.
		if (".".equals(result) || "..".equals(result)) {
			result = result.replace('.', '_');
		}
		return result;
	}

	/**
	 * Callback to hide a custom view.
	 */
	@Override
	public void onHideCustomView() {
		Util.PrintLogInfo("", "onHideCustomView");
		// No fullscreen view is shown, so there is nothing to undo and the stored callback is not
		// called.
		if (this.webView.mCustomView == null) return;
		
		// Hide the custom view.
		this.webView.mCustomView.setVisibility(View.GONE);

		// Remove the custom view from its container.
		this.webView.contentFrame.removeView(this.webView.mCustomView);
		this.webView.mCustomView = null;
		this.webView.contentFrame.setVisibility(View.GONE);
		// Tells WebView the fullscreen view is gone, closing the pairing started in
		// onShowCustomView.
		this.webView.customViewCallback.onCustomViewHidden();

		// Show the content view.
		this.webView.setVisibility(View.VISIBLE);
		Util.PrintLogInfo("", "set it to webVew");
	}
	
	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		// The alert becomes a toast and is confirmed at once so page script continues; true stops
		// WebView from showing its own dialog.
		Util.showToast(this.webView.context, message);
		result.confirm();
		return true;
	};
	
	@Override
	public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
		// One exact message text is cancelled with no dialog; every other confirm goes to the
		// host's alertDialog together with the JsResult.
		if (!"최신 tv팟앱을 설치하면\nHD 화질로 재생이 가능합니다.\n다운로드 하시겠습니까?".equals(message)) {
			this.webView.alertDialog.confirm(message, result);
		} else {
			result.cancel();
		}
		return true;
	}
	
	
	@Override
	public void onProgressChanged(WebView view, int progress) {
		// The progress meter will automatically disappear when we reach 100%
		if (progress < 100) {
			// Shown below 100 and hidden at exactly 100; onShowCustomView treats a visible bar as
			// a sign that the page is still loading.
			this.webView.progressBar.setVisibility(View.VISIBLE);
		} else if (progress == 100) {
			this.webView.progressBar.setVisibility(View.GONE);
		}
		this.webView.progressBar.setProgress(progress);
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		// The host context is cast to Activity so the page title becomes the window title.
		Util.PrintLogInfo("", "onReceivedTitle");
		((Activity) this.webView.context).setTitle(title);
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		// if a view already exists then immediately terminate the new one
		Util.PrintLogInfo("", "here in on ShowCustomView");
		Util.PrintLogInfo("", "View's class: " + view.getClass());

		// Fullscreen is refused with a toast while loading is below 100, and the callback is not
		// called.
		if (this.webView.progressBar.getVisibility() == View.VISIBLE) {
			// 아직 페이지가 다 로딩되지 않았는데 여기 도달한 경우임.
			// 이경우 전체화면으로 전환안됨.
			// 때문에 더이상 처리할 방법이 없어서 그냥 토스트 메세지 출력하고 아무 처리 안함.
			Util.showToast(this.webView.context, "Loading. Please wait");
			return;
		}

		this.webView.setVisibility(View.GONE);

		Util.PrintLogInfo("", "HTML5WebView child count: " + this.webView.getChildCount());

		// Save the custom view and its callback
		if (this.webView.mCustomView != null) {
			// A fullscreen view is already shown, so the new one is ended at once through its own
			// callback while the stored view and callback stay.
			callback.onCustomViewHidden();
		} else {
			this.webView.contentFrame.addView(view);
			this.webView.mCustomView = view;
			this.webView.customViewCallback = callback;
			this.webView.contentFrame.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Keeps the upload callback in the host so it can be answered later, then opens an image
	 * picker over external media with request code 10. The acceptType and capture overloads ignore
	 * their extra arguments and end here.
	 */
	public void openFileChooser(ValueCallback<Uri> uploadMsg) {
		this.webView.mUploadMessage = uploadMsg;
		Intent i = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		i.setType("image/*");
		((Activity) this.webView.context).startActivityForResult(
				i, 10);
	}

	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
		openFileChooser(uploadMsg);
	}

	public void openFileChooser(ValueCallback<Uri> uploadMsg,
			String acceptType, String capture) {
		openFileChooser(uploadMsg);
	}
}
