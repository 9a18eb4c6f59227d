package com.mivorio.dev137436.app280188;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the content through the setContentView() hook, then sets
 * up the action bar's title, up navigation and colours.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether the dashboard of the given style lists the activity, so that up navigation
     * leads back to it.
     */
    public static class ParentChecker {
        /**
         * Only a MivorioActivity can be reachable; any other activity has no names and gets false.
         * Names are compared with the simple class name, without the package.
         */
        public boolean isReachable(Activity activity, String dashboardStyle) {
            String[] classNames = activity instanceof MivorioActivity
                    ? ((MivorioActivity) activity).getParentClassNamesArray() : new String[0];
            for (String className : classNames) {
                if (activity.getClass().getSimpleName().equals(className)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A list screen hands its theme to the detail screen it opens.
        int themeId = getIntent().getIntExtra("ThemeResourceId", 0);
        // 0 means no theme was handed over. setTheme has to come before super.onCreate and the
        // layout, or the views inflate with the previous theme.
        if (themeId != 0) {
            setTheme(themeId);
        }
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled() && getActionBar() != null) {
            // Up shows on detail screens and on screens their dashboard lists; other screens keep
            // the bar without it.
            getActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        } else if (getActionBar() != null) {
            getActionBar().hide();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Colours go out in onPostCreate, after the subclass's onCreate, so its views exist when
        // onToolbarSwatchReady runs. With the defaults here the condition always holds.
        if (!isAutomaticBackgroundColorEnabled(this) || usingToolbarColorsFromTheme()) {
            onToolbarColorsFromTheme();
        }
    }

    /** Lays out the screen; called in onCreate before the subclass looks up its views. */
    protected void setContentView() {
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return getTitle().toString();
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** True when the screen colours the status bar itself from its toolbar colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    protected void setToolbarTitle(String title) {
        setTitle(title);
    }

    /** Colours taken from images are not offered by this build: the theme's colours are used. */
    protected boolean isAutomaticBackgroundColorEnabled(Context context) {
        return false;
    }

    protected boolean usingToolbarColorsFromTheme() {
        return true;
    }

    /** Hands the theme's toolbar background and title colours to onToolbarSwatchReady. */
    protected void onToolbarColorsFromTheme() {
        TypedArray colors = obtainStyledAttributes(new int[] {
                android.R.attr.colorPrimary, android.R.attr.textColorPrimaryInverse });
        int background = colors.getColor(0, -1);
        int foreground = colors.getColor(1, -1);
        // Both colours are read before recycling; the array must not be used afterwards.
        colors.recycle();
        if (getHandleCustomWindowColor() && background != -1) {
            getWindow().setStatusBarColor(background);
        }
        onToolbarSwatchReady(background, foreground);
    }

    /** Receives the toolbar's background and title colours; -1 where a colour is unknown. */
    protected void onToolbarSwatchReady(int background, int foreground) {
    }

    /** The helper that binds the screen's list rows; null where the screen has none. */
    public ItemBindingHelper getItemBindingUtils() {
        return null;
    }

    /** Finishes the options menu; the preferences item stays only where the screen has them. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences) {
        if (!showPreferences) {
            menu.removeItem(R.id.preferences);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes this screen and returns to the one below it in the back stack, rather than
            // starting the parent again.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
