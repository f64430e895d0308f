package com.baidu.sharesdk;

/** Stand-in for the Baidu social share SDK's share content (see BaiduSocialShare): nothing is shared, so nothing is kept. */
public class ShareContent {
	public void setTitle(String title) {
	}

	public void setContent(String content) {
	}

	public void setUrl(String url) {
	}
}
