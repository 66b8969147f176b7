/*
 * Initializes Parse once per process from string resources. Every time the application starts, it
 * also saves the current installation in the background, which is how the installation gets the
 * object id used as the user id elsewhere.
 */
package net.ht.youtube;

import android.app.Application;

import com.parse.Parse;
import com.parse.ParseInstallation;

public class YoutubeApplication extends Application
{
	private static boolean parseInitialized = false;

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Parse 는 프로세스마다 한 번만 초기화할 수 있다
		if(!parseInitialized)
		{
			Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_application_id))
				.clientKey(getString(R.string.parse_client_key))
				.server(getString(R.string.parse_server))
				.build());
			parseInitialized = true;
		}
		ParseInstallation.getCurrentInstallation().saveInBackground();
	}
}
