// Stand-in for the support library's Loader: loads data for a LoaderManager and delivers it on the
// main thread.
package android.support.v4.content;

import android.content.Context;

public abstract class Loader<D> {
    public interface OnLoadCompleteListener<D> {
        void onLoadComplete(Loader<D> loader, D data);
    }

    private int id;
    protected final Context context;
    private OnLoadCompleteListener<D> listener;
    private boolean hasData;

    public Loader(Context context) {
        this.context = context.getApplicationContext();
    }

    public int getId() {
        return id;
    }

    /** Gives the loader its id and the listener that each result goes to until it is reset. */
    public void registerListener(int id, OnLoadCompleteListener<D> listener) {
        // A second registration replaces the first; the support class throws instead.
        this.id = id;
        this.listener = listener;
    }

    public void startLoading() {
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
