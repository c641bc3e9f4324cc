package mercury.contents.common.util;

/**
 * One anchor of an HTML content: the whole tag text, its href, its inner text and its number in
 * the content.
 */
public class LinkContent {

	private final String tag;
	private final String url;
	private final String content;
	private final String id;
	private final int urlStart;
	private final int urlEnd;

	/**
	 * @param tag the anchor from "<a" to "</a>"
	 * @param urlStart index of the href value in tag
	 * @param urlEnd end index of the href value in tag
	 */
	public LinkContent(String tag, int urlStart, int urlEnd, String content, String id) {
		this.tag = tag;
		this.urlStart = urlStart;
		this.urlEnd = urlEnd;
		this.url = tag.substring(urlStart, urlEnd);
		this.content = content;
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public String getID() {
		return id;
	}

	public String getContent() {
		return content;
	}

	/** The anchor with its href replaced by newUrl. */
	public String getLinkConvert(String newUrl) {
		return tag.substring(0, urlStart) + newUrl + tag.substring(urlEnd);
	}

	public String toString() {
		return tag;
	}
}
