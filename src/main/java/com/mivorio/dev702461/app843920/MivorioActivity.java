/*
 * Sets up every screen in a fixed order: the theme overlay, super.onCreate, the subclass's layout
 * hook, then the toolbar. onPostCreate first reports default toolbar colours and then posts the
 * ad-load hook to run later. The Up button goes to the first parent class name that loads, and the
 * nested ParentChecker answers the same question for other code. Subclasses supply the layout,
 * analytics labels and navigation answers through the abstract methods.
 */
package com.mivorio.dev702461.app843920;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: applies the detail theme overrides, sets the screen's layout through the
 * {@link #setContentView()} hook, sets up its toolbar with Up to the parent screen, and tells the
 * screen when its views are ready and when to load its ad.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Sets the screen's layout; called from onCreate before the toolbar is set up. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Fully qualified class names of the proposed parent activities, the first loadable one wins. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** The theme overlay of a detail screen; this app shows no background image. */
    protected int getDetailOverridesResId() {
        return R.style.DetailOverrides_UnpinnedNoImage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The overlay is applied before super.onCreate and before the layout is inflated, so the
        // inflated views pick up the overridden attributes.
        if (isDetailActivity()) {
            getTheme().applyStyle(getDetailOverridesResId(), true);
        }
        super.onCreate(savedInstanceState);
        // Calls the abstract hook, not Activity.setContentView(int); subclasses call the int
        // overload inside it, so the layout exists before the toolbar lookup below.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar simply keeps whatever action bar the theme gives;
            // nothing else depends on finding one.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // The Up arrow is shown only when the subclass says its parent is reachable; the
                // click handler below does not check this flag.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's own onCreate has built its views by now; -1 keeps the theme's colours.
        onToolbarSwatchReady(-1, -1);
        // Posting to the decor view runs the ad hook only after the work already queued on the
        // main thread, and the isFinishing check skips it when the screen was closed in the
        // meantime.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    public void onDelayedAdLoad() {
    }

    /** The toolbar colour and its swatch are known; -1 means take the theme's colour. */
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
    }

    public void setToolbarTitle(int stringResId) {
        setTitle(stringResId);
    }

    /** The screen has inflated its own items; the flag asks for the base's, of which there are none. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // The addBaseItems flag is not used here; the result is simply the framework's default for
        // the menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the parent forward and clears
            // the screens above it; finish runs even when no parent loads, so Up then just closes
            // this screen.
            Class<?> parent = ParentChecker.findParent(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen has a parent to go Up to: one of its parent class names that loads.
     */
    public static class ParentChecker {

        /** The key names the theme variant; every variant shares the same parents. */
        public boolean isReachable(Activity activity, String key) {
            // The key is ignored, and any activity that does not extend MivorioActivity counts as
            // having no parent.
            return activity instanceof MivorioActivity && findParent((MivorioActivity) activity) != null;
        }

        static Class<?> findParent(MivorioActivity activity) {
            // Returns the class of the first name that Class.forName can load; for example, when
            // the first name fails and the second loads, the second's class is returned, and an
            // empty array gives null.
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // try the next one
                }
            }
            return null;
        }
    }
}
