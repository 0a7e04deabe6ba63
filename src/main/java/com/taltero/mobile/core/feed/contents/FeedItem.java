/*
 * Immutable content record built from a parsed ContentItem. fromDocument reads each node's value
 * and converts the type, timestamp and on/off flags through FeedUtils. It also builds a download
 * URL from the CloudConfig. The getters then expose the stored fields. The Keyed key and toString
 * both return the title, while the content uid is read through getContentUid.
 */
package com.taltero.mobile.core.feed.contents;

import com.taltero.mobile.core.cloud.CloudConfig;
import com.taltero.mobile.core.feed.xml.ContentItem;
import com.taltero.mobile.core.net.HttpClient;

public final class FeedItem implements Keyed {
	private final String key;
	private final int category;
	private final String label;
	private final String title;
	private final String subtitle;
	private final String description;
	private final long timestamp;
	private final String href;
	private final String summary;
	private final boolean read;
	private final boolean starred;
	private final String link;

    public static FeedItem fromDocument(ContentItem src, CloudConfig cloudInfo) {
        String key = src.getContentUid().getValue();
        return new FeedItem(
        		key,
				FeedUtils.toDictionaryType(src.getContentType().getValue()),
				src.getFilename().getValue(),
				src.getContentTitle().getValue(),
				src.getContentGuidance().getValue(),
				src.getCopyright().getValue(),
				FeedUtils.parseTimestamp(src.getUpdated().getValue()),
				(String) src.getLink().getHeaders().get("href"),
            	src.getContentVersion().getValue(),
				FeedUtils.isOn(src.getContentVisualization().getValue()),
				FeedUtils.isOn(src.getJsAccount().getValue()),
				buildUrl(src.getContentUrl().getValue(), cloudInfo)
        );
    }

    /**
     * An empty path gives an empty link with no server parts added; a null path would throw on
     * length(). Otherwise the URL is the scheme (https when secure), the host, basePath joined
     * with src, then ?ua= and the account key. The whole string is then passed to
     * HttpClient.applyServerBase.
     */
    private static String buildUrl(String src, CloudConfig cloudInfo) {
    	if (src.length() == 0) {
    		return "";
    	}
		return HttpClient.applyServerBase(new StringBuilder()
				.append(cloudInfo.secure ? "https://" : "http://")
				.append(cloudInfo.host)
				.append(PathUtils.join(cloudInfo.basePath, src))
				.append("?ua=")
				.append(cloudInfo.accountKey)
				.toString());
    }

	FeedItem(String key, int category, String label, String title, String subtitle, String description, long timestamp, String href, String summary, boolean read, boolean starred, String link) {
		super();
		this.key = key;
		this.category = category;
		this.label = label;
		this.title = title;
		this.subtitle = subtitle;
		this.description = description;
		this.timestamp = timestamp;
		this.href = href;
		this.summary = summary;
		this.read = read;
		this.starred = starred;
		this.link = link;
	}

	public String getContentUid() {
		return key;
	}

	public int getCategory() {
		return category;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public String getKey() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getDescription() {
		return description;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getSummary() {
		return summary;
	}

	public boolean isRead() {
		return read;
	}

	public boolean isStarred() {
		return starred;
	}

	@Override
	public String toString() {
		return title;
	}

	public String getLink() {
        return link;
	}

	public String getHref() {
		return href;
	}

}
