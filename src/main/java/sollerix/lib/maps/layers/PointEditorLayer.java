/*
 * Marker layer for editing a line of points. normal holds the vertices in order, and middle holds
 * midpoint markers placed between neighbouring vertices. Most changes end in refresh, which
 * rebuilds the drawn list mItemList from normal and then middle. Taps and long presses go through
 * onGesture to activateSelectedItems, which picks the touched or nearest marker and runs one of
 * two ActiveItem tasks that report to the listener. A long press on a midpoint promotes it to a
 * vertex and rebuilds every midpoint.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.PointEditorMarker;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

import org.oscim.android.MapView;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.Point;
import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerLayer;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Viewport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PointEditorLayer extends MarkerLayer implements GestureListener
{

    final static Logger log = LoggerFactory.getLogger(PointEditorLayer.class);

    /*Interface de evento correspondiente al onCLickListener*/
    public interface OnItemGestureListener<T>
    {
        /**
         * index is the position in mItemList, where vertices come before midpoints.
         */
        boolean onPoiSingleTapUp(int index, PointEditorMarker item);

        /**
         * index is the marker's position within normal or middle; for a promoted midpoint it is
         * the new vertex index.
         */
        boolean onPoiLongPress(int index, PointEditorMarker item);

        /**
         * Called before onPoiLongPress with the promoted marker's index in normal.
         */
        void onPoiInserted(int index, PointEditorMarker item);
    }

    private final List<PointEditorMarker> normal;
    private final List<PointEditorMarker> middle;

    private OnItemGestureListener<PointEditorMarker> mOnItemGestureListener;

    /**
     * With three vertices and two midpoints, indices 0 to 2 here are vertices and 3 to 4 are
     * midpoints.
     */
    private final List<MarkerItem> mItemList;

    final private Point mTmpPoint;

    /*Tap corto*/
    private final ActiveItem mActiveItemSingleTap = new ActiveItem()
    {
        @Override
        public boolean run(int index)
        {
            if (mOnItemGestureListener == null)
                return false;

            MarkerItem item = mItemList.get(index);
            // For editor markers the tap counts as handled whatever the listener returns; for
            // other items the helper returns false.
            if (item instanceof PointEditorMarker) {
                onSingleTapUpHelper(index, item);
                return true;
            } else
                return onSingleTapUpHelper(index, item);
        }
    };

    /*Long press*/
    private final ActiveItem mActiveItemLongPress = new ActiveItem()
    {
        @Override
        public boolean run(int index)
        {
            if (mOnItemGestureListener == null)
                return false;

            MarkerItem item = mItemList.get(index);
            return onLongPressHelper(index, item);
        }

    };

    /**
     * createMarker gives vertices bigSymbol and midpoints smallSymbol, both built from the same
     * image.
     */
    private final MarkerSymbol bigSymbol;
    private final MarkerSymbol smallSymbol;

    //TODO: crear una imagen mejor para los candidatos a insertar/borrar
    public PointEditorLayer(MapView aMapView)
    {
        // No shared default symbol; every marker gets its own through createMarker.
        super(aMapView.map(), (MarkerSymbol) null);
        mItemList = new ArrayList<MarkerItem>();
        mTmpPoint = new Point();
        normal = new ArrayList<PointEditorMarker>();
        middle = new ArrayList<PointEditorMarker>();//TODO: ver si hay que borrar esto
        bigSymbol = new MarkerSymbol(SvgBitmap.createMapBitmap("user/user_edit_point", 15), MarkerSymbol.HotspotPlace.CENTER);
        smallSymbol = new MarkerSymbol(SvgBitmap.createMapBitmap("user/user_edit_point", 9), MarkerSymbol.HotspotPlace.CENTER);
    }

    public void setOnItemGestureListener(OnItemGestureListener<PointEditorMarker> listener)
    {
        mOnItemGestureListener = listener;
    }

    private PointEditorMarker createMarker(GeoPoint aGeoPoint, boolean isMiddle)
    {
        PointEditorMarker marker = new PointEditorMarker(aGeoPoint, isMiddle);
        marker.setMarker(isMiddle ? smallSymbol : bigSymbol);
        return marker;
    }

    public void addPoint(GeoPoint aGeoPoint)
    {
        // The midpoint is made before appending, because createMiddle pairs the new point with the
        // current last vertex; appending first would pair it with itself. The first point gets no
        // midpoint.
        createMiddle(aGeoPoint);
        normal.add(createMarker(aGeoPoint, false));
        refresh();
    }

    public void addPoints(ArrayList<GeoPoint> aGeoPoints)
    {
        for (GeoPoint geoPoint : aGeoPoints)
        {
            createMiddle(geoPoint);
            normal.add(createMarker(geoPoint, false));
        }
        refresh();
    }

    private int getListIndex(PointEditorMarker aMarker){
        // Matches on position, not identity, so with two markers at one spot the first index is
        // returned; -1 when none matches.
        List<PointEditorMarker> list = aMarker.isMiddle()?middle:normal;
        GeoPoint target = aMarker.geoPoint;
        for (int i = 0; i < list.size(); i++)
        {
            PointEditorMarker m = list.get(i);
            if(m.geoPoint.equals(target)){
                return i;
            }
        }
        return -1;
    }

    private void createMiddle(GeoPoint aGeoPoint){
        if(normal.size() == 0)
            return;
        PointEditorMarker pointEditorMarker = normal.get(normal.size()-1);

       createMiddle(pointEditorMarker.geoPoint,aGeoPoint);
    }

    private void createMiddle(GeoPoint aPreviousGeoPoint, GeoPoint aNextGeoPoint){
        if(normal.size() == 0)
            return;

        // Plain average of latitudes and longitudes: (10, 20) and (12, 24) give (11, 22).
        GeoPoint gp = new GeoPoint((aPreviousGeoPoint.getLatitude()+aNextGeoPoint.getLatitude()) / 2,
                (aPreviousGeoPoint.getLongitude()+aNextGeoPoint.getLongitude()) / 2);
        middle.add(createMarker(gp, true));
    }


    /**
     * Appends to the existing vertices without creating midpoints.
     */
    public void setPoints(ArrayList<GeoPoint> aGeoPoints)
    {
        for (GeoPoint geoPoint : aGeoPoints)
            normal.add(createMarker(geoPoint, false));
        refresh();
    }

    public void setPoint(int i, GeoPoint aGeoPoint){
        // An index outside normal throws from List.set.
        normal.set(i, createMarker(aGeoPoint, false));
        rebuildMiddle();
    }

    /*Reconstruye todos los puntos intermedios*/
    private void rebuildMiddle(){
        // For n vertices this makes n - 1 midpoints, with midpoint k lying between vertices k and
        // k + 1.
        middle.clear();
        for(int j = 1; j<normal.size(); j++){
            createMiddle(normal.get(j-1).geoPoint,normal.get(j).geoPoint);
        }

        refresh();
    }

    public void addItem(int i, PointEditorMarker aPoint){
        // Midpoints are not recomputed here.
        normal.add(i, aPoint);
        refresh();
    }
    /*Llamado cuando se realiza un Long press*/
    protected boolean onLongPressHelper(int index, MarkerItem item)
    {
        // Only editor markers get here, since activateSelectedItems skips other items; the
        // ActiveItem already checked that the listener is not null.
        PointEditorMarker aMarker = (PointEditorMarker) item;
        int gIndex = getListIndex(aMarker);
        if(gIndex < 0)
            return false;
        // A long press on a midpoint turns it into a real vertex inserted after the vertex with
        // the same index, then reports it as inserted. All midpoints are then rebuilt.
        if(aMarker.isMiddle()){
            aMarker.setMarker(bigSymbol);
            aMarker.setMiddle(false);
            // Long-pressing midpoint 1, which lies between vertices 1 and 2, makes it vertex 2.
            gIndex++;
            normal.add(gIndex, aMarker);
            rebuildMiddle();
            // Looked up again in normal now that the marker is a vertex.
            gIndex = getListIndex(aMarker);
            mOnItemGestureListener.onPoiInserted(gIndex, aMarker);
        }
        return mOnItemGestureListener.onPoiLongPress(gIndex, aMarker);
    }

    public synchronized void clear()
    {
        normal.clear();
        middle.clear();
        refresh();
    }


    /*Llamado cuando se realiza un Tap simple*/
    protected boolean onSingleTapUpHelper(int index, MarkerItem item)
    {
        // Other item types are not reported and the tap is not consumed.
        if (item instanceof PointEditorMarker)
            return mOnItemGestureListener.onPoiSingleTapUp(index, (PointEditorMarker)item);

        return false;
    }

    /*Se encarga de recibir gestos*/
    @Override
    public boolean onGesture(Gesture g, MotionEvent e)
    {
        // Other gestures are not consumed.
        if (g instanceof Gesture.Tap)
        {
            return activateSelectedItems(e, mActiveItemSingleTap);
        }
        else if (g instanceof Gesture.LongPress)
        {
            return activateSelectedItems(e, mActiveItemLongPress);
        }

        return false;
    }

    /*Busca el item tocado (o el más cercano) y llama al run*/
    protected boolean activateSelectedItems(MotionEvent event, ActiveItem task)
    {
        /*Global*/
        GeoPoint geoPoint;
        int nearest = -1;
        // Squared pixel tolerance for the fallback: 2500 = 50 * 50, so a marker up to 50 px from
        // the touch can be picked when none is hit directly.
        double distance = 2500;

           /*Local*/
        int cursorImage = -1;
        // Starts below any real screen y, so the first hit always wins.
        double cursorImageY = -Double.MAX_VALUE;

        final int size = mItemList.size();
        if (size == 0)
            return false;

        // 'event' is in screen coordinates. need to
        // transform to map coordinates.
        int x = (int) event.getX() - mMap.getWidth() / 2;
        int y = (int) event.getY() - mMap.getHeight() / 2;

        // Markers outside this box are skipped before projecting.
        BoundingBox bbox = mMap.getBoundingBox(128);

        Viewport viewport = mMap.viewport();
        for (int i = 0; i < size; i++)
        {
            MarkerItem item = mItemList.get(i);
            if(! (item instanceof PointEditorMarker))
                continue;
            geoPoint = item.geoPoint;

            if (!bbox.contains(geoPoint))
                continue;

            viewport.toScreenPoint(item.getPoint(), mTmpPoint);

            // Offset of the marker from the touch, both measured from the screen centre.
            float sx = (float) (mTmpPoint.x - x);
            float sy = (float) (mTmpPoint.y - y);

            // check if marker contains point and find the top one of active items
            MarkerSymbol it = item.getMarker();
            if (it.isInside(sx, sy))
            {
                // Among hit markers, the one with the largest screen y wins.
                if (mTmpPoint.y > cursorImageY)
                {
                    // remember touched item for callback
                    cursorImage = i;
                    cursorImageY = mTmpPoint.y;
                }
            }

            // The nearest search stops once a marker is hit, and a hit overrides it below.
            if (cursorImage < 0)
            {
                /*Se queda con el item más cercano dentro de la tolerancia (distancia al cuadrado)*/
                double d = sx * sx + sy * sy;
                // Ties go to the later item, and each accepted marker tightens the bound: 30 px
                // across and 40 px down gives 900 + 1600 = 2500, which is accepted.
                if (!(d > distance))
                {
                    distance = d;
                    nearest = i;
                }
            }
        }

        if (cursorImage >= 0) {
            nearest = cursorImage;
        }

        /*Aqui debemos asegurarnos de que la variable nearest hubiera cambiado de su valor inicial*/
        if (nearest >= 0 && task.run(nearest))
        {
            // Markers are redrawn only when the task reports the gesture handled.
            mMarkerRenderer.update();
            mMap.render();
            return true;
        }

        return false;
    }

    /*Crea el estilo del punto*/
    protected Paint createPaint(int color)
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        return paint;
    }

    /*Reconstruye la lista de items con los puntos normales y los intermedios*/
    public void refresh()
    {
        // populate makes the layer re-read size and createItem from the rebuilt list.
        mItemList.clear();
        for(PointEditorMarker crudePoint:normal){
            mItemList.add(crudePoint);
        }

        for(PointEditorMarker crudePoint:middle){
            mItemList.add(crudePoint);
        }
        super.populate();
    }

    /*Devuelve el item en el indice aIndex*/
    @Override
    public MarkerItem createItem(int aIndex){
        return mItemList.get(aIndex);
    }

    /*Cantidad de items en la lista*/
    @Override
    public int size(){
        return Math.min(mItemList.size(), Integer.MAX_VALUE);
    }

    /*Adiciona un item a la lista*/
    public boolean addItem(MarkerItem aItem){
        // refresh rebuilds mItemList from normal and middle only, so the item stays listed only if
        // addToLists filed it; the result is that of the first add.
        boolean gBoolean = mItemList.add(aItem);
        addToLists(aItem);
        refresh();
        return gBoolean;
    }

    public boolean addItems(List aItems){
        // As addItem for each element; items that are not editor markers are dropped by refresh.
        boolean gBoolean = mItemList.addAll(aItems);
        for (Object item : aItems)
            addToLists(item);
        refresh();
        return gBoolean;
    }

    private void addToLists(Object aItem){
        // Filed by the marker's own middle flag; other types are ignored.
        if (aItem instanceof PointEditorMarker) {
            PointEditorMarker m = (PointEditorMarker) aItem;
            (m.isMiddle() ? middle : normal).add(m);
        }
    }

    /*Elimina todos los items de la lista*/
    public void removeAllItems(){
        removeAllItems(true);
    }

    public void removeAllItems(boolean doRefresh) {
        // Only the drawn list is cleared; refresh then refills it from normal and middle.
        mItemList.clear();
        if (doRefresh)
          refresh();
    }

    /*Elimina un item*/
    public boolean removeItem(MarkerItem aItem){
        // Removed from all three lists without recomputing midpoints; the result says whether it
        // was in mItemList.
        boolean gBoolean = mItemList.remove(aItem);
        normal.remove(aItem);
        middle.remove(aItem);
        refresh();
        return gBoolean;
    }

    /*Remueve un elemento según su indice*/
    public MarkerItem removeItem(int aIndex){
        // aIndex counts in mItemList, vertices first; an out-of-range index throws.
        MarkerItem gMarkerItem = mItemList.remove(aIndex);
        normal.remove(gMarkerItem);
        middle.remove(gMarkerItem);
        refresh();
        return gMarkerItem;
    }

    /*Obtiene un item segun su UID(Unique Identifier)*/
    public MarkerItem getByUid(Object uid){
        for (MarkerItem item : mItemList) {
            // Compares by reference, so an equal but distinct uid object does not match; null when
            // nothing matches.
            if(item.getUid() == uid)
                return item;
        }
        return null;
    }
}
