package com.mellazo.ahmeddeedat;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

/**
 * Base of the app's screens: lays out the screen through its {@link #setContentView()} hook under an action bar,
 * tells the screen the bar's colours, and takes the user up to a parent screen when one is reachable.
 */
public abstract class AndromoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before any content is set, so this comes ahead
        // of super.onCreate and setContentView.
        if (!isToolbarEnabled()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        // The up arrow shows only when a parent class can be loaded, by the same lookup that
        // onOptionsItemSelected uses.
        if (actionBar != null && getParentClass() != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's views exist now: the bar's colour is the theme's; there is no image to take a swatch from.
        int barColor = ThemeAttributes.resolveColor(this, R.attr.colorPrimary);
        // A colour of 0 means the theme gave none. The status bar is then left alone and the
        // screen is told -1.
        if (getHandleCustomWindowColor() && barColor != 0) {
            getWindow().setStatusBarColor(barColor);
        }
        onToolbarSwatchReady(barColor != 0 ? barColor : -1, -1);
        // Posted, so the ad load runs after the messages already queued on the main thread rather
        // than inside onPostCreate. A screen that is finishing by then gets no ads.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** Lays out the screen; called at the start of onCreate, before the screen's own code. */
    protected abstract void setContentView();

    /** Sets the title of the action bar. */
    public void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    protected abstract boolean isToolbarEnabled();

    /** Called once the bar's colours are known: its background and a colour for text on it (-1 = none). */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    /** True when the base should colour the status bar after the action bar. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Class names of the screens this one may go up to, the first one found wins. */
    public abstract String[] getParentClassNamesArray();

    /** A detail screen goes up by going back to the screen that opened it. */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /** Called after creation, when ads may be loaded without holding up the screen. No common ad here. */
    public void onDelayedAdLoad() {
    }

    /** The common part of the options menu; the screens have inflated their own items. No common items here. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled here, and only when a parent loads. Every other item goes
        // to the framework.
        Class<?> parent = item.getItemId() == android.R.id.home ? getParentClass() : null;
        if (parent == null) {
            return super.onOptionsItemSelected(item);
        }
        // CLEAR_TOP brings a parent already on the stack forward and closes the screens above it.
        // A detail screen starts nothing and just finishes back to its opener.
        if (!isDetailActivity()) {
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        finish();
        return true;
    }

    /** Object kept across a configuration change; none by default. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    private Class<?> getParentClass() {
        if (!isParentReachable()) {
            return null;
        }
        // Names are tried in order and the first class that loads wins. An empty array, or none
        // loading, gives null.
        for (String name : getParentClassNamesArray()) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // not part of this app: try the next one
            }
        }
        return null;
    }

    /** Tells whether a screen's parent can be reached from it. */
    public static class ParentChecker {

        public ParentChecker() {
        }

        /** True when the screen's theme is of the given style (by name, e.g. "material"). */
        public boolean check(Activity activity, String style) {
            int themeId = ThemeHelper.getThemeId(activity);
            // A theme id of 0 means no theme. The match ignores case, so "material" matches an
            // entry named "AppTheme_Material".
            return themeId != 0
                    && activity.getResources().getResourceEntryName(themeId).toLowerCase().contains(style.toLowerCase());
        }
    }
}
