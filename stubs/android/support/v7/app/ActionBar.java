// Stand-in for the support library's ActionBar: wraps the framework action bar.
package android.support.v7.app;

public class ActionBar {
    final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** Shows the bar. */
    public void a() {
        bar.show();
    }

    /** Puts the bar in standard navigation: a title, no tabs or drop-down list. */
    @SuppressWarnings("deprecation")
    public void b() {
        bar.setNavigationMode(android.app.ActionBar.NAVIGATION_MODE_STANDARD);
    }

    /** Shows the home icon or logo beside the title. */
    public void c(boolean enabled) {
        bar.setDisplayShowHomeEnabled(enabled);
    }

    /** Shows the up arrow, which is selected as android.R.id.home. */
    public void a(boolean enabled) {
        bar.setDisplayHomeAsUpEnabled(enabled);
    }

    /** Shows the title. */
    public void b(boolean enabled) {
        bar.setDisplayShowTitleEnabled(enabled);
    }

    /** Sets the title from a string resource. */
    public void a(int titleRes) {
        bar.setTitle(titleRes);
    }
}
