/*
 * Holds one help section's key, text and html; the first constructor parses key and text from a
 * tag string, and html is only set through setHtml.
 */
package sollerix.lib.help;

public class AppInfoSection
{
	private String key = "";
	private String text = "";
	private String html = "";

	/** Constructor
	 * Extract key and text: <dt id="wespot">KEY1</dt><dd><span>Text1</span></dt>
	 * @param element: "<Header id="KEY" ...>TEXT"
	 */
	public AppInfoSection(String element)
	{
	    // Key is the first id="..." value and text runs from the first '>' to the next '<', so <h2
	    // id="K1">Title</h2> gives K1 and Title; a missing marker returns early, leaving the rest
	    // empty.
	    int idKey = element.indexOf("id=\"");
		if (idKey < 0) return;
		String id = element.substring(idKey + 4);
		int idEnd = id.indexOf("\"");
		if (idEnd < 0) return;
		key = id.substring(0, idEnd);

	    int textIdx = element.indexOf(">");
		if (textIdx < 0) return;
		String text1 = element.substring(textIdx + 1);
		int textEnd = text1.indexOf("<");
		if (textEnd < 0) return;
		text = text1.substring(0, textEnd);
	}

	/**
	 * Takes text before key.
	 */
	public AppInfoSection(String text, String key)
	{
		this.text = text;
		this.key = key;
	}

	public String getKey() { return key; }
	public String getText() { return text; }
	public String getHtml() { return html; }

	public void setHtml(String html)
	{
		this.html = html;
	}

}
