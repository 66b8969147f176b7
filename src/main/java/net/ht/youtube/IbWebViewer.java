/*
 * Runs the main screen: an HTML5WebView placed in the web_frame layout with the page progress bar,
 * loaded from getStartUrl, and a MyAd banner in ad_layout. The banner runs only between onResume
 * and onPause. The back key unwinds the web view in layers before the activity closes: first the
 * full-screen custom view, then popups, then page history. The nickname in the "setting"
 * preferences is read once at creation, and SetDeviceName replaces it.
 */
package net.ht.youtube;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import net.ht.youtube.html5.HTML5WebView;
import net.ht.youtube.myad.MyAd;

public class IbWebViewer extends Activity
{
	/**
	 * Empty until SetDeviceName stores a non-blank name in preferences.
	 */
	public String deviceName;
	HTML5WebView webView;
	MyAd myAd;
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		preferences = getSharedPreferences("setting", MODE_PRIVATE);
		deviceName = preferences.getString("deviceName", "");
		
		FrameLayout webFrame = (FrameLayout)findViewById(R.id.web_frame);
		webView = new HTML5WebView(this);
		// Both are set before loadUrl, so the first page load already has the frame that popups
		// are stacked in and the bar its progress drives.
		webView.SetParentLayout(webFrame);
		webView.SetProgressBar((ProgressBar)findViewById(R.id.progress_bar));
		webFrame.addView(webView.getLayout());
		webView.loadUrl(getStartUrl());
		
		myAd = new MyAd(this);
		myAd.makeImageView((LinearLayout)findViewById(R.id.ad_layout));
	}
	/**
	 * Default start page; YoutubePlayer overrides this to reuse the whole viewer for a single
	 * video.
	 */
	protected String getStartUrl()
	{
		return getString(R.string.main_url);
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		// The ad runs only while the screen is visible. onPause closes it before the pause
		// completes.
		myAd.startAd();
	}
	@Override
	protected void onPause()
	{
		myAd.closeAd();
		super.onPause();
	}
	@Override
	public void onBackPressed()
	{
		// Example: if a popup is open over a page that has history, back closes the popup, and
		// goBack is used only once getViewCount() is 1 again.
		if(webView.inCustomView())
			webView.hideCustomView();
		else if(webView.getViewCount() > 1)
			webView.clearPopup();
		else if(webView.canGoBack())
			webView.goBack();
		else
			super.onBackPressed();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 페이지의 파일 선택(이미지)
		if(requestCode == 10 && webView.mUploadMessage != null)
		{
			// A cancelled picker or a missing intent still delivers null, so the page's pending
			// upload callback gets an answer. The field is then cleared so a later result cannot
			// answer it twice.
			Uri result = (data == null || resultCode != RESULT_OK) ? null : data.getData();
			webView.mUploadMessage.onReceiveValue(result);
			webView.mUploadMessage = null;
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(R.string.menu_question);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Any selection opens the questions screen, which is correct only because
		// onCreateOptionsMenu adds a single item.
		startActivity(new Intent(this, UserQuestion.class));
		return true;
	}
	/**
	 * 관리자에게 보낼 대화명을 묻고 저장한다.
	 */
	public void SetDeviceName()
	{
		final EditText input = new EditText(this);
		
		new AlertDialog.Builder(this)
			.setTitle(R.string.nickname_title)
			.setView(input)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					String name = input.getText().toString().trim();
					
					// A blank entry keeps the previous name in memory and in preferences.
					if(!"".equals(name))
					{
						deviceName = name;
						preferences.edit().putString("deviceName", name).apply();
					}
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}
}
