/*
 * Methods a page can call through the "android" JavaScript object. Each annotated method runs on
 * the bridge thread, so it posts its work to a Handler made on the thread that built the bridge.
 * The posted task first checks that the current page's host matches the host of the main_url
 * resource. sendMessage2Admin ends in PushToAdmin, which calls a Parse cloud function.
 */
package net.ht.youtube.html5;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;

import java.util.HashMap;

import net.ht.youtube.IbWebViewer;
import net.ht.youtube.R;
import net.ht.youtube.util.ParseUtil;
import net.ht.youtube.util.Util;
import net.ht.youtube.youtube.YoutubePlayer;

class WebViewBridge
{
	final HTML5WebView webView;
	private final Handler handler;
	
	WebViewBridge(HTML5WebView web)
	{
		this.webView = web;
		// The no-argument Handler binds to the looper of the thread that constructed it, which is
		// the thread that ran HTML5WebView's init.
		handler = new Handler();
	}
	/**
	 * <-- 관리자에게 메시지 전송  -->
	 * @param context
	 * @param message
	 */
	public void PushToAdmin(final Context context, String message, String sendUserNick)
	{
		// Sends the message, the sender nickname, this installation's Parse object id, the package
		// name and today's date to the sendPushToAppAdmin cloud function. Only an error is
		// reported, as a toast.
		HashMap<String, Object> params = new HashMap<String, Object>();
		
		params.put("packageName", context.getPackageName());
		params.put("sendUserId", ParseInstallation.getCurrentInstallation().getObjectId());
		params.put("sendUserNick", sendUserNick);
		params.put("message", message);
		params.put("sendDate", ParseUtil.getToday());
		ParseCloud.callFunctionInBackground("sendPushToAppAdmin", params, new FunctionCallback<Object>()
		{	 
			public void showError(String result, ParseException e)
			{
				if(e != null)
				{
					Util.showToast(context, e.toString());
				}
			}
			@Override
			public void done(Object object, ParseException e)
			{
				showError((String)object, e);
			}
		});
	}
	/**
	 * 브리지는 시작 페이지(main_url)와 같은 호스트의 페이지에서만 쓸 수 있다.
	 */
	private boolean fromStartSite()
	{
		// Read inside the posted task, so getUrl runs on the handler's thread; a null URL fails
		// the check.
		String url = webView.getUrl();
		return url != null && Uri.parse(webView.context.getString(R.string.main_url)).getHost().equals(Uri.parse(url).getHost());
	}
	@JavascriptInterface 
	public void callYoutube(final String contentsId)
	{
		handler.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				if(!fromStartSite()) return;
				Intent intent = new Intent(webView.context, YoutubePlayer.class);
				intent.putExtra("contentsId", contentsId);
				webView.context.startActivity(intent);
			}
		});
	}
	@JavascriptInterface
	public void changeEncoding(final String encoding)
	{
		handler.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				if(!fromStartSite()) return;
				webView.getSettings().setDefaultTextEncodingName(encoding);
				webView.reload();
			}
		});		
	}
	@JavascriptInterface
	public void openGoogleMap(final String address)
	{
		handler.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				if(!fromStartSite()) return;
		        String url = "http://maps.google.com/?q=" + Uri.encode(address);
		        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
		        webView.context.startActivity(intent);				
			}
		});		
	}
	@JavascriptInterface
	public void sendMessage2Admin(final String message)
	{
		handler.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				if(!fromStartSite()) return;
				// The activity must be an IbWebViewer. With no device name yet, SetDeviceName is
				// called and this message is not sent; an empty message is also dropped.
				String deviceName = ((IbWebViewer)webView.activity).deviceName;
				
				if(deviceName == null || "".equals(deviceName))
				{
					((IbWebViewer)webView.activity).SetDeviceName();
				}
				else
				{	
					if(message != null && !"".equals(message))
						PushToAdmin(webView.context, message, deviceName);
				}
			}
		});
	}
}
