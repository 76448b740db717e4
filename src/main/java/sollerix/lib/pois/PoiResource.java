/*
 * Immutable description of one map feature kind: a numeric id, a root group key, a slash path, and
 * string resource ids for the singular and plural labels. getFullKey joins root and id, so root
 * "POI" with id 12 gives "POI_12".
 */
package sollerix.lib.pois;

public class PoiResource
{
    private int id;
    private String rootKey;
    private String path;
    private int textId;
    private int textIdPlural;

    public PoiResource(int itemId, String rootKey, String path, int textId, int textIdPlural)
    {
        this.id = itemId;
        this.rootKey = rootKey;
        this.path = path;
        this.textId = textId;
        this.textIdPlural = textIdPlural;
    }

    public int getId()
    {
        return id;
    }

    public String getRootKey()
    {
        return rootKey;
    }

    public String getPath()
    {
        return path;
    }

    public int getTextId()
    {
        return textId;
    }

    public int getTextIdPlural()
    {
        return textIdPlural;
    }

    public String getFullKey()
    {
        return rootKey + "_" + id;
    }
}
