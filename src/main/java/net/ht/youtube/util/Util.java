/*
 * Static helpers that keep no state; each works only from its Context or plain arguments.
 * diffOfNow and ParseUtil share DATE_FORMAT, so times written by ParseUtil.getToday can be turned
 * back into relative text.
 */
package net.ht.youtube.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.ht.youtube.R;

public class Util
{
	public static String GetDateTime(long millis, String pattern)
	{
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}
	public static boolean isOnline(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network at all counts as offline, the same as a network that is not connected.
		return info != null && info.isConnected();
	}
	/**
	 * @param showMessage 연결되지 않았으면 토스트로 알린다
	 */
	public static boolean isOnline(Context context, boolean showMessage)
	{
		boolean online = isOnline(context);
		
		if(!online && showMessage)
			showToast(context, "The network is not connected");
		return online;
	}
	public static void showToast(Context context, String message)
	{
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
	public static void PrintLogInfo(String tag, String message)
	{
		Log.i(tag, message);
	}
	public static String GetServerAddress(Context context)
	{
		return context.getString(R.string.server_address);
	}
	public static int GetPx(Context context, int dp)
	{
		// Rounds to the nearest pixel. Example: 48 dp at density 1.5 gives 72 px.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
	public static Bitmap decodeSampledBitmapFile(String path, int width, int height)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass fills only outWidth and outHeight, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		
		// Doubles the sample size while half the current sampled size still covers the target in
		// both dimensions. Example: a 1000x800 file for 200x200 goes 1→2 (500x400), then 2→4
		// (250x200), and stops because 8 would give 125, so it decodes at 250x200.
		while(options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height)
			options.inSampleSize *= 2;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
	/**
	 * ParseUtil.getToday 형식의 시각이 지금보다 얼마나 전인지
	 */
	public static String diffOfNow(String date, Date now)
	{
		try
		{
			// Whole seconds, truncated. A time in the future gives a negative count, which the
			// first branch clamps to 0.
			long seconds = (now.getTime() - new SimpleDateFormat(ParseUtil.DATE_FORMAT).parse(date).getTime()) / 1000;
			
			if(seconds < 60)
				return Math.max(seconds, 0) + " seconds ago";
			// Each unit truncates. Example: 359 seconds gives "5 minutes ago", and 50 hours gives
			// "2 days ago".
			if(seconds < 60 * 60)
				return seconds / 60 + " minutes ago";
			if(seconds < 24 * 60 * 60)
				return seconds / (60 * 60) + " hours ago";
			return seconds / (24 * 60 * 60) + " days ago";
		}
		catch(ParseException e)
		{
			// Text that does not parse in DATE_FORMAT is returned unchanged.
			return date;
		}
	}
}
