// Stand-in for the support library's Loader (obfuscated name): loads data for a LoaderManager and
// delivers it on the main thread; n is the loader's id.
package android.support.v4.content;

import android.content.Context;

public abstract class e<D> {
    public interface OnLoadCompleteListener<D> {
        void onLoadComplete(e<D> loader, D data);
    }

    public int n;
    protected final Context context;
    private OnLoadCompleteListener<D> listener;
    private boolean hasData;

    public e(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Starts loading; each result goes to the listener until the loader is reset. */
    public void startLoading(OnLoadCompleteListener<D> listener) {
        this.listener = listener;
        onStartLoading();
    }

    protected abstract void onStartLoading();

    protected void deliverResult(D data) {
        if (listener != null) {
            hasData = true;
            listener.onLoadComplete(this, data);
        }
    }

    public boolean hasData() {
        return hasData;
    }

    /** Stops loading and lets go of the data. */
    public void reset() {
        listener = null;
        hasData = false;
        onReset();
    }

    protected abstract void onReset();
}
