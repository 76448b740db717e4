/*
 * Base class for the fragments that show parts of an adventure. Subclasses supply show and
 * getTitle. The host attaches an AdventureFragmentListener through setListener, and the protected
 * helpers pass each call on to it. Until a listener is set, each helper quietly does nothing.
 */
package sollerix.lib.maps.data.adventures.fragments;

import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Poi;

import android.content.res.Resources;

import androidx.fragment.app.Fragment;

abstract public class AdventureBaseFragment extends Fragment
{
	/**
	 * Implemented by the host. It supplies the resources used to render content and shows photos
	 * and POIs when a subclass asks.
	 */
	public interface AdventureFragmentListener
	{
		void setupData();
		void setMenus();
		void showPhoto(int index);
		Resources getContentResources();
		void showPoi(Poi poi);
		void showPoiOnMap(Poi poi);
	}	
	private AdventureFragmentListener listener;
	public abstract void show(Adventure adventure);
	public abstract int getTitle();

	
	public void setListener(AdventureFragmentListener listener)
	{
		this.listener = listener;
	}

	protected void setupData()
	{
		if (listener == null) return;		
		listener.setupData();
	}

	protected void setMenus()
	{
		if (listener == null) return;		
		listener.setMenus();
	}

	protected void showPhoto(int index)
	{
		if (listener == null) return;		
		listener.showPhoto(index);		
	}
	protected void showPoi(Poi poi)
	{
		if (listener == null) return;		
		listener.showPoi(poi);
	}
	protected void showPoiOnMap(Poi poi)
	{
		if (listener == null) return;		
		listener.showPoiOnMap(poi);
	}
	protected AdventureFragmentListener getListener()
	{
		return this.listener;
	}
}
