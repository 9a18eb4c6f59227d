// Stand-in for the support library's CursorLoader: queries a content address
// off the main thread, delivers the cursor on the main thread and queries again when the data at
// the address changes.
package android.support.v4.content;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CursorLoader extends Loader<Cursor> {
    private static final Executor QUERIES = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "CursorLoader");
        thread.setDaemon(true);
        return thread;
    });

    private final Uri uri;
    private final String[] projection;
    private final String selection;
    private final String[] selectionArgs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ContentObserver observer = new ContentObserver(mainHandler) {
        @Override
        public void onChange(boolean selfChange) {
            forceLoad();
        }
    };
    private Cursor cursor;
    private int generation;
    private boolean started;

    public CursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs) {
        super(context);
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
    }

    @Override
    protected void onStartLoading() {
        started = true;
        context.getContentResolver().registerContentObserver(uri, true, observer);
        // Queries again on every start; the support library instead redelivers a held cursor and
        // queries only when none is held or content changed.
        forceLoad();
    }

    /** Queries in the background; only the newest query's cursor is delivered. */
    private void forceLoad() {
        final int load = ++generation;
        QUERIES.execute(() -> {
            // Queries with no sort order; the support library's CursorLoader takes one as a sixth
            // constructor argument.
            final Cursor result = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (result != null) {
                result.getCount();
            }
            mainHandler.post(() -> {
                if (!started || load != generation) {
                    if (result != null) result.close();
                    return;
                }
                Cursor old = cursor;
                cursor = result;
                deliverResult(result);
                if (old != null && old != result) old.close();
            });
        });
    }

    @Override
    protected void onReset() {
        started = false;
        context.getContentResolver().unregisterContentObserver(observer);
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }
}
