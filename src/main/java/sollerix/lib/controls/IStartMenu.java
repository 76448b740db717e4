/*
 * Contract for a start menu whose commands can be enabled one by one. Taps on commands, menu
 * elements and adventure tags are reported through a listener. The menu also exposes TapInfo
 * entries describing its items' screen areas.
 */
package sollerix.lib.controls;

import sollerix.lib.appvariant.AdventureTags;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public interface IStartMenu {
  void enableCommand(int command, boolean enable);
  void setHasUpdate(boolean update);
  void refresh(boolean hasWorks);
  void enableAdventures(boolean enable);
  ArrayList<TapInfo> getTapInfo();
  void setOnStartMenuOnClickListener(StartMenuOnClickListener onStartMenuOnClickListener);

  interface StartMenuOnClickListener {
    void onAdventureTags(AdventureTags adventureTags);
    void onStartMenuClick(int command);
    void onMenuClicked(int command, String elementId);
  }

  /**
   * One tappable item: screen rectangle, text and description given as ints, icon, and a sort key.
   * Fields are final and set once, though the Rect object itself stays mutable.
   */
  class TapInfo{
    public final Rect rect;
    public final int text;
    public final int sort;
    public final int description;
    public final Drawable drawable;

    public TapInfo(Rect rect, int text, int description, Drawable drawable, int sort) {
      this.rect = rect;
      this.text = text;
      this.description = description;
      this.drawable = drawable;
      this.sort = sort;
    }
  }
}
