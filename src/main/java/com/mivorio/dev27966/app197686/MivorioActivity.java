/*
 * Base activity that fixes the setup order for every screen. onCreate runs the setContentView
 * hook, installs the toolbar and enables Up, and onPostCreate reports the theme's primary colour.
 * The resume, pause and destroy callbacks are forwarded to FallbackManager. onStart queues
 * onDelayedAdLoad two seconds later and onStop removes it, so it fires only when the screen stays
 * started that long. Up starts the first loadable class from getParentClassNamesArray.
 */
package com.mivorio.dev27966.app197686;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: it lays out the content through the setContentView() hook, sets the
 * toolbar as the action bar, offers Up to a parent screen, hands the toolbar colours to
 * onToolbarSwatchReady, schedules onDelayedAdLoad and tells the ad networks of the lifecycle.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MILLIS = 2000;

    /**
     * Created with the activity on the main thread, so the delayed runnable runs there.
     */
    private final Handler adHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Tells whether a parent screen of an activity can be started. */
    static class ParentChecker {
        /**
         * Reachable means that one of the named parent classes can be loaded; style plays no part.
         */
        boolean isReachable(MivorioActivity activity, String style) {
            return activity.findParentClass() != null;
        }
    }

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /** Colours of the toolbar: its background, and its text (WHITE: take it from the theme). */
    protected abstract void onToolbarSwatchReady(int backgroundColour, int textColour);

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Class names of the screens that Up may lead to, the first that exists wins. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    /** Sets the content view; called by onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    /** Runs a while after the screen starts; screens reload their banner here. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content must be set before findViewById, or the toolbar lookup finds nothing.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without a toolbar view keeps the theme's own action bar, if the theme has
            // one.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        // Up is shown only when an action bar exists and the subclass says the parent is
        // reachable.
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar's own background; its text colour comes from the toolbar theme.
        onToolbarSwatchReady(ScreenHelper.getColorAttribute(this, R.attr.colorPrimary), Color.WHITE);
    }

    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        } else {
            // Without an action bar the title goes to the window instead.
            setTitle(titleRes);
        }
    }

    /** The screen has inflated its menu; the base adds nothing. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = findParentClass();
            // When no parent class loads, Up only finishes this screen. CLEAR_TOP reuses a parent
            // that is already in the back stack by removing the screens above it.
            if (parent != null) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private Class<?> findParentClass() {
        for (String name : getParentClassNamesArray()) {
            try {
                // The first name that loads wins, and later names are tried only when earlier ones
                // throw ClassNotFoundException; an empty array gives null.
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // Try the next one.
            }
        }
        return null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start queues one load, and onStop removes it, so a stop within two seconds cancels
        // the load.
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FallbackManager.onResumeAll(this);
    }

    @Override
    protected void onPause() {
        // FallbackManager is told of the pause before super.onPause, the reverse of onResume,
        // where it is told after super.onResume.
        FallbackManager.onPauseAll(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        FallbackManager.onDestroyAll(this);
        super.onDestroy();
    }
}
