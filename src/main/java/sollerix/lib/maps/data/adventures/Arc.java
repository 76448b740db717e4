/*
 * Holds one route segment read from a JSON object through JsonProperty annotations. It carries
 * lower and upper bounds, a length, names and descriptions in Greek, English and French, category
 * codes and a category. The index, first, last and reversed fields are not JSON-mapped and are set
 * by callers. The reversed flag decides whether the reversed or the forward descriptions are read
 * and written.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.db.lib.JsonMethod;
import sollerix.lib.db.lib.JsonProperty;

import org.json.JSONObject;

public class Arc extends JsonDataObject
{
    private int index;
    @JsonProperty(Name = "llb")
    private int lowerBound;
    @JsonProperty(Name = "lub")
    private int upperBound;
    @JsonProperty(Name = "arc_length")
    private int length;
    @JsonProperty(Name = "arc_topo_GR")
    private String topoGr = "";
    @JsonProperty(Name = "arc_topo_EN")
    private String topoEn = "";
    @JsonProperty(Name = "arc_topo_FR")
    private String topoFr = "";
    @JsonProperty(Name = "arc_grdesc_rev")
    private String descriptionRevGr = "";
    @JsonProperty(Name = "arc_endesc_rev")
    private String descriptionRevEn = "";
    @JsonProperty(Name = "arc_frdesc_rev")
    private String descriptionRevFr = "";
    @JsonProperty(Name = "description")
    private String descriptionGr = "";
    @JsonProperty(Name = "endescription")
    private String descriptionEn = "";
    @JsonProperty(Name = "frdescription")
    private String descriptionFr = "";
    private String[] corine = new String[0];
    @JsonProperty(Name = "category")
    private int category;
    private boolean first;
    private boolean last;
    private boolean reversed;

    public Arc() {

    }

    public Arc(JSONObject line)
    {
        // The "arc_corine" field is applied again through setCorine. A failure here is swallowed,
        // which leaves corine as an empty array.
        init(line);
        try
        {
            setCorine(getString(line, "arc_corine"));
        }
        catch(Exception ex){}
    }

    @Override
    public Arc clone()
    {
        // Hands a fresh Arc to the inherited clone so the copy keeps this subclass type.
        return (Arc)super.clone(new Arc());
    }

    public int getIndex()
    {
        return index;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    public int getLowerBound()
    {
        return lowerBound;
    }

    public void setLowerBound(int lowerBound)
    {
        // Negative lower bounds are clamped to 0. The upper bound has no such clamp.
        if(lowerBound < 0) lowerBound = 0;
        this.lowerBound = lowerBound;
    }

    public int getUpperBound()
    {
        return upperBound;
    }

    public void setUpperBound(int upperBound)
    {
        this.upperBound = upperBound;
    }

    public int getLength()
    {
        return length;
    }

    public String getTopoName()
    {
        // Delegates to the inherited getString with the Greek, English and French variants.
        return getString(topoGr, topoEn, topoFr);
    }

    public String getDescription()
    {
        if(reversed) return getString(descriptionRevGr, descriptionRevEn, descriptionRevFr);
        return getString(descriptionGr, descriptionEn, descriptionFr);
    }

    public void setDescription(String text)
    {
        // Only the English text for the current direction is replaced, and the Greek and French
        // texts stay as they are.
        if(reversed) descriptionRevEn = text;
        else descriptionEn = text;
    }

    public String[] getCorine()
    {
        return corine;
    }

    @JsonMethod(Name = "arc_corine")
    public void setCorine(String clst)
    {
        if(clst == null) clst = "";
        // Splits on single spaces, so "311 523" becomes ["311","523"]. A null or empty value
        // becomes [""], one empty element.
        corine = clst.split(" ");
    }

    public int getCategory()
    {
        return category;
    }

    public void setCategory(int category)
    {
        this.category = category;
    }

    @Override
    public void initedComplete()
    {

    }

    public boolean isFirst()
    {
        return first;
    }

    public void setFirst(boolean first)
    {
        this.first = first;
    }

    public boolean isLast()
    {
        return last;
    }

    public void setLast(boolean last)
    {
        this.last = last;
    }

    public boolean getReversed()
    {
        return reversed;
    }

    public void setReversed(boolean reversed)
    {
        this.reversed = reversed;
    }
}
