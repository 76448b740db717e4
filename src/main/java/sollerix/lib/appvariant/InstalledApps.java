/*
 * Collects, when constructed, the region adventure tags whose app is installed on the device. It
 * builds an InstalledApp for each tag of every loaded Region and matches its package name exactly
 * against the installed package list, skipping tags with id 0. fromTag and fromAppId scan the list
 * case-insensitively and return the first match or null.
 */
package sollerix.lib.appvariant;

import sollerix.lib.AppBase;

import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

public class InstalledApps extends ArrayList<InstalledApp> {

    public InstalledApps() {
        super();


        AppBase base = AppBase.instance();

        Regions regions = new Regions();
        regions.load();


        List<PackageInfo> packages = base.getPackageManager().getInstalledPackages(0);

        synchronized (this) {

            for (Region region : regions) {
                for (AdventureTag tag : region.getTags()) {

                    InstalledApp installedApp = new InstalledApp(tag);
                    if (installedApp.getId() == 0) {
                        continue;
                    }
                    try {
                        // The break stops after the first matching package, so each tag is added
                        // at most once.
                        for (PackageInfo packageInfo : packages) {
                            if (packageInfo.packageName.equals(installedApp.getApp())) {
                                super.add(installedApp);
                                break;
                            }
                        }
                    } catch (Exception ignored) {

                    }
                }
            }
        }
    }

    public InstalledApp fromTag(String tag) {
        for (InstalledApp installedApp : this) {
            if (tag.equalsIgnoreCase(installedApp.getTag())) {
                return installedApp;
            }
        }
        return null;
    }

    public InstalledApp fromAppId(String app) {
        for (InstalledApp installedApp : this) {
            if (app.equalsIgnoreCase(installedApp.getApp())) {
                return installedApp;
            }
        }
        return null;

    }
}
