/*
 * Map info bubble for one Track. Opening it shows the track name and the point counts of the track
 * simplified at three Douglas-Peucker levels. Its buttons close the bubble and hand the track to
 * the hosting ActivityMap for the details dialog or generalization, or start the elevation graph
 * activity. setTrack must be called before the bubble opens or a button is pressed. The actions
 * that need the activity do nothing unless the map view's context is an ActivityMap. The hide
 * button toggles the track's visibility, stores it in the tracks table and notifies the activity.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.ActivityTrackGragh;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.gps.utils.DouglasPeucker;
import sollerix.lib.maps.providers.ExtendedOverlayItem;
import sollerix.lib.maps.providers.InfoWindow;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoints;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.oscim.android.MapView;

public class TrackInfoView extends InfoWindow {
	//region fields
	private final String format;
	private final TextView txt;
	private final TextView txtGeneralization;
	private Track track;
	//endregion
	
	//region constructor
	public TrackInfoView(final MapView mapView) {
		super(R.layout.bubble_track_full, mapView, false);
		final Context ctx = mapView.getContext();
        // The format receives four counts in order: original, mild, middle and heavy.
        format = ctx.getString(R.string.label_track_generalization);
		
		View view = super.getView();
		// A tap anywhere on the bubble acts like the info button.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTrack(mapView);
			}
		});
		
		txt = (TextView) view.findViewById(R.id.bubble_title);
        txtGeneralization = (TextView) view.findViewById(R.id.txtGeneralization);
        view.findViewById(R.id.btnInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTrack(mapView);
            }
        });
        view.findViewById(R.id.btnElevation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showElevation(mapView);
            }
        });
        view.findViewById(R.id.btnGeneralization).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGeneralization(mapView);
            }
        });
        view.findViewById(R.id.btnHide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tapped button is passed in so its icon can show the new visibility state.
                visibilityChange((ImageView) view, track, mapView);
            }
        });
	}
	//endregion
	
	//region public methods
	public void setTrack(Track track) {
		this.track = track;
	}
	//endregion

	//region InfoWindow
	@Override
	public void onOpen(ExtendedOverlayItem overlayItem) {
		// With no track set, the bubble keeps whatever text it showed before.
		if (txt != null && track != null) {
			txt.setText(track.getName());
			
			if (txtGeneralization != null) {
				TrackPoints listOriginal = track.getPoints();
				// The full point list is simplified three times on every open, so the work grows
				// with the track length.
				TrackPoints listMild = DouglasPeucker.simplifyTrack(Shared.GeneralizationTypeEnum.Mild, listOriginal);
				TrackPoints listMiddle = DouglasPeucker.simplifyTrack(Shared.GeneralizationTypeEnum.Middle, listOriginal);
				TrackPoints listHeavy = DouglasPeucker.simplifyTrack(Shared.GeneralizationTypeEnum.Heavy, listOriginal);
				
				txtGeneralization.setText(String.format(format, listOriginal.size(), listMild.size(), listMiddle.size(), listHeavy.size()));
			}
		}
	}

	@Override
	public void onClose() {}
	//endregion
	
	//region private methods
	private void showTrack(MapView mapView) {
		super.close();
		Context ctx = mapView.getContext();
		if (ctx instanceof ActivityMap) {
			((ActivityMap) ctx).showTrackDialog(track);
		}
	}
	
	private void showElevation(MapView mapView) {
		super.close();
		Context ctx = mapView.getContext();
		if (ctx instanceof ActivityMap) {
			Intent intent = new Intent(ctx, ActivityTrackGragh.class);
			// The graph activity receives the track by id and name extras.
			intent.putExtra("track_id", track.getId());
			intent.putExtra("track_name", track.getName());
			ctx.startActivity(intent);
		}
	}
	
	private void showGeneralization(MapView mapView) {
		super.close();
		Context ctx = mapView.getContext();
		if (ctx instanceof ActivityMap) {
			((ActivityMap) ctx).onTrackGeneralize(track);
		}
	}

    private void visibilityChange(ImageView imgView, Track track, MapView mapView) {
        // Visibility is flipped in memory first, then the row is updated with 1 or 0, then the
        // icon and the activity are updated from that new state.
        track.invertVisibility();

        SqlDatabase db = Database.openAdventuresWriteble();
        db.execSQL("update tracks set visible = "+ (track.isVisible() ? 1 : 0) + " where _id = " + track.getId());
        db.close();

        imgView.setImageResource(track.isVisible() ? R.drawable.ic_btn_show : R.drawable.ic_btn_hide);
        Context ctx = mapView.getContext();
        if (ctx instanceof ActivityMap) {
            ((ActivityMap)ctx).onTrackSaved(this.track);
        }
    }
	//endregion
}
