/*
 * Lists the messages exchanged with the administrator. On creation it calls the Parse cloud
 * function getUserQuestion with the package name and this installation's object id. When the call
 * returns, each returned map is copied into a QuestionRow in the static questionList, and the
 * adapter is told to refresh. A failure only shows a toast.
 */
package net.ht.youtube;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ht.youtube.util.Util;

/**
 * 관리자와 주고받은 메시지 목록
 */
public class UserQuestion extends Activity
{
	/**
	 * Static, so the list outlives the activity. done clears it before refilling, so reopening the
	 * screen does not duplicate rows.
	 */
	static ArrayList<QuestionRow> questionList = new ArrayList<QuestionRow>();
	static String currentUserId;
	/**
	 * The order is the column order of QuestionRow.fields: the value under FIELDS[i] is stored in
	 * fields[i], so the sender id goes to fields[0] and the nickname to fields[5]. Missing keys
	 * leave null.
	 */
	private static final String[] FIELDS = {"sendUserId", "receiveUserId", "sendDate", "packageName", "message", "sendUserNick"};
	private QuestionAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_question);
		currentUserId = ParseInstallation.getCurrentInstallation().getObjectId();
		adapter = new QuestionAdapter(this);
		((ListView)findViewById(R.id.question_list)).setAdapter(adapter);
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("packageName", getPackageName());
		params.put("userId", currentUserId);
		ParseCloud.callFunctionInBackground("getUserQuestion", params, new FunctionCallback<List<Map<String, Object>>>()
		{
			@Override
			public void done(List<Map<String, Object>> messages, ParseException e)
			{
				if(e != null)
				{
					// On error the list and the adapter keep whatever they showed before.
					Util.showToast(UserQuestion.this, e.toString());
					return;
				}
				questionList.clear();
				
				for(Map<String, Object> message : messages)
				{
					QuestionRow row = new QuestionRow(UserQuestion.this);
					
					for(int i = 0; i < FIELDS.length; i++)
						row.fields[i] = (String)message.get(FIELDS[i]);
					questionList.add(row);
				}
				adapter.notifyDataSetChanged();
			}
		});
	}
}
