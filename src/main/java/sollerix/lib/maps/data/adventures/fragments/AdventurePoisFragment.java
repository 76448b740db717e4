/*
 * Lists the POIs of an adventure through a PoiAdapter. The current track point and rotation are
 * kept in fields, so an adapter built later starts with them, while an existing adapter gets each
 * update at once. Tapping a row sends that POI to the host through showPoi, and onItemClick(Poi)
 * asks the host to show a POI on the map.
 */
package sollerix.lib.maps.data.adventures.fragments;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.tracking.TrackPoint;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * This fragments show all the available POIs of a selected adventure.
 * 
 */
public class AdventurePoisFragment extends AdventureBaseFragment
{
	private Activity activity;
	private Adventure adventure;
	private ListView list;
	private PoiAdapter adapter;
	private float rotation;
	private TrackPoint point;

	@Override
	public void onCreate(Bundle b)
	{
		super.onCreate(b);

		super.setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b)
	{
		this.activity = super.getActivity();
		View v = inflater.inflate(R.layout.fragment_data_no_wait, container, false);
		this.list = (ListView)v.findViewById(R.id.list);
		show(this.adventure);
		return v;
	}

	/**
	 * Stored even when there is no adapter yet, so show can pass it on when it builds one.
	 */
	public void setTrackPoint(TrackPoint point)
	{
		this.point = point;
		if (this.adapter == null) return;
		this.adapter.setTrackPoint(point);
	}
	public void setOrientation(float rotation)
	{
		this.rotation = rotation;
		if (this.adapter == null) return;
		this.adapter.setOrientation(rotation);
	}
	
	@Override 
	public int getTitle()
	{
		return R.string.nav_adventure_pois; 
	}
	/**
	 * Before onCreateView there is no activity or list, so only the adventure is stored, and
	 * onCreateView calls show again.
	 */
	@Override
	public void show(Adventure adventure) 
	{
		this.adventure = adventure;
		if (this.adventure == null) return;
		if (this.activity == null) return;

		// Each call builds a new adapter and gives it the stored point and rotation before it is
		// attached.
		this.adapter = new PoiAdapter(this.activity, this.adventure);
		this.adapter.setTrackPoint(this.point);
		this.adapter.setOrientation(this.rotation);
		
		this.list.setAdapter(this.adapter);		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
		    @Override
		    public void onItemClick(AdapterView<?> parent, final View view, int pos, long id)
		    {
		    	showPoiInner(pos);
		    }
		});		    	
	}
	private void showPoiInner(int pos)
	{
    	// The position from the list click picks the adapter item, which is cast to Poi.
    	Poi poi = (Poi)adapter.getItem(pos);
		super.showPoi(poi);		
	}
	/**
	 * Not the list's row click handler; callers use it to ask the host to show the POI on the map.
	 */
	public void onItemClick(Poi poi)
	{
		super.showPoiOnMap(poi);		
	}
}
