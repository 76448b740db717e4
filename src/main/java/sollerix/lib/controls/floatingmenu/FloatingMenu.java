/*
 * Builds a circular pop-out menu of small icon buttons around a main button placed with the
 * left-center position constant, and reports item taps by integer id. The constructor reads sizes
 * from dimension resources, builds the main button and sets up one sub-button builder shared by
 * every item. addMenu records items in a list, and validate turns the visible ones into a
 * FloatingActionMenu. validate must run before show, and after any add or visibility change. Item
 * clicks close the menu and forward the item's id to the registered listener.
 */
package sollerix.lib.controls.floatingmenu;

import sollerix.lib.R;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

public class FloatingMenu {

    private final Context context;

    private final Resources resources;
    /**
     * Reused for every item, so the background and size set in the constructor apply to all
     * sub-buttons.
     */
    private final SubActionButton.Builder smallBuilder;

    private final FloatingActionButton leftCenterButton;
    private final FrameLayout.LayoutParams smallContentParams;
    private final int bigActionMenuRadius;
    /**
     * Kept in registration order, which is the order validate hands views to the menu builder;
     * addMenu keeps ids unique.
     */
    private final ArrayList<Menu> menus = new ArrayList<>();
    /**
     * Null until validate runs, and replaced by a new menu on each later call.
     */
    private FloatingActionMenu mainMenu;
    /**
     * Kept as a field so the state listener can rotate the main icon when the menu opens and
     * closes.
     */
    private final ImageView iconMain;

    private FloatingMenuClickListener listener;

    public FloatingMenu(Context c) {
        context = c;
        // get resources
        resources = context.getResources();

        int buttonSize = resources.getDimensionPixelSize(R.dimen.action_button_size);
        int buttonMargin = resources.getDimensionPixelOffset(R.dimen.action_button_margin);
        int buttonContentSize = resources.getDimensionPixelSize(R.dimen.action_button_content_size);
        int buttonContentMargin = resources.getDimensionPixelSize(R.dimen.action_button_content_margin);
        bigActionMenuRadius = resources.getDimensionPixelSize(R.dimen.action_menu_radius);
        int subButtonSize = resources.getDimensionPixelSize(R.dimen.sub_action_button_size);
        int subButtonContentMargin = resources.getDimensionPixelSize(R.dimen.sub_action_button_content_margin);

        // left center
        iconMain = createImageView(R.drawable.ic_float_menu_main);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        params.setMargins(buttonMargin, buttonMargin, buttonMargin, buttonMargin);
        iconMain.setLayoutParams(params);
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(buttonContentSize, buttonContentSize);
        params2.setMargins(buttonContentMargin, buttonContentMargin, buttonContentMargin, buttonContentMargin);
        leftCenterButton = new FloatingActionButton.Builder(context).setContentView(iconMain, params2)
                .setBackgroundDrawable(R.drawable.button_action_selector)
                .setPosition(FloatingActionButton.POSITION_LEFT_CENTER)
                .setLayoutParams(params)
                .build();

        // small
        smallBuilder = new SubActionButton.Builder(context);
        smallBuilder.setBackgroundDrawable(getDrawable(R.drawable.button_sub_action_selector));
        smallContentParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        smallContentParams.setMargins(subButtonContentMargin, subButtonContentMargin, subButtonContentMargin, subButtonContentMargin);
        smallBuilder.setLayoutParams(smallContentParams);
        smallBuilder.setLayoutParams(new FrameLayout.LayoutParams(subButtonSize, subButtonSize));
    }

    /**
     * Dereferences mainMenu without a null check, so validate must have run first; an open menu is
     * closed with animation before it is shown.
     */
    public void show() {
        if (mainMenu.isOpen())
            mainMenu.close(true);

        mainMenu.show();
    }

    public void hide() {
        if (mainMenu == null)
            return;

        // Any exception from the menu is swallowed, so hide never throws.
        try {
            if (mainMenu.isOpen())
                mainMenu.close(true);

            mainMenu.hide();
        } catch (Exception e) {
        }
    }

    public synchronized void addMenu(int callbackId, int iconId) {
        addMenu(callbackId, iconId, true);
    }

    /**
     * A repeated callbackId is ignored and the first icon and visibility are kept. New items
     * appear only after the next validate.
     */
    public synchronized void addMenu(int callbackId, int iconId, boolean visible) {
        for (Menu menu : menus) {
            if (menu.id == callbackId)
                return;
        }
        menus.add(createImageViewWithEvent(iconId, callbackId, visible));
    }

