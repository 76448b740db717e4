/*
 * An ArrayList of SignContainerItem with no added behaviour.
 */
package sollerix.lib.signs;

import java.util.ArrayList;

public class SignContainerItems extends ArrayList<SignContainerItem> {
	private static final long serialVersionUID = -3076772305945854271L;
}
