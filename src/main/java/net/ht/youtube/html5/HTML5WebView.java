/*
 * WebView that wraps itself in its own layout tree and wires up page handling, downloads, settings
 * and a JavaScript bridge. init inflates the html5_video layout into rootLayout and adds this view
 * to its web_container. It also installs HTML5ChromeClient, HTML5WebViewClient, a
 * DownloadManager-based download listener and the WebViewBridge under the name "android". Callers
 * place getLayout() on screen. Popups are tracked through parentLayout, which must be set with
 * SetParentLayout before clearPopup or getViewCount. mCustomView marks a full-screen custom view,
 * which changes back-key handling.
 */
package net.ht.youtube.html5;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.List;

import net.ht.youtube.R;
import net.ht.youtube.util.MyAlertDialog;

public class HTML5WebView extends WebView
{
	private FrameLayout webContainer;
	private HTML5ChromeClient chromeClient;
	/**
	 * Shared match-parent parameters used to fill the root with the inflated wrapper.
	 */
	static final FrameLayout.LayoutParams fillParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	FrameLayout contentFrame;
	public ValueCallback<Uri> mUploadMessage;
	/**
	 * Non-null while a custom view is shown; inCustomView and onKeyDown test it.
	 */
	public View mCustomView;
	WebChromeClient.CustomViewCallback customViewCallback;
	Activity activity;
	FrameLayout parentLayout;
	MyAlertDialog alertDialog;
	ProgressBar progressBar;
	private FrameLayout rootLayout;
	Context context;
	private FrameLayout wrapperLayout;

	public HTML5WebView(Context context)
	{
		super(context);
		init(context);
	}

