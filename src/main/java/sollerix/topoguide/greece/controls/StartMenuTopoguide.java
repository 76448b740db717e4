/*
 * Draws a round start menu of six ring segments around a central disc, each with an icon, and
 * turns taps on them into command ids for a click listener. onSizeChanged builds a path and a
 * hit-test region for each slot, onDraw paints them, and onTouchEvent hit-tests the same regions,
 * so the order of the commands array fixes both position and identity. On construction and on
 * refresh it loads regions in the background and passes their valid adventure tags to the
 * listener. At most once a day it also starts a license check, and that check and later purchases
 * mark SKUs as bought.
 */
package sollerix.topoguide.greece.controls;

import sollerix.lib.AppBase;
import sollerix.lib.IAppFunctions;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.AdventureTags;
import sollerix.lib.appvariant.INavigationMenu;
import sollerix.lib.appvariant.Regions;
import sollerix.lib.controls.IStartMenu;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.settings.Preferences;
import sollerix.lib.store.LicenseController;
import sollerix.lib.store.data.Sku;
import sollerix.lib.store.data.Skus;
import sollerix.lib.utils.ThemeColors;
import sollerix.topoguide.greece.AppImplementation;
import sollerix.topoguide.greece.R;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class StartMenuTopoguide extends View implements IStartMenu, LicenseController.ValidateListener, INavigationMenu {

    private int menuColor;
    private int menuPressColor;
    private Paint backgroundPressFill;
    private Paint backgroundStroke;
    private Paint backgroundFill;
    private Path[] paths;
    private Region[] regions;
    private StartMenuOnClickListener listener;
    private float radiusMax;
    private float radiusMin;
    private RectF centerRect;
    /**
     * Angular width in degrees of each ring segment. Segment i spans i*60 to (i+1)*60 degrees,
     * measured clockwise from the positive x axis because screen y grows downward.
     */
    private final float RAD = 60;
    /**
     * Positions 0 to 5 are ring segments and 6 is the centre disc. setHasUpdate assumes download
     * is at position 0, and enableAdventures assumes region selection is at position 1.
     */
    private Commands[] commands;
    private LicenseController controller;
    private boolean serviceRun;
    /**
     * Index of the slot drawn with the pressed colour, or -1. It is cleared at the start of every
     * touch event.
     */
    private int selectedIndex = -1;
    /**
     * Slot hit by the last ACTION_DOWN, or -1. ACTION_MOVE uses it to drop the press once the
     * finger leaves every slot.
     */
    private int touchedIndex = -1;

    /**
     * One menu entry. command is the id sent to the listener, size divides the ring thickness to
     * give the icon's half-size, text, description and helpIcon feed getTapInfo, and sort orders
     * the tap-info list.
     */
    private static class Commands {
        final int command;
        Bitmap bitmap;
        final float size;
        final int text;
        final int description;
        boolean enabled;
        final int helpIcon;
        final int sort;

        Commands(int command, Bitmap bitmap, float size, int text, int description, int helpIcon, int sort) {
            this(command, bitmap, size, text, description, true, helpIcon, sort);
        }

        Commands(int command, Bitmap bitmap, float size, int text, int description, boolean enabled, int helpIcon, int sort) {
            this.command = command;
            this.bitmap = bitmap;
            this.size = size;
            this.text = text;
            this.description = description;
            this.enabled = enabled;
            this.helpIcon = helpIcon;
            this.sort = sort;
        }
    }

    @Override
    public void setHasUpdate(boolean has) {
        commands[0].bitmap = BitmapFactory.decodeResource(super.getResources(), has ? R.drawable.ic_download_green : R.drawable.ic_download_dark);
        invalidate();
    }

    @Override
    public void enableAdventures(boolean enable) {
        commands[1].bitmap = BitmapFactory.decodeResource(super.getResources(), enable ? R.drawable.ic_store_region : R.drawable.ic_store_region_dark);
        commands[1].enabled = enable;
        invalidate();
    }

    @Override
    public void enableCommand(int command, boolean enable) {
        // The argument is used as a position in commands (0 to 6), not as an R.id value, so any
        // other value throws an index exception.
        commands[command].enabled = enable;
        invalidate();
    }

    public StartMenuTopoguide(Context context) {
        super(context);
        init(context, null);
    }

    public StartMenuTopoguide(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public StartMenuTopoguide(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public StartMenuTopoguide(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        Resources res = context.getResources();

        menuColor = ThemeColors.getColor(context, R.color.start_menu);
        menuPressColor = ThemeColors.getColor(context, R.color.start_menu_pressed);

        // Runs after the theme colours are read so styled attributes can override them, and before
        // the paints below are built so the paints use the final colours.
        initAttributes(context, attrs);

        int icon = 0;
        // The app singleton is skipped in the layout editor, and when no icon is provided the
        // built-in info icon is used.
        if (!super.isInEditMode()) {
            AppBase app = AppBase.instance();
            if (app != null) {
                IAppFunctions functions = app.getAppFunctions();
                if (functions != null) {
                    icon = functions.getStartButtonIcon();
                }
            }
        }
        if (icon == 0) {
            icon = R.drawable.ic_start_info;
        }

        commands = new Commands[7];

        int index = 0;
        // The order of these entries sets each command's position: entry i is drawn from i*60 to
        // (i+1)*60 degrees, and the last entry becomes the centre disc. The final argument is the
        // tap-info sort key, which is independent of position.
        commands[index++] = new Commands(R.id.actions_adventures_download, BitmapFactory.decodeResource(res, R.drawable.ic_download_dark), 3.2f, R.string.help_data_text, R.string.help_data_desc, R.drawable.ic_download_dark, 2);
        commands[index++] = new Commands(R.id.action_select_region, BitmapFactory.decodeResource(res, R.drawable.ic_store_region_dark), 2.5f, R.string.label_regions_button, R.string.help_regions_text, false, R.drawable.ic_store_region, 1);
        commands[index++] = new Commands(R.id.action_store, BitmapFactory.decodeResource(res, R.drawable.ic_store_color), 3, R.string.action_store, R.string.help_store_text, R.drawable.ic_store_color, 0);
        commands[index++] = new Commands(R.id.action_adventures, BitmapFactory.decodeResource(res, R.drawable.ic_start_adventures), 3, R.string.menu_adventures, R.string.help_adventures_text, R.drawable.ic_start_adventures, 4);
        commands[index++] = new Commands(R.id.action_app_info, BitmapFactory.decodeResource(res, icon), 2.9f, R.string.action_app_info, R.string.help_guide_text, icon, 6);
        commands[index++] = new Commands(R.id.action_pois, BitmapFactory.decodeResource(res, AppBase.instance().getStartPoisIcon()), 3.2f, R.string.label_pois, R.string.help_pois_text, AppBase.instance().getStartPoisIcon(), 5);
        commands[index] = new Commands(R.id.action_maps, BitmapFactory.decodeResource(res, R.drawable.ic_start_map), 3, R.string.menu_map, R.string.help_map_text, R.drawable.ic_start_map_big, 3);

        paths = new Path[7];
        regions = new Region[7];

        backgroundFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundFill.setStyle(Paint.Style.FILL);
        backgroundFill.setColor(menuColor);

        backgroundStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundStroke.setStyle(Paint.Style.STROKE);
        backgroundStroke.setColor(Color.DKGRAY);
        backgroundStroke.setStrokeWidth(1);

        backgroundPressFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPressFill.setStyle(Paint.Style.FILL);
        backgroundPressFill.setColor(menuPressColor);

        // Starts the first regions load as soon as the view is constructed, before any layout has
        // happened.
        refresh();
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StartMenuTopoguide);

        for (int i = 0; i < a.getIndexCount(); i++) {
            int attr = a.getIndex(i);
            // styleable indices: 0 = menu color, 3 = pressed menu color
            if (attr == 0) {
                menuColor = a.getColor(attr, menuColor);
            } else if (attr == 3) {
                menuPressColor = a.getColor(attr, menuPressColor);
            }
        }
        a.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w == 0 || h == 0) {
            return;
        }
        // For a 400 by 400 view: centre at (198, 198), outer radius 198, inner radius 198 / 2.5 =
        // 79.2, centre disc radius 79.2 - 10 = 69.2, and centre icon box half-width 79.2 / 1.2 =
        // 66.
        int delta = 2;
        float x = (w / 2) - delta;
        float y = (h / 2) - delta;
        float rmax = w / 2 - delta;
        float rmin = rmax / 2.5f;
        radiusMax = rmax;
        radiusMin = rmin;

        // An arc is built for all seven slots, then slot 6's arc is replaced by the centre circle
        // below, so taps inside that disc map to the centre command.
        for (int i = 0; i < paths.length; i++) {
            float angle = i * RAD;
            addPath(createPath(x, y, rmin, rmax, angle, RAD), i);
        }

        Path path = new Path();
        path.addCircle(x, y, rmin - (delta * 5), Path.Direction.CW);
        addPath(path, 6);

        float d = rmin / 1.2f;
        centerRect = new RectF(x - d, y - d, x + d, y + d);
    }

    private Path createPath(float x, float y, float radiusInner, float radiusOutter, float startAngle, float sweepAngle) {

        if (sweepAngle > 359.9999f) {
            sweepAngle = 359.9999f;
        }
        if (sweepAngle < -359.9999f) {
            sweepAngle = -359.9999f;
        }

        // For slot 1 (startAngle 60) both arcs run from 59.25 to 119.25 degrees, while the radial
        // lines are placed at 60.75 and 117.75 degrees.
        float offsetDegrees = 0.75f;
        startAngle -= offsetDegrees;

        // the rect that will be used for the outer arc
        RectF mOuterRect = new RectF(x - radiusOutter, y - radiusOutter, x + radiusOutter, y + radiusOutter);

        // the rect that will be used for the inner arc
        RectF mInnerRect = new RectF(x - radiusInner, y - radiusInner, x + radiusInner, y + radiusInner);

        // Path that defines the Arc
        Path path = new Path();

        // start on the inner circle, slightly past the start angle
        float start = startAngle + 1.5f;


        double angle = Math.toRadians(start);
        float x1 = (float) (x + Math.cos(angle) * radiusInner);
        float y1 = (float) (y + Math.sin(angle) * radiusInner);
        float x2 = (float) (x + Math.cos(angle) * radiusOutter);
        float y2 = (float) (y + Math.sin(angle) * radiusOutter);

        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        // arcTo without forceMoveTo also adds a straight line from the current point to the arc's
        // first point.
        path.arcTo(mOuterRect, startAngle, sweepAngle);

        float end = startAngle + sweepAngle;
        end -= 1.5f;
        double endAngle = Math.toRadians(end);
        double x3 = x + Math.cos(endAngle) * radiusInner;
        double y3 = y + Math.sin(endAngle) * radiusInner;

        path.lineTo((float) x3, (float) y3);

        // Inner
        path.arcTo(mInnerRect, startAngle + sweepAngle, -sweepAngle);
        return path;
    }

    private void addPath(Path path, int index) {
        paths[index] = path;
        RectF bounds = new RectF();
        // The clip region is the path's bounds truncated to whole pixels. The resulting Region
        // follows the filled shape and serves both hit tests and tap-info bounds.
        path.computeBounds(bounds, true);
        Region r = new Region();
        r.setPath(path, new Region((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom));
        regions[index] = r;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int x = getMeasuredWidth() / 2;
        int y = getMeasuredHeight() / 2;

        // Icons sit on the circle midway between the two radii, at the centre angle of each
        // segment (30, 90, 150 and so on). With radii 198 and 79.2 and a size of 3, the icon box
        // is 2 * 118.8 / 3 = 79.2 pixels wide, centred at radius 138.6.
        float angle = RAD / 2;
        float r = (radiusMax + radiusMin) / 2;

        for (int i = 0; i < commands.length - 1; i++) {
            // Only enabled segments show the pressed colour. raiseEvent does not look at enabled,
            // so a disabled segment still reports its command on release.
            Paint p = ((selectedIndex == i) && (commands[i].enabled)) ? backgroundPressFill : backgroundFill;
            canvas.drawPath(paths[i], p);
            canvas.drawPath(paths[i], backgroundStroke);
            float size = ((radiusMax - radiusMin) / commands[i].size);
            canvas.drawBitmap(commands[i].bitmap, null, putBitmapTo(angle, x, y, r, size), null);
            angle += RAD;
        }
        int index = paths.length - 1;

        // The centre disc is highlighted whenever it is selected, and it gets no outline stroke.
        Paint p = ((selectedIndex == index)) ? backgroundPressFill : backgroundFill;
        canvas.drawPath(paths[index], p);
        canvas.drawBitmap(commands[index].bitmap, null, centerRect, null);
    }

    private RectF putBitmapTo(float angle, float x, float y, float radius, float size) {
        double angleRad = Math.toRadians(angle);

        x += Math.cos(angleRad) * radius;
        y += Math.sin(angleRad) * radius;

        x -= size;
        y -= size;

        return new RectF(x, y, x + (size * 2), y + (size * 2));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Cleared on every event and set again only on ACTION_DOWN, so a highlight stays on screen
        // only until the next redraw after that.
        selectedIndex = -1;
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {

                for (int i = 0; i < regions.length; i++) {
                    if (regions[i].contains(x, y)) {
                        selectedIndex = i;
                        touchedIndex = i;
                        invalidate();
                        return true;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_OUTSIDE: {
                invalidate();
                return true;
            }
            // The command fires for whichever slot is under the finger on release, which need not
            // be the slot pressed on ACTION_DOWN. A release outside every slot falls through and
            // returns false.
            case MotionEvent.ACTION_UP: {
                for (int i = 0; i < regions.length; i++) {
                    if (regions[i].contains(x, y)) {
                        touchedIndex = -1;
                        raiseEvent(i);
                        invalidate();
                        return true;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Returning true while the finger is inside any slot keeps the gesture. Leaving
                // every slot drops the press so nothing stays marked as touched.
                if (touchedIndex >= 0) {
                    for (Region r : regions) {
                        if (r.contains(x, y)) {
                            return true;
                        }
                    }
                    selectedIndex = -1;
                    touchedIndex = -1;
                }
                invalidate();
                break;
            }
        }

        return false;
    }

    private void raiseEvent(int index) {

        if (listener == null) {
            return;
        }
        if (index >= 0 && index < commands.length) {
            listener.onStartMenuClick(commands[index].command);
        }
    }

    @Override
    public void setOnStartMenuOnClickListener(StartMenuOnClickListener listener) {
        this.listener = listener;
    }

    private void executeAction(int action, String extra) {
        if (listener == null) {
            return;
        }

        listener.onMenuClicked(action, extra);
    }

    /**
     * Day of the year in the default time zone (1 to 366), used as the once-a-day marker for the
     * license check.
     */
    private int getDate() {
        return Calendar.getInstance(TimeZone.getDefault()).get(Calendar.DAY_OF_YEAR);
    }

    @Override
    public void refresh() {
        refresh(false);
    }

    @Override
    public void refresh(boolean reset) {
        // Each call starts a new TagsLoader, and load runs with its result when it completes.
        new TagsLoader(this).execute();
    }

    @Override
    public void onValidate(Skus skus) {
        // Storing today's day first makes runService skip the license check for the rest of the
        // day. The menu then reloads the regions, and action 10007 is sent to the listener only
        // for the root tag.
        Preferences.instance().setInt(Shared.getConfig().applicationStaticTag() + "_sku_service", getDate());
        refresh(true);
        String tag = Shared.getConfig().applicationTag();
        if (Shared.getConfig().isRootTag(tag)) {
            executeAction(10007, null);
        }
    }

    private void load(Regions regions) {
        AdventureTags regionTags = regions.getValidAdventures();
        // With no valid adventures nothing else happens: no license check and no listener call.
        if (regionTags == null) {
            return;
        }

        Skus skus = regions.getStoreSkus(super.getContext());
        // serviceRun limits the check to the first successful load of this view instance, and
        // runService further limits it to once a day through the stored day.
        if (!serviceRun) {
            runService(skus);
            serviceRun = true;
        }

        if (listener == null) {
            return;
        }
        listener.onAdventureTags(regionTags);
    }

    /**
     * Keeps a reference to the menu for the whole load and hands the result of getRegions from
     * doInBackground to load through onPostExecute.
     */
    private static class TagsLoader extends AsyncTask<Void, Void, Regions> {

        private final StartMenuTopoguide menu;

        TagsLoader(StartMenuTopoguide menu) {
            this.menu = menu;
        }

        @Override
        protected void onPostExecute(Regions r) {
            menu.load(r);
        }

        @Override
        protected Regions doInBackground(Void... voids) {
            // Load the Regions
            return ((AppImplementation) (AppBase.instance().getAppImplementation())).getRegions(menu.getContext(), false);
        }
    }

    private void runService(Skus skus) {
        int date = getDate();
        int last = Preferences.instance().getInt(Shared.getConfig().applicationStaticTag() + "_sku_service", -1);
        // If the stored day is 45 and today is day 45, the check is skipped. The default of -1
        // never matches a day of the year, so a first run always proceeds.
        if (last == date) {
            return;
        }
        // The controller reports back through onValidate and is kept so validatePurchase can read
        // its SKUs from it.
        controller = new LicenseController(super.getContext(), this);
        controller.run(skus);
    }

    @Override
    public String validatePurchase(Intent data, boolean dispatch) {
        // Expects a JSON string with a productId field and relies on controller having been
        // created by runService. When parsing fails the stack trace is printed and null is
        // returned. An unknown productId is still returned, but nothing is marked.
        String purchaseDataString = data.getStringExtra("INAPP_PURCHASE_DATA");
        String productId = null;
        try {
            JSONObject purchaseData = new JSONObject(purchaseDataString);
            productId = purchaseData.getString("productId");
            Skus skus = controller.getSkus();
            Sku product = skus.get(productId);
            validateBuy(skus, product, dispatch);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return productId;
    }

    private void validateBuy(Skus skus, Sku product, boolean dispatch) {
        if (product == null) {
            return;
        }

        // The purchase is marked and saved before license status is rechecked and the tile
        // download limit is recomputed. dispatch only decides whether the listener is told.
        product.setPurchased(true);
        product.saveToSettings();

        LicenseController.checkStatus(skus, product);
        Shared.initTileDownloadLimit();

        if (!dispatch) {
            return;
        }

        if (listener == null) {
            return;
        }
        // Only region products send action 10005 with the product id, and any exception from the
        // listener is swallowed.
        if (product.getSkuType() == Sku.SkuType.Region) {
            try {
                listener.onMenuClicked(10005, product.getProduct());
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

    private static class Sorter implements Comparator<TapInfo> {

        @Override
        public int compare(TapInfo tapInfo, TapInfo t1) {
            return Integer.compare(tapInfo.sort, t1.sort);
        }
    }

    @Override
    public ArrayList<TapInfo> getTapInfo() {
        ArrayList<TapInfo> indices = new ArrayList<>();

        int[] location = new int[2];
        super.getLocationOnScreen(location);

        for (int i = 0; i < commands.length; i++) {
            Commands cmd = commands[i];
            // Each slot's region bounds are shifted from view to screen coordinates. This requires
            // onSizeChanged to have built regions already.
            Rect r = regions[i].getBounds();
            r.left += location[0];
            r.top += location[1];
            r.right += location[0];
            r.bottom += location[1];
            indices.add(new TapInfo(r, cmd.text, cmd.description, super.getResources().getDrawable(cmd.helpIcon, null), cmd.sort));
        }

        // Sorted by sort key in ascending order: store, region selection, download, map,
        // adventures, pois, then app info.
        Collections.sort(indices, new Sorter());
        return indices;
    }

    @Override
    public void setNavigationMenuEventsListener(NavigationMenuEventsListener navigationMenuEventsListener) {

    }

    @Override
    public boolean mustSaveSkus() {
        return true;
    }
}