    /**
     * Only changes the flag; the built menu keeps its buttons until validate runs again. An
     * unknown id does nothing.
     */
    public synchronized void setVisibility(int callbackId, boolean visible) {
        for (Menu menu : menus) {
            if (menu.id == callbackId)
                menu.visible = visible;
        }
    }

    public synchronized boolean isVisibile(int callbackId) {
        for (Menu menu : menus) {
            if (menu.id == callbackId)
                return menu.visible;
        }
        // An unregistered id counts as visible here.
        return true;
    }

    public synchronized boolean isHiden(int callbackId) {
        for (Menu menu : menus) {
            if (menu.id == callbackId)
                return !menu.visible;
        }
        // An unregistered id also returns true, so for unknown ids both this and isVisibile report
        // true.
        return true;
    }

    /**
     * Applied to every matching entry; if the drawable lookup fails, getDrawable returns null and
     * the icon is cleared.
     */
    public void changeIcon(int callbackId, int idIcon) {
        for (Menu menu : menus) {
            if (menu.id == callbackId)
                menu.image.setImageDrawable(getDrawable(idIcon));
        }
    }

    public void changeIcon(int callbackId, Drawable icon) {
        for (Menu menu : menus) {
            if (menu.id == callbackId)
                menu.image.setImageDrawable(icon);
        }
    }

    public void validate() {
        // Closes the current menu first, if one exists and is open, before it is replaced.
        close();
        FloatingActionMenu.Builder rightAdditionalMenuBuilder = new FloatingActionMenu.Builder(context)
                .setRadius(bigActionMenuRadius)
                .setStartAngle(270)
                .setEndAngle(90)
                .attachTo(leftCenterButton);

        for (Menu menu : menus) {
            // Hidden entries are left out of the built menu entirely.
            if (menu.visible)
                rightAdditionalMenuBuilder.addSubActionView(menu.view);
        }

        mainMenu = rightAdditionalMenuBuilder.build();
        mainMenu.setStateChangeListener(new FloatingActionMenu.MenuStateChangeListener() {
            @Override
            public void onMenuOpened(FloatingActionMenu menu) {
                raiseOpen();
                // Resets to 0 before animating to 135, so each opening starts from the same angle
                // even if the last animation was cut short.
                iconMain.setRotation(0);
                PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat(View.ROTATION, 135);
                ObjectAnimator.ofPropertyValuesHolder(iconMain, pvhR).start();
            }

            @Override
            public void onMenuClosed(FloatingActionMenu menu) {
                // Mirrors the opening: jumps to 135, then animates back to 0.
                iconMain.setRotation(135);
                PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat(View.ROTATION, 0);
                ObjectAnimator.ofPropertyValuesHolder(iconMain, pvhR).start();
            }
        });
    }

    /**
     * Returns true only when a menu exists and was open, in which case it is closed with
     * animation.
     */
    public boolean close() {
        if (mainMenu == null)
            return false;
        if (mainMenu.isOpen()) {
            mainMenu.close(true);
            return true;
        }
        return false;
    }

    private Menu createImageViewWithEvent(int icon, final int id, boolean visible) {
        ImageView image = createImageView(icon);
        // Each item gets its own view, but all share the same smallContentParams instance for the
        // icon.
        View view = smallBuilder.setContentView(image, smallContentParams).build();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The id is captured per item, so each button reports its own callback id.
                raiseClick(id);
            }
        });
        Menu menu = new Menu();
        menu.id = id;
        menu.view = view;
        menu.image = image;
        menu.visible = visible;
        return menu;
    }

    private ImageView createImageView(int icon) {
        ImageView image = new ImageView(context);
        image.setImageDrawable(getDrawable(icon));
        return image;
    }

    private Drawable getDrawable(int icon) {
        try {
            // Loads without a theme; any failure, such as an unknown resource id, yields null
            // instead of throwing.
            return resources.getDrawable(icon, null);
        } catch (Exception e) {
            return null;
        }
    }

    public void raiseClick(int id) {
        // The menu closes before the listener is told, and closes even if no listener is set.
        mainMenu.close(true);
        if (listener == null)
            return;
        listener.onItemClick(id);
    }

    public void raiseOpen() {
        if (listener == null)
            return;
        listener.onOpen();
    }

    public void setOnItemClickListener(FloatingMenuClickListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the id of a tapped item, and a notice each time the menu opens.
     */
    public interface FloatingMenuClickListener {
        void onItemClick(int id);

        void onOpen();

    }

    /**
     * One registered item: its callback id, whether validate should include it, its button view,
     * and the inner image used for icon changes.
     */
    private static class Menu {
        public int id;
        public boolean visible;
        public View view;
        public ImageView image;
    }
}
