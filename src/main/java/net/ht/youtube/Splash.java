/*
 * Shows the splash layout and starts LogInstallTask in the background. After two seconds it opens
 * IbWebViewer and finishes, unless exitRequested has been set by then.
 */
package net.ht.youtube;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class Splash extends Activity
{
	boolean exitRequested = false;
	private final int splashMillis = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		new LogInstallTask(this).execute();
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// 서버가 중지를 요청했으면 메인 화면을 열지 않는다
				if(!exitRequested)
				{
					startActivity(new Intent(Splash.this, IbWebViewer.class));
					finish();
				}
			}
		}, splashMillis);
	}
}
