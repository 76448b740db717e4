/*
 * Turns adventures into flat display rows. With exactly one subregion group, each adventure
 * becomes a plain row in the order of `adventures`. With more than one, each non-empty subregion
 * adds a separator row with its name, skipped when the name is empty, followed by its adventures.
 * The count comes from the grouping, not from the number of rows.
 */
package sollerix.lib.maps.data.adventures;

import java.util.ArrayList;

public class AdventureListItems extends ArrayList<AdventureListItem> 
{
	private static final long serialVersionUID = -6889016590055008251L;

	private int adventureCount;
	
	public int getAdventureCount() {
		return adventureCount;
	}

	public AdventureListItems(Adventure.SortType sort, int sortOrder)
	{
		this(new Adventures(), sort, sortOrder);
	}
	
	public AdventureListItems(Adventures adventures, Adventure.SortType sort, int sortOrder)
	{
		AdventuresSubRegions subRegions = new AdventuresSubRegions(adventures, sort, sortOrder);	
		this.adventureCount = subRegions.getAdventureCount();
		
		if (subRegions.size() == 1) {			
			
			for (Adventure a : adventures) {
				AdventureListItem ali = new AdventureListItem();
				ali.setAdventure(a);
				super.add(ali);
			}
			
		} else {
			
			for (AdventuresSubRegion sr :  subRegions) {
				if (sr.getAdventures().size() > 0) {
					if (sr.getName().length() > 0) {
						AdventureListItem ali = new AdventureListItem();
						ali.setText(sr.getName());
						ali.setSeparator(true);
						super.add(ali);
					}
					
					for (Adventure a : sr.getAdventures()) {
						AdventureListItem ali = new AdventureListItem();
						ali.setAdventure(a);
						super.add(ali);
					}
				}
			}			
			
		}
	}

	
	
}
