/*
 * Geographic bounding box of an adventure, with its four sides filled from the JSON keys bottom,
 * left, right and top by JsonDataObject.init; no further processing follows.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.db.lib.JsonProperty;

import org.json.JSONObject;

public class AdventureExtent extends JsonDataObject 
{
	@JsonProperty(Name="bottom")
	public double bottom;
	
	@JsonProperty(Name="left")
	public double left;

	@JsonProperty(Name="right")
	public double right;

	@JsonProperty(Name="top")
	public double top;	

	
	public AdventureExtent() {
		super();
	}

	public AdventureExtent(JSONObject json) {
		super();
		super.init(json);
	}

	@Override
	public void initedComplete() {
		
	}

	
}
