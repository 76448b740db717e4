/*
 * Contract for a bottom sheet panel that moves among hidden, collapsed and expanded states, with
 * listener callbacks for those transitions and for validation, and a stored previous state that
 * callers can restore.
 */
package sollerix.lib.controls;

import android.view.View;

public interface IBottomSheet {
  interface OnControlEvents {
    void onExpanded();
    void onCollapsed();
    void onHide();
    void onValidate();
  }

  enum TypeEnum {
    None,
    Search,
    SkuInfo
  }

  enum ViewEnum {
    Hidden,
    Collapsed,
    Expanded,
  }

  ViewEnum getViewType();
  TypeEnum getType();
  void expand();
  void collapse();
  void hide();
  void reset();
  void setListener(OnControlEvents listener);
  View getView();
  void setPreviousViewType(ViewEnum viewEnum);
  ViewEnum getPreviousViewType();
}
