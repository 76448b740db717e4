/*
 * Drives a DrawerLayout through the appcompat drawer toggle and swaps the platform action bar's
 * title and subtitle. Opening a drawer saves the current texts and shows the app name with a
 * drawer-open subtitle; closing puts the saved texts back. Open and close events go to a single
 * MenuIvalidate listener as menu-invalidate requests, and every slide is reported to it as a state
 * change. The Inner methods forward to the toggle's own handlers, so callers can drive it through
 * INavigationDrawer.
 */
package sollerix.lib.navigation;

import sollerix.lib.R;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

public class ActionBarDrawerToggleV7 extends ActionBarDrawerToggle implements INavigationDrawer {

    private     boolean						        changeTitle	;

    private final ActionBar						    actionBar	;
    private	CharSequence                                title		;
    private CharSequence                                subtitle	;

    private INavigationDrawer.MenuIvalidate listener;

    public ActionBarDrawerToggleV7 (Activity activity, DrawerLayout drawerLayout) {
        // Both the open and close descriptions passed to the toggle use the same string resource.
        super(activity, drawerLayout, R.string.label_null, R.string.label_null );
        // This is the platform action bar, not the appcompat one, and it may be null, so every
        // title access below checks it first.
        actionBar	= activity.getActionBar();
        if(actionBar!=null) {
            title       = actionBar.getTitle();
            subtitle    = actionBar.getSubtitle();
        }
        // Title swapping is on by default until dontChangeTitles is called.
        changeTitle = true;
    }

    @Override
    public boolean onOptionsItemSelectedInner (MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void syncStateInner() {
        super.syncState();
    }
    @Override
    public void onConfigurationChangedInner(Configuration newConfig)    {
        super.onConfigurationChanged( newConfig );
    }
    @Override
    public void onDrawerClosed( View drawerView ) {
        // Restores the texts saved on open, or those set through setTitle/setSubTitle while the
        // drawer was open.
        if( changeTitle      ) {
            if(actionBar!=null) {
                actionBar.setTitle      ( title    );
                actionBar.setSubtitle   ( subtitle );
            }
        }

        // The menu listener is told before the state listener, and both receive the drawer view's
        // id.
        raiseMenuValidate(drawerView.getId(), false);
        if(listener==null) return;
        listener.onStateChanged(drawerView.getId(), false);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        super.onDrawerSlide(drawerView, slideOffset);
        if(listener==null)
            return;
        // Any offset above zero counts as open. A drawer that has only begun to slide reports
        // open, and only an offset of exactly 0 reports closed.
        listener.onStateChanged(drawerView.getId(), slideOffset>0f);
    }
    @Override
    public void onDrawerOpened( View drawerView ) {
        raiseMenuValidate(drawerView.getId(), true);
        // The texts are saved only after the menu listener has run and only when title swapping is
        // on; onDrawerClosed puts these saved values back.
        if( !changeTitle             ) return;

        if(actionBar!=null)    {
            title       = actionBar.getTitle();
            subtitle    = actionBar.getSubtitle();

            actionBar.setTitle      ( R.string.app_name  );
            actionBar.setSubtitle   ( R.string.drawer_open);
        }
    }

    private void raiseMenuValidate(int drawerId, boolean isOpen) {
        if(listener==null)
            return;
        listener.invalidateOptionsMenu(drawerId, isOpen);
    }

    @Override
    public void setOnMenuInvalidateListener(INavigationDrawer.MenuIvalidate listener) {
        this.listener = listener;
    }

    @Override
    public void setTitle(String title) {
        // The value is stored even without an action bar, so the next drawer close restores it
        // instead of the texts saved on open.
        this.title = title;
        if(actionBar==null)
            return;
        actionBar.setTitle(title);
    }

    @Override
    public void setSubTitle(String title) {
        this.subtitle = title;
        if(actionBar==null)
            return;
        actionBar.setSubtitle(title);
    }

    @Override
    public void dontChangeTitles() {
        // A one-way switch: nothing in this class turns title swapping back on.
        changeTitle = false;
    }
}
