package com.selvario.nepse;

/**
 * A received push message: its tag chooses the screen to open.
 */
public class NotificationObject {

	private String tag;
	private String title;
	private String link;

	public NotificationObject(String tag, String title, String link) {
		this.tag = tag;
		this.title = title;
		this.link = link;
	}

	public String getTitle() {
		return title;
	}

	public String getLink() {
		return link;
	}
}
