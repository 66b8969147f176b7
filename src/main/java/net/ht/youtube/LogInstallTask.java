/*
 * Reports this install to a server and closes the splash screen when the server's reply asks for
 * it. onPreExecute runs first on the UI thread: it creates the HTTP client and fills in the
 * package name, installer, first-install time and signer fields. doInBackground then posts those
 * fields as a UTF-8 form and parses the JSON reply. onPostExecute shuts the client down and, if
 * the reply set shouldExit, finishes the splash. The client and the collected fields are shared
 * across these three steps, so they only work in that order.
 */
package net.ht.youtube;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import net.ht.youtube.util.Util;

import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

// 로그 전송
class LogInstallTask extends AsyncTask<Integer, Void, Void>
{
	/**
	 * Activity that supplies the package manager, resources and network check, and that is
	 * finished on an exit request.
	 */
	final Splash splash;
	
	private final String cookiePolicyKey = "http.protocol.cookie-policy";
	private DefaultHttpClient httpClient = null;
	private int timeoutMillis = 20000;
	/**
	 * Set on the background thread by sendLog and read in onPostExecute; stays false unless the
	 * reply matches every exit condition.
	 */
	private boolean shouldExit;
	/**
	 * Fixed value sent as log_original_name, while packageName carries the name reported at
	 * runtime.
	 */
	private String originalName = "net.ht.youtube";
	/**
	 * These four are filled by loadInstallInfo; any of them stays null when the package lookup or
	 * certificate parse fails.
	 */
	private String packageName = null;
	private String signInfo = null;
	private String installerName = null;
	private String installDate = null;
	
	LogInstallTask(Splash splash) 
	{
		this.splash = splash;
		shouldExit = false;
	}

	/**
	 * Collects what sendLog posts. Each lookup failure is printed and skipped, leaving the
	 * remaining fields null.
	 */
	private void loadInstallInfo()
	{
		PackageManager pkgMgr = splash.getPackageManager();
		packageName = splash.getPackageName();
		
        try
        {
                installerName = pkgMgr.getInstallerPackageName(packageName);
                PackageInfo pkgInfo = pkgMgr.getPackageInfo(packageName, 0);
                // firstInstallTime is in milliseconds since the epoch; it is formatted with the
                // pattern yyyyMMddHHmmss.
                installDate = Util.GetDateTime(pkgInfo.firstInstallTime, "yyyyMMddHHmmss");
                
                // OK now get the signature
                Signature[] signatures = pkgMgr.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
                // Only the first signing certificate is examined.
                InputStream input = new ByteArrayInputStream(signatures[0].toByteArray());
                X509Certificate cert = null;
                
                try
                {
                	CertificateFactory certFactory = CertificateFactory.getInstance("X509");
                	cert = (X509Certificate) certFactory.generateCertificate(input);
                	StringBuffer dispInfo = new StringBuffer();
                	X500Principal principal = cert.getSubjectX500Principal();
                	String retVal = principal.getName("RFC1779");
                	
                	// Keeps just the CN, O and OU parts of the RFC 1779 subject, in their original
                	// order; for example "CN=Dev, OU=Apps, O=Org, C=US" becomes "CN=Dev, OU=Apps,
                	// O=Org".
                	for(String item : retVal.split(", "))
                	{
                		if(item.startsWith("CN=") || item.startsWith("O=") || item.startsWith("OU="))
                		{
                			if(dispInfo.length() > 0) dispInfo.append(", ");
                			dispInfo.append(item.trim());
                		}
                	}
                	signInfo = dispInfo.toString();
                }
                catch (CertificateException e)
                {
                	e.printStackTrace();
                }                
        }
        catch (PackageManager.NameNotFoundException e)
        {
                e.printStackTrace();
        }
	}
    /**
     * {@link AsyncTask} 클래스를 통한 로그 전송
     * @param params 없음
     */	
	protected Void sendLog(Integer... params)
	{
		String url = null;
		
		// Without a connection nothing is sent and shouldExit stays false.
		if(Util.isOnline(splash))
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			nameValuePairs.add(new BasicNameValuePair("log_original_name", originalName));
			nameValuePairs.add(new BasicNameValuePair("log_eng_name", packageName));
			nameValuePairs.add(new BasicNameValuePair("log_signinfo", signInfo));
			nameValuePairs.add(new BasicNameValuePair("log_market", installerName));
			nameValuePairs.add(new BasicNameValuePair("log_install_date", installDate));
			
			try
			{
				// The target address comes from a string resource; httpClient must already exist,
				// which onPreExecute ensures.
				url = splash.getResources().getString(R.string.tHL__LOG__INSTALL);
                HttpPost httppost = new HttpPost(url);
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpParams httpParams = httpClient.getParams();
                httpParams.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
                // Both the connect and the read timeouts are 20 seconds.
                HttpConnectionParams.setConnectionTimeout(httpParams, timeoutMillis);
                HttpConnectionParams.setSoTimeout(httpParams, timeoutMillis);
                InputStream is = httpClient.execute(httppost).getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line = null;
                
                while((line = reader.readLine()) != null)
                	sb.append(line);
                reader.close();
                                	
                // A reply that is not a JSON object fails the cast and lands in the generic catch
                // below, leaving shouldExit false.
                JSONObject jObject = (JSONObject) new JSONTokener(sb.toString()).nextValue();
                
				if(jObject != null)
				{
				    // isNull is true for an absent key as well as JSON null, so the reply sets
				    // shouldExit only when it has no error value, success equals "complete" and
				    // stop equals "X".
				    try
				    {
					   // 오류 없이 완료되었고 중지 요청이 있으면 종료
					   if(jObject.isNull("error") && !jObject.isNull("success")
							   && "complete".equals(jObject.getString("success"))
							   && !jObject.isNull("stop")
							   && "X".equals(jObject.getString("stop")))
					   {
						   shouldExit = true;
					   }
					   return null;
				    }
                    catch (JSONException e) 
				    {
                        e.printStackTrace();
                        return null;
				    }
			    }
				return null;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
		}
		return null;
	}
	/**
	 * Called from onPostExecute on the main thread, so the runOnUiThread task runs immediately.
	 */
	protected void showExitNotice(Void result)
	{
		
		if(shouldExit == true)
		{
			splash.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					// exitRequested keeps the toast and finish from happening twice when another
					// path has already begun exiting.
					if(splash.exitRequested == false)
					{
						splash.exitRequested = true;
						Util.showToast(splash, splash.getResources().getString(R.string.msg_exit_app));
						splash.finish();
					}
				}
			});
		}
	}
	@Override
	protected Void doInBackground(Integer... params)
	{
		return sendLog(params);
	}
	@Override
	protected void onPostExecute(Void result) 
	{
		// Releases the client's connections after the request finished or failed; the client is
		// not reused.
		httpClient.getConnectionManager().shutdown();
		showExitNotice(result);
	}
	@Override
	protected void onPreExecute() 
	{
		httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(cookiePolicyKey, "compatibility");
		loadInstallInfo();
	}
}
