/*
 * Routes each link the page follows. Video URLs go to an external player as video/mp4, other
 * non-http(s) schemes go to whichever app handles them, and web links load in this same view.
 */
package net.ht.youtube.html5;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class HTML5WebViewClient extends WebViewClient {

	final HTML5WebView webView;

	HTML5WebViewClient(HTML5WebView webView) {
		this.webView = webView;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (webView.isVideoUrl(url)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(url), "video/mp4");
			webView.context.startActivity(intent);
		} else if (!url.startsWith("http://") && !url.startsWith("https://")) {
			webView.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} else {
			view.loadUrl(url);
		}
		// Returning true in every branch stops the WebView from loading on its own, which is why
		// the web branch calls loadUrl itself.
		return true;
	}
}
