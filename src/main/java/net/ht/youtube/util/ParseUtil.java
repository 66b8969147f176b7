/*
 * Formats the current time as yyyy-MM-dd HH:mm:ss, the same pattern Util.diffOfNow parses back.
 */
package net.ht.youtube.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ParseUtil
{
	static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static String getToday()
	{
		return new SimpleDateFormat(DATE_FORMAT).format(new Date());
	}
}
