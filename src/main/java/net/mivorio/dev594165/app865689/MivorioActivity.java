/*
 * Sets up the shared lifecycle for its subclasses. onCreate asks the subclass to set its layout
 * and, when it wants a toolbar, installs it and shows Up for detail screens or when a parent is
 * reachable. onPostCreate passes the theme's primary colour to the swatch hook and posts the ad
 * hook to a later pass of the main loop. Up closes a detail screen, otherwise goes to the first
 * parent class name the package manager knows as an activity, and falls back to the default
 * handling when there is none.
 */
package net.mivorio.dev594165.app865689;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the four playlist screens: installs the toolbar, offers Up to a declared parent
 * activity, and calls the screens' hooks for the toolbar colour and the delayed ad load.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether one of an activity's parent class names is an activity of this app.
     */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /** The flavour does not change the result. */
        public boolean isReachable(MivorioActivity activity, String flavour) {
            // Uses the same manifest lookup as the Up button, so both agree on which screens have
            // a parent.
            return findParent(activity) != null;
        }
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The subclass must set its layout here, before the toolbar lookup below; otherwise no
        // toolbar is found and the bar is skipped.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar t = (Toolbar) findViewById(R.id.toolbar);
            if (t != null) {
                setSupportActionBar(t);
                // getSupportActionBar is non-null right after setSupportActionBar is given a
                // toolbar.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle b) {
        super.onPostCreate(b);
        // Runs after the screen has inflated its controls, so the swatch can colour them.
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeAttrs.getColor(this, R.attr.colorPrimary), -1);
        }
        // Posting delays the ad hook until the current lifecycle callbacks have returned. The
        // isFinishing check skips it for a screen that is already closing.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            String parent = findParent(this);
            if (parent != null) {
                startActivity(new Intent().setClassName(this, parent)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first parent class name that is an activity declared in this app's manifest, or null. */
    private static String findParent(MivorioActivity activity) {
        String[] names = activity.getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                try {
                    // getActivityInfo throws NameNotFoundException for a name that is not declared
                    // as an activity of this package, and that is how a name is rejected.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app: try the next name
                }
            }
        }
        return null;
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected void setToolbarTitle(int resId) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /** The base has no menu items of its own, so addBaseItems changes nothing. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // This three-argument form overrides nothing, so the framework never calls it; it only
        // returns the default menu result.
        return super.onCreateOptionsMenu(menu);
    }

    /** Called once per creation, after onPostCreate, unless the activity is finishing. */
    public void onDelayedAdLoad() {
    }

    /**
     * Called from onPostCreate with the toolbar colour; -1 as textColor means "take the icon colour
     * from R.attr.toolbar_theme".
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();
}
