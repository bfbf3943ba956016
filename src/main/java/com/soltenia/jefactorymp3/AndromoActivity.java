package com.soltenia.jefactorymp3;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content, the toolbar title and up arrow, and hands the
 * toolbar colours to the screen once they are known.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells which of the app's themes is in use.
     */
    public static class ThemeHelper {

        /**
         * True when the application theme's name contains the given name, ignoring case.
         */
        public boolean isTheme(Context context, String name) {
            int theme = context.getApplicationInfo().theme;
            if (theme == 0)
                return false;
            return context.getResources().getResourceEntryName(theme).toLowerCase()
                    .contains(name.toLowerCase());
        }
    }

    private final Handler adHandler = new Handler();

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Class names, relative to the package, of the screens this one may go up to.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Called once the toolbar's colour and accent are known; -1 where a colour is unknown.
     */
    protected void onToolbarSwatchReady(int swatch, int accent) {
    }

    /**
     * Called after the screen is shown, to load ads that need not hold up its start.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (!isToolbarEnabled())
                bar.hide();
            bar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary),
                ThemeUtils.getColor(this, R.attr.colorAccent));
        adHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing())
                    onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Ends the options menu that the screen inflated; the base adds no items of its own, so the
     * flag asking for them changes nothing here.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The up arrow opens the first parent screen other than this one, or closes this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String prefix = getPackageName() + ".";
            for (String name : getParentClassNamesArray()) {
                if (!getClass().getName().equals(prefix + name)) {
                    Intent up = new Intent().setClassName(this, prefix + name);
                    up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(up);
                    break;
                }
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
