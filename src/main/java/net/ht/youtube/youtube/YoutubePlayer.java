package net.ht.youtube.youtube;

import net.ht.youtube.IbWebViewer;
import net.ht.youtube.R;

/**
 * 메인 화면과 같은 HTML5WebView 에서 contentsId 의 동영상을 보여준다.
 */
public class YoutubePlayer extends IbWebViewer
{
	@Override
	protected String getStartUrl()
	{
		return getString(R.string.youtube_embed_url) + getIntent().getStringExtra("contentsId");
	}
}
