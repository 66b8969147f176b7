/*
 * Caches both the left and right views of one inquiry row, so recycled rows skip findViewById
 * lookups.
 */
package net.ht.youtube;

import android.widget.LinearLayout;
import android.widget.TextView;

class QuestionViewHolder
{
	LinearLayout leftHeader;
	TextView leftTitle;
	TextView leftTime;
	LinearLayout leftBody;
	TextView leftText;	
	LinearLayout rightHeader;
	TextView rightTitle;
	TextView rightTime;
	LinearLayout rightBody;
	TextView rightText;
}
