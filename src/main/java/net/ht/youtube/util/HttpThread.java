/*
 * Runs a looper on its own thread so POST requests stay off the caller's thread and run one at a
 * time. start() does not return until run() has created httpPostHandler, so callers can post to it
 * right after starting. Each message's obj is a list of NameValuePair. request() posts those pairs
 * to the server address plus the "url" pair, and the parsed JSON goes back to the caller's handler
 * under the same what.
 */
package net.ht.youtube.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * 광고 서버로 POST 하는 스레드.
 * 메시지의 obj 는 NameValuePair 목록: "url" 은 서버 주소 뒤의 경로, 나머지는 폼 값.
 * 응답 JSONObject 를 같은 what 으로 handler 에 돌려준다.
 */
public class HttpThread extends Thread
{
	public Handler httpPostHandler;
	private final Context context;
	private final Handler handler;

	public HttpThread(Context context, Handler handler)
	{
		this.context = context;
		this.handler = handler;
	}
	@Override
	public synchronized void start()
	{
		super.start();
		
		// The loop repeats the wait until notifyAll in run has published the handler. An interrupt
		// ends the wait early, and start then returns with httpPostHandler possibly still null.
		while(httpPostHandler == null)
		{
			try
			{
				wait();
			}
			catch(InterruptedException e)
			{
				return;
			}
		}
	}
	@Override
	public void run()
	{
		Looper.prepare();
		
		// The handler is created and announced under the same monitor that start() waits on, so
		// the waiting thread sees the assigned field.
		synchronized(this)
		{
			httpPostHandler = new Handler()
			{
				@Override
				public void handleMessage(Message message)
				{
					// request catches every Exception, so each message gets exactly one reply,
					// either the server's JSON or an error object.
					handler.sendMessage(handler.obtainMessage(message.what, request((List<?>)message.obj)));
				}
			};
			notifyAll();
		}
		Looper.loop();
	}
	private JSONObject request(List<?> pairs)
	{
		DefaultHttpClient httpClient = new DefaultHttpClient();
		
		try
		{
			String url = "";
			List<NameValuePair> fields = new ArrayList<NameValuePair>();
			
			for(Object item : pairs)
			{
				NameValuePair pair = (NameValuePair)item;
				
				// Without a "url" pair the request goes to the bare server address.
				if("url".equals(pair.getName()))
					url = pair.getValue();
				else
					fields.add(pair);
			}
			HttpPost httppost = new HttpPost(Util.GetServerAddress(context) + url);
			httppost.setEntity(new UrlEncodedFormEntity(fields, "UTF-8"));
			BufferedReader reader = new BufferedReader(new InputStreamReader(httpClient.execute(httppost).getEntity().getContent(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			
			while((line = reader.readLine()) != null)
				sb.append(line);
			return new JSONObject(sb.toString());
		}
		catch(Exception e)
		{
			JSONObject error = new JSONObject();
			
			try
			{
				error.put("errorCode", "-1");
				error.put("error", e.toString());
			}
			catch(Exception ignored)
			{
			}
			return error;
		}
		finally
		{
			// Runs after success and failure alike, releasing the connections of the client made
			// for this one request.
			httpClient.getConnectionManager().shutdown();
		}
	}
}
