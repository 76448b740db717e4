/*
 * Draws the routes of visible adventures as white lines, building the line data on a worker
 * thread. setAdventures and onDataDownloaded register adventures as Renderer entries and start an
 * AdventuresLoader. The loader copies the entry list, builds a LineDrawable for each entry that
 * lacks one and posts the entry to a shared Handler. The handler calls draw, which adds the line
 * only while the layer is enabled and the entry is still current. Each entry's added flag records
 * whether its drawable is in the layer, and show and hide keep that flag in step with setEnabled.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Adventures;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.oscim.backend.canvas.Paint;
import org.oscim.core.GeoPoint;
import org.oscim.layers.vector.VectorLayer;
import org.oscim.layers.vector.geometries.LineDrawable;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.map.Map;

public class RelatedAdventuresLayer extends VectorLayer implements Adventure.AdventureListener {

  private Renderers renderers = new Renderers();
  private Adventures adventures;

  private class Renderers extends ArrayList<Renderer> {
  }

  /**
   * drawable stays null until the loader builds it, and added is true only while the drawable is
   * in the layer.
   */
  private class Renderer {
    Adventure adventure;
    LineDrawable drawable;
    boolean added;

    Renderer(Adventure adventure) {
      this.adventure = adventure;
    }

    boolean hasData() {
      return drawable != null && adventure.isVisible();
    }
  }

  public RelatedAdventuresLayer(Map map) {
    super(map);
  }

  @Override
  public void setEnabled(boolean enabled) {
    // super.setEnabled runs before show, so draw and later loader results see the new state.
    boolean layerEnabled = this.isEnabled();
    if (layerEnabled == enabled){
      return;
    }

    super.setEnabled(enabled);

    if (enabled){
      show();
    }
    else {
      hide();
    }
  }

  public Adventures getAdventure() {
    return adventures;
  }

  public void setAdventures(Adventures adventures) {
    // Old lines are removed first, since hide only reaches drawables of entries still in
    // renderers.
    hide();
    renderers.clear();

    this.adventures = adventures;
    for (Adventure a : adventures){
      addAdventure(a);
    }

    AdventuresLoader loader = new AdventuresLoader(this);
    loader.post();
  }

  private void addAdventure(Adventure adventure){
    if (!adventure.isVisible()){
      return;
    }
    // Duplicates are detected by reference, so each adventure object gets at most one entry;
    // invisible adventures get none.
    for (Renderer r : renderers){
      if (r.adventure == adventure){
        return;
      }
    }

    renderers.add(new Renderer(adventure));
  }

  private static class AdventuresLoader implements Runnable {
    private Renderers renderers;

    /**
     * Static, so the handler always draws into the layer of the most recently constructed loader.
     */
    private static RelatedAdventuresLayer layer;

    private static Handler handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        Renderer render = (Renderer) msg.obj;
        layer.draw(render);
      }
    };

    private ExecutorService executor;

    AdventuresLoader(RelatedAdventuresLayer layer) {
      AdventuresLoader.layer = layer;
      // Snapshot of the entries: later changes to the layer's list do not change which entries
      // this run visits.
      renderers = layer.new Renderers();
      renderers.addAll(layer.renderers);
    }

    private void post() {
      executor = Executors.newFixedThreadPool(1);
      executor.execute(this);
    }

    @Override
    public void run() {
      // The class lock makes loaders whose snapshots share Renderer objects build drawables one at
      // a time.
      synchronized (AdventuresLoader.class) {
      try {
        for (Object o : renderers){
          Renderer renderer = (Renderer) o;

          if (renderer.drawable != null){
            continue;
          }

          Adventure adventure = renderer.adventure;
          adventure.setAdventureListener(layer);
          adventure.loadInfo(false);

          int strokeColor = Color.argb(255, 255, 255, 255);
          Style.Builder builder = Style.builder();
          builder.strokeColor(strokeColor);
          builder.strokeWidth(3);
          builder.fixed(true);
          builder.cap(Paint.Cap.ROUND);
          builder.generalization(4);


          ArrayList<GeoPoint> geopoints = adventure.getGeoPoints();
          // An adventure with no points is marked invisible and gets no drawable, so hasData stays
          // false and show skips it.
          if (geopoints.size() == 0){
            adventure.setVisible(false);
            continue;
          }

          LineDrawable drawable = new LineDrawable(geopoints);
          drawable.setStyle(builder.build());
          renderer.drawable = drawable;

          Message msg = handler.obtainMessage(-1, renderer);
          handler.sendMessage(msg);
        }
      }
      catch (Exception ex){
      }
      }

      executor.shutdown();
      executor = null;
    }
  }

  /**
   * Adds the renderer's line to the layer once its data is ready.
   */
  private void draw(Renderer renderer) {
    if (!super.isEnabled()){
      return;
    }
    // Entries that are already drawn, have no data, or belong to a list replaced by setAdventures
    // or clear are ignored.
    if (renderer.added || !renderer.hasData() || !renderers.contains(renderer)) {
      return;
    }

    LineDrawable drawable = renderer.drawable;
    if (drawable == null) {
      return;
    }

    try {
      super.add(drawable);
      renderer.added = true;
      super.update();
    }
    catch (Exception ex){
    }
  }

  private synchronized void hide(){
    for (Renderer item : renderers){
      if (item.added == false){
        continue;
      }

      super.remove(item.drawable);
      item.added = false;
    }

    super.update();
  }

  private synchronized void show(){
    for (Renderer item : renderers){
      if (item.added || !item.hasData()){
        continue;
      }

      super.add(item.drawable);
      item.added = true;
    }
    super.update();
  }

  public void clear(){
    for (Renderer item : renderers){
      if (item.added == false){
        continue;
      }

      super.remove(item.drawable);
    }
    renderers.clear();

    if (adventures != null) {
      // This also empties the Adventures collection passed to setAdventures; the added flags are
      // left as they are because the entries are discarded.
      adventures.clear();
      adventures = null;
    }
    super.update();
  }

  @Override
  public void onDataDownloaded(Adventure adventure){
    addAdventure(adventure);

    AdventuresLoader loader = new AdventuresLoader(this);
    loader.post();
  }
}
