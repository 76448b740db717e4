/*
 * Collects header name/value pairs into one WebParams list, and getHeader returns that same list
 * rather than a copy.
 */
package sollerix.lib.net;

public class WebRequest {
	private final WebParams header = new WebParams();

	public void addHeader(String name, String value) {
		header.addParam(name, value);
	}

	public WebParams getHeader() {
		return header;
	}
}
