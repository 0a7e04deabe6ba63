/*
 * Holds a feed entry's title and link in the parent TitledItem, plus a label. The no-argument
 * constructor sets all three to empty strings.
 */
package com.taltero.mobile.core.feed.xml;

import com.taltero.mobile.core.net.TitledItem;

public final class FeedItem extends TitledItem
{
	private String label;

	public FeedItem()
	{
		super("", "");
		this.label = "";
	}

	public FeedItem(String title, String href, String label)
	{
		super(title, href);
		this.label = label;
	}

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

}
