package com.mivorio.dev137436.app280188;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Base of the dashboards: opens the app's entries listed in activity_000_classes.
 */
public abstract class DashboardActivity extends MivorioActivity {

    @Override
    public String[] getParentClassNamesArray() {
        // The entries come from this array; openEntry indexes it by position.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    /** Starts the entry's Activity, or has a link entry run its intent. */
    protected void openEntry(int position) {
        // Names are relative to the package. For example, the entry "FeedActivity" with package
        // "p" becomes "p.FeedActivity".
        String className = getPackageName() + "." + getParentClassNamesArray()[position];
        try {
            Class<?> entryClass = Class.forName(className);
            if (Activity.class.isAssignableFrom(entryClass)) {
                startActivity(new Intent(this, entryClass));
            } else {
                // A class that is not an Activity needs a public no-argument constructor and a
                // public runIntent(Context).
                entryClass.getMethod("runIntent", Context.class)
                        .invoke(entryClass.getDeclaredConstructor().newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            // A bad entry fails loudly instead of doing nothing on the tap.
            throw new IllegalStateException("Cannot open " + className, e);
        }
    }
}
