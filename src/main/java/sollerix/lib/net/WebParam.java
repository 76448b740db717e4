/*
 * Immutable name and value pair; both are returned exactly as given.
 */
package sollerix.lib.net;

/**
 * A name/value pair, e.g. a request header.
 */
public class WebParam {
	private final String name;
	private final String value;

	public WebParam(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
