/*
 * Reads the unit preference once, in the constructor. A changed setting only shows on a scale bar
 * created afterwards.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.settings.Preferences;

import org.oscim.map.Map;
import org.oscim.scalebar.DefaultMapScaleBar;
import org.oscim.scalebar.ImperialUnitAdapter;
import org.oscim.scalebar.MetricUnitAdapter;

/**
 * VTM's scale bar (its ScaleBarMode is inherited) in the unit system chosen in the settings:
 * 0 is metric, any other value imperial.
 */
public class TnMapScaleBar extends DefaultMapScaleBar
{
	public TnMapScaleBar(Map map)
	{
		super(map);
		setDistanceUnitAdapter(Preferences.instance().getUnitSystem() == 0 ? MetricUnitAdapter.INSTANCE : ImperialUnitAdapter.INSTANCE);
	}
}
