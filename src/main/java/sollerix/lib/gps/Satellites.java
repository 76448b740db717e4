/*
 * Collects Satellite objects built from a GpsSatellite iterator or from every index of a
 * GnssStatus, and keeps a running count of those used in the fix. The count is raised only in
 * add(Satellite), and nothing lowers it when elements are removed.
 */
package sollerix.lib.gps;

import android.location.GnssStatus;
import android.location.GpsSatellite;

import java.util.ArrayList;
import java.util.Iterator;

public class Satellites extends ArrayList<Satellite> {

    private int usedCount;

    public Satellites() {
        super();
    }

    public Satellites(Iterator<GpsSatellite> iterator) {
        super();
        while (iterator.hasNext()) {
            add(new Satellite(iterator.next()));
        }
    }

    public Satellites(GnssStatus gnssStatus) {
        super();
        // All GNSS
        for(int i = 0; i < gnssStatus.getSatelliteCount(); i++) {
            add(new Satellite(gnssStatus, i));
        }
    }

    @Override
    public boolean add(Satellite aSatellite) {
        boolean result = super.add(aSatellite);
        if(aSatellite.isUsed()) {
            this.usedCount++;
        }
        return result;
    }

    public int getUsedCount() {
        return usedCount;
    }

}