	public HTML5WebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public HTML5WebView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}
	/**
	 * All three constructors end here. The context must be an Activity, because it is cast and
	 * later used to inflate layouts and start activities.
	 */
	private void init(Context context)
	{
		this.context = context;
		activity = (Activity)this.context;
		this.rootLayout = new FrameLayout(context);
		this.wrapperLayout = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.html5_video, null);
		this.webContainer = (FrameLayout) this.wrapperLayout.findViewById(R.id.web_container);
		this.contentFrame = (FrameLayout) this.wrapperLayout.findViewById(R.id.content_frame);
		rootLayout.addView(wrapperLayout, fillParams);
		chromeClient = new HTML5ChromeClient(this);
		setWebChromeClient(chromeClient);
		setWebViewClient(new HTML5WebViewClient(this));
		// Every WebView download is handed to the system DownloadManager and saved in the public
		// Downloads directory.
		setDownloadListener(new DownloadListener()
		{				
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition,
				 String mimetype, long contentLength)
			{
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				DownloadManager downloadManager = (DownloadManager)HTML5WebView.this.context.getSystemService(Context.DOWNLOAD_SERVICE);
		    	Uri contentUri = Uri.parse(url);
		    	String lastPath = contentUri.getLastPathSegment();		    	
		    	
		    	String fileName = lastPath;
		        String headFileName = "filename=";
		        // The name after the last "filename=" in Content-Disposition, found
		        // case-insensitively, wins over the URL's last path segment. That name is then cut
		        // at its last ";", so "attachment; filename=a.pdf; size=3" yields "a.pdf".
		        int idx = contentDisposition == null ? -1 : contentDisposition.toLowerCase().lastIndexOf(headFileName);
		        if(idx >= 0)
		        {
		        	fileName = contentDisposition.substring(idx + headFileName.length());
		        	idx = fileName.lastIndexOf(";");
		        	if(idx > 0)
		        	{
		        		fileName = fileName.substring(0, idx);
		        	}
		        }
		        fileName = HTML5ChromeClient.fileNameOnly(fileName);
		        idx = fileName.lastIndexOf(".");
		        String ext = fileName.substring(idx + 1, fileName.length()).toLowerCase();

		        DownloadManager.Request request = new DownloadManager.Request(contentUri);
		        // Forwarding the page's cookies and user agent lets the download manager fetch
		        // files that need the browsing session.
		        request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
		        request.addRequestHeader("User-Agent", userAgent);
		        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		        request.setTitle(fileName);
		        request.setDescription(url);
		        request.setMimeType(mimetype);
		        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
		        // The Downloads directory is created if absent before the request is queued.
		        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
		        downloadManager.enqueue(request);				
			}
		});
		
		WebSettings websetting = getSettings();
		websetting.setBuiltInZoomControls(true);
		websetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		websetting.setUseWideViewPort(true);
		websetting.setLoadWithOverviewMode(true);
		websetting.setSavePassword(true);
		websetting.setSaveFormData(true);
		websetting.setJavaScriptEnabled(true);
		websetting.setGeolocationEnabled(true);
		websetting.setGeolocationDatabasePath("/data/data/net.ht.youtube/databases/");
		// enable Web Storage: localStorage, sessionStorage 
		websetting.setDomStorageEnabled(true);

        // Exposes WebViewBridge to page scripts as window.android.
        this.addJavascriptInterface(new WebViewBridge(this), "android");
		
		webContainer.addView(this);
		
		alertDialog = new MyAlertDialog(this.context);
	}
	/**
	 * Scans every installed application for an exact package-name match; an empty list gives
	 * false.
	 */
	private boolean hasInstalledApp(String packagename)
	{
		final PackageManager pm = this.context.getPackageManager();
		List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		boolean result = false;
		
		for(ApplicationInfo packageInfo : packages) 
		{
			if(packageInfo.packageName.equals(packagename))
			{
				result = true;
				break;
			}
		}
		return result;
	}
	final boolean isVideoUrl(String url)
	{
		boolean result = false;
		int idx = url.indexOf("?");
		
		if(idx >= 0)
		{
	        String splits[] = url.split("\\?");
	        String mp4 = splits[0].length() >= 4 ? splits[0].substring(splits[0].length()-4) : splits[0];
	        
	        if(mp4.toLowerCase().indexOf(".mp4") >= 0)
	        	result = true;
		}
		else
		{
	        String mp4 = url.length() >= 4 ? url.substring(url.length()-4) : url;
	        
	        if(mp4.toLowerCase().indexOf(".mp4") >= 0)
	        	result = true;			
		}
		return result;
	}
	public void SetParentLayout(FrameLayout layout)
	{
		this.parentLayout = layout;
	}
	public void SetProgressBar(ProgressBar progressBar)
	{
		this.progressBar = progressBar;
	}
	/**
	 * 팝업으로 표시한 브라우져의 레이어를 제거한다.
	 * 팝업브라우져 띄운 Activity 로 제어권을 복귀 한다.
	 */	
	public void clearPopup()
	{
		// Assumes the newest child of parentLayout is the popup WebView and that child 0 is the
		// view hidden while the popup showed. The popup is removed and destroyed, and child 0 is
		// shown again.
		WebView view = (WebView)this.parentLayout.getChildAt(this.parentLayout.getChildCount() - 1);
		this.parentLayout.removeView(view);
		view.destroy();
	    this.parentLayout.getChildAt(0).setVisibility(View.VISIBLE);
	}
	public FrameLayout getLayout()
	{
		return rootLayout;
	}
	public int getViewCount()
	{
		return parentLayout.getChildCount();
	}
	public void hideCustomView()
	{
		chromeClient.onHideCustomView();
	}
	public boolean inCustomView() 
	{
		return (mCustomView != null);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back moves through page history only when no custom view is showing and history exists;
		// otherwise the default key handling runs.
		if((keyCode == KeyEvent.KEYCODE_BACK) && mCustomView == null && canGoBack()) 
		{
			this.goBack();
			return true;
		}		
		return super.onKeyDown(keyCode, event);
	}
}
