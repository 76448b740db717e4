/*
 * Loads all regions, then all sites, from the sites database, attaching each site to the region
 * whose id equals the site's region value, and then validates the site types against the result.
 * The loaded list supports lookup by id, a flattened list of all sites, filtering by site type or
 * region id, and sorting by localized name.
 */
package sollerix.lib.sites;

import sollerix.lib.AppBase;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Regions extends ArrayList<Region>{
	
	/**
	 * Opens the sites database for this load only and closes it once the list is built.
	 */
	public static Regions loadFromDb(){
		final SqlDatabase db = Database.openSitesReadable();
    	final Regions regions = new Regions(db);
    	db.close();
    	
    	return regions;
	}
	
	private final SiteTypes siteTypes = new SiteTypes();
	
	public Regions(){
		
	}

	public Regions( SqlDatabase db ){
		if ( db == null )
			return;
		
		Cursor c = db.rawQuery("select * from regions", null);
		while( c.moveToNext() )
			super.add( new Region(c) );
		c.close();
		
		// Regions are read first so sites can be matched to them; a site whose region value
		// matches no loaded region is dropped, and the first matching region takes it.
		c = db.rawQuery("select * from sites", null);
		while( c.moveToNext() ){
			final Site site = AppBase.instance().createSite();
			site.load(c);
			for ( Region r : this ){
				if ( r.getId() != site.getRegion().longValue() )
					continue;
				
				r.getSites().add(site);
				break;
			}
		}
		c.close();
		validateTypes();
	}
	
	/**
	 * Linear search: returns the first region with this id, or null if none has it.
	 */
	public Region fromId( long id ){
		for( Region region : this )
			if ( region.getId() == id )
				return region;
		
		return null;
	}
	
	public Sites getAllSites( ){
		final Sites sites = new Sites();
		for( Region region : this ){
			if ( region.getSites().size() == 0 )
				continue;
			
			for( Site site : region.getSites() )
				sites.add(site);
		}
		
		return sites;
	}
	
	// Types of 1001 and above match every site
	public Sites filter( int type ){
		// For example, type 3 keeps only sites whose getIntType is 3, while 1001 returns every
		// site in region order, like getAllSites.
		final Sites sites = new Sites();
		
		for( Region region : this ){
			for( Site site : region.getSites() ){
				if ( type < 1001 ){
					if ( site.getIntType() != type )
						continue;
				}			
				
				sites.add(site);
			}
		}
		
		return sites;		
	}
	
	/**
	 * Matches on each site's own region value rather than on the region holding it.
	 */
	public Sites filter( long regionId ){
		final Sites sites = new Sites();
		
		for( Region region : this )
			for( Site site : region.getSites() )
				if ( site.getRegion().longValue() == regionId )
					sites.add(site);
		
		return sites;
	}
	
	public SiteTypes getSiteTypes() {
		return siteTypes;
	}
	
	/**
	 * The constructor calls this after loading; call it again after changing the regions or their
	 * sites so siteTypes reflects them.
	 */
	public void validateTypes(){
		siteTypes.validate(this);
	}
	
	public void sort(){
		Collections.sort(this, new NameSorter());
	}
	
	private static class NameSorter implements Comparator<Region>{
		@Override
		public int compare(Region first, Region second) {
			// String.compareTo orders by character code and is case-sensitive.
			return first.getName().compareTo(second.getName());
		}
	};
	
}
