/*
 * Shows a page's JavaScript confirm as a native dialog and answers its JsResult. The OK button
 * confirms. The Cancel button and a dialog cancelled by the back key both call cancel. Each way of
 * closing the dialog therefore gives the page an answer.
 */
package net.ht.youtube.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.JsResult;

public class MyAlertDialog
{
	private final Context context;

	public MyAlertDialog(Context context)
	{
		this.context = context;
	}
	/**
	 * 페이지의 confirm: 확인은 result.confirm(), 취소나 뒤로가기는 result.cancel()
	 */
	public void confirm(String message, final JsResult result)
	{
		new AlertDialog.Builder(context)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					result.confirm();
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					result.cancel();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					result.cancel();
				}
			})
			.show();
	}
}
