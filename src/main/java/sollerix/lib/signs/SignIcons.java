/*
 * A list holding one SignIcon per icon kind, in the enum's declaration order.
 */
package sollerix.lib.signs;

import java.util.ArrayList;

public class SignIcons extends ArrayList<SignIcon> {

	public SignIcons() {
		for (SignIcon.SignIconEnum type : SignIcon.SignIconEnum.values()) {
			super.add(new SignIcon(type));
		}
	}

	private static final long serialVersionUID = 972431171409230504L;

}
