/*
 * Feeds a list of inquiry messages, read from the static UserQuestion.questionList, into
 * chat-style rows. A row is laid out on the left when fields[1] matches
 * UserQuestion.currentUserId, or on the right when fields[0] does. Either side shows fields[5] as
 * the title, fields[4] as the body and the age of fields[2]. Row views are reused through
 * QuestionViewHolder, and a long press on a body copies its text to the clipboard.
 */
package net.ht.youtube;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

import net.ht.youtube.util.Util;

class QuestionAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	Context context;
	/**
	 * Captured once at construction, so every relative time is measured from when the adapter was
	 * created, not from when a row is drawn.
	 */
	private Date now;
	
	public QuestionAdapter(Context c)
	{
		inflater = LayoutInflater.from(c);
		context = c;
		now = new Date();
	}
	@Override
	public View getView(int pos, View view, ViewGroup parent) 
	{
		QuestionViewHolder holder;
		
		// A fresh row is inflated and its views are cached in the tag; recycled rows reuse the
		// cached holder instead.
		if(view == null)
		{
			view = inflater.inflate(R.layout.row_for_inquiry, null);
			holder = new QuestionViewHolder();			
			holder.leftHeader = (LinearLayout)view.findViewById(R.id.m_inquiry_admin_header);
			holder.leftTitle = (TextView)view.findViewById(R.id.m_inquiry_admin_title);
			holder.leftTime = (TextView)view.findViewById(R.id.m_inquiry_admin_time);
			holder.leftBody = (LinearLayout)view.findViewById(R.id.m_inquiry_admin_body);
			holder.leftText = (TextView)view.findViewById(R.id.m_inquiry_admin_text);
			holder.rightHeader = (LinearLayout)view.findViewById(R.id.m_inquiry_user_header);
			holder.rightTitle = (TextView)view.findViewById(R.id.m_inquiry_user_title);
			holder.rightTime = (TextView)view.findViewById(R.id.m_inquiry_user_time);
			holder.rightBody = (LinearLayout)view.findViewById(R.id.m_inquiry_user_body);
			holder.rightText = (TextView)view.findViewById(R.id.m_inquiry_user_text);			
			view.setTag(holder);
		}
		else
		{
			holder = (QuestionViewHolder)view.getTag();
		}
		// Util.diffOfNow turns the stored time into text relative to now.
		String diff = Util.diffOfNow(UserQuestion.questionList.get(pos).fields[2], now);
		
		if(UserQuestion.currentUserId.equals(UserQuestion.questionList.get(pos).fields[1])) // admin
		{
			// Hiding the other side matters because a recycled row may have last shown the
			// opposite layout.
			holder.rightHeader.setVisibility(View.GONE);
			holder.rightBody.setVisibility(View.GONE);
			holder.leftTitle.setText(UserQuestion.questionList.get(pos).fields[5]);
			holder.leftTime.setText(diff);
			String text = "";
			
			// A null body is shown as empty. Newlines become <br> because Html.fromHtml collapses
			// plain line breaks.
			if(UserQuestion.questionList.get(pos).fields[4] != null)
				text = UserQuestion.questionList.get(pos).fields[4].replace("\n", "<br>");
			holder.leftText.setText(Html.fromHtml(text));
			holder.leftHeader.setVisibility(View.VISIBLE);
			holder.leftBody.setVisibility(View.VISIBLE);
			// The tag holds the text after the <br> substitution, and the long-press listener
			// copies exactly that string.
			holder.leftText.setTag(text);
			holder.leftText.setOnLongClickListener(new View.OnLongClickListener() 
			{				
				@Override
				public boolean onLongClick(View v) 
				{
					String text = v.getTag().toString();

					ClipboardManager clipboard = (ClipboardManager)
					context.getSystemService(Context.CLIPBOARD_SERVICE); 
					ClipData clip = ClipData.newPlainText("question", text);
					clipboard.setPrimaryClip(clip);
					Util.showToast(context, "Copied");
					// Returning false leaves the long press unconsumed, so other long-click
					// handling can still run.
					return false;
				}
			});
		}
		else if(UserQuestion.currentUserId.equals(UserQuestion.questionList.get(pos).fields[0])) // owner
		{
			holder.leftHeader.setVisibility(View.GONE);			
			holder.leftBody.setVisibility(View.GONE);
			holder.rightTitle.setText(UserQuestion.questionList.get(pos).fields[5]);
			holder.rightTime.setText(diff);

			String text = "";
			
			if(UserQuestion.questionList.get(pos).fields[4] != null)
				text = UserQuestion.questionList.get(pos).fields[4].replace("\n", "<br>");
			holder.rightText.setText(Html.fromHtml(text));
			holder.rightHeader.setVisibility(View.VISIBLE);
			holder.rightBody.setVisibility(View.VISIBLE);
			holder.rightText.setTag(text);
			holder.rightText.setOnLongClickListener(new View.OnLongClickListener()
			{	
				@Override
				public boolean onLongClick(View v)
				{
					String text = v.getTag().toString();
					
					ClipboardManager clipboard = (ClipboardManager)
					context.getSystemService(Context.CLIPBOARD_SERVICE); 
					ClipData clip = ClipData.newPlainText("question", text);
					clipboard.setPrimaryClip(clip);
					Util.showToast(context, "Copied");
					return false;
				}
			});
		}
		return view;
	}

	@Override
	public int getCount() 
	{
		return UserQuestion.questionList.size();
	}

	@Override
	public Object getItem(int pos)
	{
		return UserQuestion.questionList.get(pos);
	}

	@Override
	public long getItemId(int pos)
	{
		// Positions double as ids, so an id does not follow an item if the list changes order.
		return pos;
	}
}
