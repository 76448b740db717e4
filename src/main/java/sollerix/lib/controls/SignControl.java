/*
 * Draws a round menu of ring sectors, one per direction of the current Sign.Type, with an optional
 * centre circle showing a camera icon or a user photo, and turns touches into commands.
 * init(Context) builds the paints. init() then sizes the per-item arrays and loads the icons and
 * command values, and onSizeChanged builds each sector's Path and hit Region from the view size.
 * onDraw paints each sector in its normal, marked or pressed colours, and onTouchEvent records a
 * press on ACTION_DOWN and fires raiseEvent on ACTION_UP. add, remove and validate mark sectors
 * from Sign data by matching direction degrees against commands.
 */
package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.signs.Sign;
import sollerix.lib.utils.ThemeColors;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SignControl extends View {

    /**
     * Sweeps passed to createPath are clamped just under a full circle in either direction.
     */
    private final float CIRCLE_LIMIT = 359.9999f;
    /**
     * Stored in commands for the photo slot, so raiseEvent routes it to onPhotoRequest instead of
     * onClick.
     */
    private final int ACTION_PHOTO = 2003;
    private SignControlOnClickListener listener;
    private RectF photoRect;
    private Bitmap photo;
    private boolean supportsPhoto;
    private Sign.Type type = Sign.Type.Simple;
    /**
     * The theme colour darkened by 0.7. It tints the unmarked icons and fills the marked sectors.
     */
    private int bmpColor;
    private int menuColor;
    private int menuColorSelected;
    private int menuPressColor;
    private int menuPressColorSelected;
    private float radiusMin;
    private float radiusMax;
    private float rad;
    private Paint circleBig;
    private Paint circleSmall;
    /**
     * bitmaps holds the tinted icons for unmarked sectors, and bitmapsSelected holds the untinted
     * originals used for marked ones.
     */
    private Bitmap[] bitmaps;
    private Bitmap[] bitmapsSelected;
    /**
     * One entry per sector, plus the photo slot when enabled. Each holds either the angle passed
     * to onClick or ACTION_PHOTO.
     */
    private int[] commands;
    /**
     * True when a sector has sign items. Such a sector is drawn with the selected paints and its
     * untinted icon.
     */
    private boolean[] booleans;
    private Path[] paths;
    private Region[] regions;
    private Paint backgroundFill;
    private Paint backgroundFillSelected;
    private Paint backgroundPressFill;
    private Paint backgroundPressFillSelected;
    /**
     * The index under the finger while pressed, drawn with the press paints. -1 means none.
     */
    private int selectedIndex = -1;
    private int count = 4;
    /**
     * The index from the last ACTION_DOWN that hit a region. ACTION_MOVE uses it to cancel the
     * press once the finger leaves every region.
     */
    private int touchedIndex = -1;

    public SignControl(Context context) {
        super(context);
        init(context);
    }

    public SignControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SignControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @TargetApi(21)
    public SignControl(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Read only by init(), which sizes the arrays, so it takes effect the next time setType runs.
     * It must therefore be called before setType to get a photo slot.
     */
    public void setSupportsPhoto(boolean supports) {
        this.supportsPhoto = supports;
    }

    public Sign.Type getType() {
        return type;
    }

    /**
     * Rebuilds the per-item arrays, so this clears any marked sectors. Paths and regions are
     * rebuilt for the current size, if the view has one, and again on the next size change.
     */
    public void setType(Sign.Type type) {
        this.type = type;
        init();
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        invalidate();
    }

    @SuppressWarnings("deprecation")
    private void init(Context context) {
        // slike
        this.bmpColor = ThemeColors.getColor(context, R.color.appthemelight_color);
        this.bmpColor = ThemeColors.darkColor(bmpColor, 0.7f);

        // boja kruga
        menuColor = isInEditMode() ? Color.BLACK : Color.WHITE;
        menuColorSelected = bmpColor;
        menuPressColor = menuPressColorSelected = ThemeColors.getColor(context, R.color.appthemelight_color);
        // The selected press colour keeps the full theme colour, while the normal press colour is
        // that colour passed through transparentColor with 165.
        menuPressColor = ThemeColors.transparentColor(menuPressColorSelected, 165);

        // The ring behind the sectors uses bmpColor darkened again by 0.5 and given 80 through
        // transparentColor.
        int color = ThemeColors.darkColor(bmpColor, 0.5f);
        color = ThemeColors.transparentColor(color, 80);
        circleBig = createPaint(color, true);
        circleSmall = createPaint(0xFFE2E2E2, true);

        this.backgroundFill = createPaint(menuColor, true);
        this.backgroundFillSelected = createPaint(menuColorSelected, true);
        this.backgroundPressFill = createPaint(menuPressColor, true);
        this.backgroundPressFillSelected = createPaint(menuPressColorSelected, true);

        init();
    }

    private void init() {
        // rad comes from integer division widened to float, e.g. a count of 8 gives 45 degrees and
        // a count of 4 gives 90.
        this.count = type.getCount();
        // 360/8 = 45 stupnjeva
        rad = 360 / this.count;
        int itemCount = this.count;
        // When enabled, the photo slot is the last index, equal to count.
        if (supportsPhoto) {
            itemCount++;
        }
        bitmaps = new Bitmap[itemCount];
        bitmapsSelected = new Bitmap[itemCount];
        commands = new int[itemCount];
        booleans = new boolean[itemCount];
        paths = new Path[itemCount];
        regions = new Region[itemCount];

        Resources resources = super.getResources();
        for (int i = 0; i < this.count; i++) {
            // u stupnjevima od 0
            int degrees = (int) (i * rad);
            createBitmapColor(resources, i, degrees, bmpColor);

            // pomak za 90 stupnjeva
            int t = degrees + 90;
            // Each command is the sector angle turned by 90 degrees and wrapped into 0..359. With
            // a count of 4, sector 0 gets 90 and sector 3 (at 270) gets 0.
            if (t >= 360) {
                t = degrees - 270;
            }
            commands[i] = t;
        }

        // When the configured sign type is Complex and this control is Simple, sector 2 gets no
        // icon. addPath then builds no hit regions at all, so no sector responds to touch,
        // although the paths are still drawn.
        if (Shared.getConfig().signType() == Sign.Type.Complex && type == Sign.Type.Simple) {
            bitmaps[2] = null;
            regions[2] = null;
        }

        if (!supportsPhoto) {
            return;
        }

        // The camera image is kept untinted for the marked state, and a tinted copy is made for
        // the unmarked one.
        int index = itemCount - 1;
        Bitmap bmp = BitmapFactory.decodeResource(resources, R.drawable.ic_button_camera_big);
        bitmapsSelected[index] = bmp;
        if (isInEditMode()) {
            bitmaps[index] = bmp;
            return;
        }

        Bitmap b = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth() - 1, bmp.getHeight() - 1);
        // konvertiraj u boju
        Paint paint = new Paint();
        ColorFilter filter = new LightingColorFilter(bmpColor, 1);
        paint.setColorFilter(filter);
        Canvas canvas = new Canvas(b);
        canvas.drawBitmap(b, 0, 0, paint);
        bitmaps[index] = b;
    }

    private void createBitmapColor(Resources resources, int index, int degrees, int color) {
        Sign.Direction direction = Sign.Direction.fromDegrees(degrees);
        // The icon is looked up from the Direction for the sector angle: a letter image for
        // Complex, a control image otherwise.
        int res = type == Sign.Type.Complex ? direction.getLetterControlId() : direction.getControlImageId();
        Bitmap bmp = BitmapFactory.decodeResource(resources, res);
        bitmapsSelected[index] = bmp;
        // In the layout editor both arrays share the untinted bitmap and no tint is made.
        if (isInEditMode()) {
            bitmaps[index] = bmp;
            return;
        }

        // The copy leaves out the source's last pixel row and column. It is then drawn onto itself
        // through a LightingColorFilter whose multiply term is the tint colour and whose add term
        // is 1.
        Bitmap b = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth() - 1, bmp.getHeight() - 1);
        // konvertiraj u boju
        Paint paint = new Paint();
        ColorFilter filter = new LightingColorFilter(color, 1);
        paint.setColorFilter(filter);
        Canvas canvas = new Canvas(b);
        canvas.drawBitmap(b, 0, 0, paint);
        bitmaps[index] = b;
    }

    /**
     * false would give a width-1 stroke paint, but every call shown passes true.
     */
    private Paint createPaint(int color, boolean fill) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        if (fill) {
            paint.setStyle(Paint.Style.FILL);
        } else {
            paint.setStyle(Paint.Style.STROKE);
        }

        paint.setColor(color);
        paint.setStrokeWidth(1);

        return paint;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        // A zero width or height, as before layout, leaves the paths and regions as they were.
        if (width == 0 || height == 0) {
            return;
        }

        // Both radii come from the integer-halved width, and the height sets only cy. For example,
        // a width of 400 gives cx 200, radiusMax 192 and radiusMin 80.
        float cx = width / 2;
        float cy = height / 2;
        radiusMax = cx - 8;
        radiusMin = cx / 2.5f;

        // Sector i starts at i*rad, so paths share their index order with commands and bitmaps.
        for (int i = 0; i < this.count; i++) {
            Path p = createPath(cx, cy, radiusMin, radiusMax, i * rad, rad);
            addPath(p, i);
        }

        if (!supportsPhoto) {
            return;
        }
        Path p = new Path();
        // photo
        p.addCircle(cx, cy, radiusMin - 4, Path.Direction.CCW);
        addPath(p, this.count);
        commands[this.count] = ACTION_PHOTO;
        // The icon or photo box is a square of half-size radiusMin/1.5, about 53.3 for a width of
        // 400.
        final float radProfile = radiusMin / 1.5f;
        this.photoRect = new RectF(cx - radProfile, cy - radProfile, cx + radProfile, cy + radProfile);
    }

    private Path createPath(float cx, float cy, float minRadius, float maxRadius, float startAngle, float sweepAngle) {
        if (sweepAngle > CIRCLE_LIMIT) {
            sweepAngle = CIRCLE_LIMIT;
        }

        if (sweepAngle < -CIRCLE_LIMIT) {
            sweepAngle = -CIRCLE_LIMIT;
        }

        // Moves the start back by half a sector less 0.75 degrees, so the sector sits around its
        // own angle. With rad 90, sector 0's arc runs from -44.25 to 45.75 degrees, turning
        // clockwise on screen because y grows downward.
        float m = this.rad / 2;
        startAngle = startAngle - (m - 0.75f);
        RectF ovalOuter = new RectF(cx - maxRadius, cy - maxRadius, cx + maxRadius, cy + maxRadius);
        RectF ovalInner = new RectF(cx - minRadius, cy - minRadius, cx + minRadius, cy + minRadius);
        Path path = new Path();
        // prva tocka
        double rad = Math.toRadians(startAngle + 1.5f);
        // The local rad shadows the field and holds radians. The opening radial edge sits 1.5
        // degrees inside the arc start, at -42.75 for sector 0 with rad 90.
        path.moveTo((float) (cx + minRadius * Math.cos(rad)), (float) (cy + minRadius * Math.sin(rad)));
        path.lineTo((float) (cx + maxRadius * Math.cos(rad)), (float) (cy + maxRadius * Math.sin(rad)));
        path.arcTo(ovalOuter, startAngle, sweepAngle);
        // popravak za gapove
        startAngle = (startAngle + sweepAngle);
        // The closing edge sits 1.5 degrees before the arc end (44.25 in that example). The inner
        // arc then runs backward to close the band.
        rad = Math.toRadians(startAngle - 1.5f);
        path.lineTo((float) (cx + minRadius * Math.cos(rad)), (float) (cy + minRadius * Math.sin(rad)));
        path.arcTo(ovalInner, startAngle, -sweepAngle);

        return path;
    }

    private void addPath(Path p, int index) {
        // Indices beyond the arrays built by init() are dropped.
        if (index >= paths.length) {
            return;
        }

        paths[index] = p;
        if (Shared.getConfig().signType() == Sign.Type.Complex && type == Sign.Type.Simple) {
            return;
        }

        // The region is clipped to the path's bounds cast to ints, and it is what onTouchEvent
        // tests, so a sector without one draws but cannot be touched.
        RectF rect = new RectF();
        p.computeBounds(rect, true);

        Region r = new Region();
        r.setPath(p, new Region((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom));
        regions[index] = r;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Uses the measured size. For a width of 400, poz = 200/1.5+8 ≈ 141.3 is the radius at
        // which icons are centred, and rr = (192-80)/3 ≈ 37.3 is the icon half-size.
        int cx = getMeasuredWidth() / 2;
        int cy = getMeasuredHeight() / 2;

        float poz = ((float) cx / 1.5f) + 8;
        float rr = (radiusMax - radiusMin) / 3;
        // startAngle runs rad/2 ahead and putBitmapTo subtracts rad/2 again, so sector i's icon
        // lands at angle i*rad.
        float startAngle = rad / 2;

        canvas.drawCircle(cx, cy, radiusMax + 4, circleBig);

        // sivi krug
        if (!supportsPhoto) {
            canvas.drawCircle(cx, cy, radiusMin - 4, circleSmall);
        }

        int itemCount = count;
        for (int i = 0; i < this.count; i++, startAngle += rad) {
            // Sectors without a path, for instance before the size is known, are skipped.
            if (paths[i] == null) {
                continue;
            }

            // A marked sector uses the selected fills and its untinted icon, with the press
            // variant while the finger is on it.
            if (booleans[i]) {
                Paint backPaint = selectedIndex == i ? backgroundPressFillSelected : backgroundFillSelected;
                canvas.drawPath(paths[i], backPaint);
                if (!isInEditMode()) {
                    RectF dst = putBitmapTo(startAngle, cx, cy, poz, rr);
                    canvas.drawBitmap(bitmapsSelected[i], null, dst, null);
                }
                continue;
            }

            Paint backPaint = selectedIndex == i ? backgroundPressFill : backgroundFill;
            canvas.drawPath(paths[i], backPaint);
            // A null tinted icon, as for sector 2 in the Complex/Simple case, leaves that sector
            // blank.
            if (!isInEditMode() && bitmaps[i] != null) {
                RectF dst = putBitmapTo(startAngle, cx, cy, poz, rr);
                canvas.drawBitmap(bitmaps[i], null, dst, null);
            }
        }

        if (!supportsPhoto) {
            return;
        }

        // add, remove and validate loop only over the direction sectors, so none of them touches
        // this photo-slot entry.
        boolean activated = booleans[itemCount];
        if (activated) {
            Paint backPaint = selectedIndex == itemCount ? backgroundPressFillSelected : backgroundFillSelected;
            canvas.drawPath(paths[itemCount], backPaint);

            if (!isInEditMode()) {
                canvas.drawBitmap(bitmapsSelected[itemCount], null, this.photoRect, null);
            }
            return;
        }

        Paint backPaint = selectedIndex == itemCount ? backgroundPressFill : backgroundFill;
        canvas.drawPath(paths[itemCount], backPaint);

        if (!isInEditMode()) {
            // With no photo set, the tinted camera icon is shown.
            if (this.photo == null) {
                canvas.drawBitmap(bitmaps[itemCount], null, this.photoRect, null);
                return;
            }

            drawPhoto(canvas);
        }
    }

    private void drawPhoto(Canvas canvas) {
        if (this.photo == null) {
            return;
        }

        // w is the box's right edge as an x coordinate, not its width. With a width of 400, w is
        // 253, so a 200x100 photo gets m = (253 - 25300/200)/4 = (253-126)/4 = 31, trimming 31
        // pixels from the top and bottom.
        int w = (int) photoRect.right;
        RectF dst = new RectF(photoRect);

        int width = this.photo.getWidth();
        int height = this.photo.getHeight();

        // A square photo fills the box. Other photos are inset on the short side using integer
        // arithmetic.
        if (width == height) {
            canvas.drawBitmap(this.photo, null, dst, null);
            return;
        }

        if (width > height) {
            int m = (w - ((height * w) / width)) / 4;
            dst.top += m;
            dst.bottom -= m;
        } else {
            int m = (w - ((width * w) / height)) / 4;
            dst.left += m;
            dst.right -= m;
        }

        canvas.drawBitmap(this.photo, null, dst, null);
    }

    private RectF putBitmapTo(float angle, float cx, float cy, float radius, float rr) {
        // Returns a square of side 2*rr, centred radius pixels from the centre at the given angle
        // minus half a sector.
        double ugl = Math.toRadians(angle - (this.rad / 2));
        float x = (float) (cx + radius * Math.cos(ugl));
        float y = (float) (cy + radius * Math.sin(ugl));

        return new RectF(x - rr, y - rr, x + rr, y + rr);
    }

    /**
     * Every event first clears selectedIndex, so the press colour shows only until the next event
     * is drawn.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // touch down code
        this.selectedIndex = -1;
        int touchedX = (int) event.getX();
        int touchedY = (int) event.getY();
        int action = event.getAction();

        // When ACTION_DOWN hits no region it returns false, so the view gets no more events for
        // that gesture. A hit returns true and keeps them coming.
        if (action == MotionEvent.ACTION_DOWN) {
            for (int i = 0; i < this.regions.length; i++) {
                Region r = this.regions[i];
                if (r == null) {
                    continue;
                }

                if (r.contains(touchedX, touchedY)) {
                    this.selectedIndex = i;
                    this.touchedIndex = i;
                    this.invalidate();
                    return true;
                }
            }
            return false;
        }

        // touch up code - izvrsi radnju
        if (action == MotionEvent.ACTION_UP) {

            // The command fires for whichever region the finger lifts in, even if the press began
            // in another sector.
            for (int i = 0; i < this.regions.length; i++) {
                Region r = this.regions[i];
                if (r == null) {
                    continue;
                }

                if (r.contains(touchedX, touchedY)) {
                    this.touchedIndex = -1;
                    raiseEvent(i);
                    this.invalidate();
                    return true;
                }
            }
            return false;
        }

        if (action == MotionEvent.ACTION_MOVE) {
            // While the finger stays inside any region nothing is redrawn. Leaving every region
            // clears the press and touchedIndex.
            if (touchedIndex >= 0) {
                for (int i = 0; i < this.regions.length; i++) {
                    Region reg = regions[i];
                    if (reg == null) {
                        continue;
                    }

                    if (reg.contains(touchedX, touchedY)) {
                        return true;
                    }
                }

                this.selectedIndex = -1;
                this.touchedIndex = -1;
            }
            this.invalidate();
            return false;
        }

        if (action == MotionEvent.ACTION_OUTSIDE) {
            this.invalidate();
            return true;
        }

        return false;

    }

    /**
     * Events are dropped when no listener is set or the index is outside commands.
     */
    private void raiseEvent(int i) {
        if (this.listener == null) {
            return;
        }

        if (i < 0 || i >= this.commands.length) {
            return;
        }

        int cmd = this.commands[i];
        if (cmd == this.ACTION_PHOTO) {
            this.listener.onPhotoRequest();
            return;
        }

        this.listener.onClick(cmd);
    }

    public void setOnSignControlOnClickListener(SignControlOnClickListener listener) {
        this.listener = listener;
    }

    public interface SignControlOnClickListener {

        void onClick(int command);

        void onPhotoRequest();
    }

    public void add(Sign sign) {
        // Matches the sign's direction degrees against the turned angles in commands, not the
        // sector angles. For example, with a count of 4 a sign at 90 marks sector 0. A direction
        // with no matching sector is ignored.
        int angle = sign.getDirection().getDegress();
        for (int i = 0; i < this.count; i++) {
            if (angle == this.commands[i]) {
                // A sign with no items unmarks its sector.
                booleans[i] = sign.getSignItems().size() > 0 ? true : false;
                this.invalidate();
                return;
            }
        }
    }

    public void setPhoto(Bitmap photo){
        if(!supportsPhoto){
            return;
        }

        // Ignored when the photo slot is off. A null photo brings back the camera icon.
        this.photo = photo;
        this.invalidate();
    }


    public void remove(Sign sign) {
        int angle = sign.getDirection().getDegress();
        for (int i = 0; i < this.count; i++) {
            if (angle == this.commands[i]) {
                booleans[i] = false;
                this.invalidate();
                return;
            }
        }
    }


    /**
     * Recomputes every direction sector: each is cleared, then marked if filtering the sign's
     * items by that sector's Direction leaves any. A null sign leaves the marks unchanged.
     */
    public void validate(Sign sign) {
        if (sign == null) {
            return;
        }

        for (int i = 0; i < this.count; i++) {
            Sign.Direction direction = Sign.Direction.fromDegrees(this.commands[i]);
            booleans[i] = false;
            if (sign.getSignItems().filter(direction).size() > 0) {
                booleans[i] = sign.getSignItems().filter(direction).size() > 0;
            }
        }

        super.invalidate();

    }

}
