/*
 * Holds an ordered list of name/value pairs; addParam appends one WebParam per call and keeps
 * duplicates.
 */
package sollerix.lib.net;

import java.util.ArrayList;

public class WebParams extends ArrayList<WebParam> {
	private static final long serialVersionUID = -4265144500413946681L;

	public void addParam(String name, String value) {
		super.add(new WebParam(name, value));
	}
}
