// Stand-in for the support library's LoaderManager: runs an activity's loaders and hands their
// results to the callbacks on the main thread.
package android.support.v4.app;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.util.SparseArray;

public class LoaderManager {
    public interface LoaderCallbacks<D> {
        Loader<D> onCreateLoader(int id, Bundle args);

        void onLoadFinished(Loader<D> loader, D data);

        void onLoaderReset(Loader<D> loader);
    }

    private final SparseArray<Loader<?>> loaders = new SparseArray<>();
    private final SparseArray<LoaderCallbacks<?>> callbacks = new SparseArray<>();

    /** Starts the loader with the id unless it runs already; its results go to the callbacks. */
    @SuppressWarnings("unchecked")
    public <D> Loader<D> initLoader(int id, Bundle args, final LoaderCallbacks<D> callbacks) {
        Loader<D> loader = (Loader<D>) loaders.get(id);
        // A running loader keeps its first callbacks and gets no redelivery, unlike the support
        // class.
        if (loader == null) {
            loader = callbacks.onCreateLoader(id, args);
            loaders.put(id, loader);
            this.callbacks.put(id, callbacks);
            loader.registerListener(id, callbacks::onLoadFinished);
            loader.startLoading();
        }
        return loader;
    }

    /** Stops every loader, telling its callbacks that its data is gone. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void destroy() {
        for (int i = 0; i < loaders.size(); i++) {
            Loader loader = loaders.valueAt(i);
            boolean hadData = loader.hasData();
            loader.reset();
            if (hadData) {
                ((LoaderCallbacks) callbacks.get(loaders.keyAt(i))).onLoaderReset(loader);
            }
        }
        loaders.clear();
        callbacks.clear();
    }
}
