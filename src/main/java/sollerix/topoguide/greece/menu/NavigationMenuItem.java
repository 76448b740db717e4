/*
 * One row of the navigation menu: a header when command is 0, otherwise an entry whose command
 * tells the listener what to do. Fixed rows use string and icon resource ids. Adventure rows use
 * literal text, a drawable icon filled in later, and a tag that links them to versions and SKUs.
 */
package sollerix.topoguide.greece.menu;

import sollerix.lib.download.Version;
import sollerix.lib.store.data.Sku;

import android.graphics.drawable.Drawable;

public class NavigationMenuItem
{
    /**
     * Command codes sent to the menu listener; headers keep the default command 0, so none of
     * these codes may be 0.
     */
    public static final int REGIONS_CMD = 10008;
    public static final int START_CMD = 10005;
    static final int HELP_CMD = 10002;
    static final int SOLLERIX_CMD = 10003;
    static final int STORE_CMD = 10004;
    static final int DOWNLOAD_CMD = 10009;

    private int stringId;
    private int iconId;
    private int command;
    private String string;
    private Drawable icon;
    /**
     * Empty rather than null by default, so callers can call equals and length on it for fixed
     * rows.
     */
    private String tag = "";
    private Sku sku;
    private Version version;

    NavigationMenuItem(int titleId)
    {
        this.stringId = titleId;
    }

    NavigationMenuItem(int titleId, int icon, int command)
    {
        this.stringId = titleId;
        this.iconId = icon;
        this.command = command;
    }

    /**
     * A nonzero icon id keeps a resource icon, and PhotoLoader skips the row; an id of 0 leaves
     * the icon to PhotoLoader.
     */
    NavigationMenuItem(String text, int icon, int command, String tag)
    {
        this(text, null, command, tag);
        this.iconId = icon;
    }

    NavigationMenuItem(String text, Drawable icon, int command, String tag)
    {
        // Removes every occurrence of " topoGuide", so "Crete topoGuide" becomes "Crete".
        text = text.replace(" topoGuide", "");
        this.string = text;
        this.icon = icon;
        this.command = command;
        this.tag = tag;
    }

    public boolean isHeader()
    {
        return command == 0;
    }

    int getStringId()
    {
        return stringId;
    }

    int getCommand()
    {
        return command;
    }

    int getIconId()
    {
        return iconId;
    }

    public String getString()
    {
        return string;
    }

    public Drawable getIcon()
    {
        return icon;
    }

    public void setIcon(Drawable drawable)
    {
        icon = drawable;
    }

    public String getTag()
    {
        return tag;
    }

    public Sku getSku()
    {
        return sku;
    }

    public void setSku(Sku sku)
    {
        this.sku = sku;
    }

    public Version getVersion()
    {
        return version;
    }

    public void setVersion(Version version)
    {
        this.version = version;
    }
}
