/*
 * Base list of ComboValue entries that subclasses complete with their own row drawing and
 * selection lookup; ComboAdapter depends on both.
 */
package sollerix.lib.navigation;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class ComboValues extends ArrayList<ComboValue> {
    private static final long serialVersionUID = 6021594413224066232L;

    public abstract int  getSelectedIndex(Object val);
    public abstract View getView(LayoutInflater inflater, int position, View view, ViewGroup parent);
}
