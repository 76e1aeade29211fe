package com.baidu.mapapi.search.share;

/** Stand-in for the share search's answer: the URL. */
public class ShareUrlResult {
	private final String url;

	ShareUrlResult(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
