/*
 * Keeps the feed store in a SQLite database of two tables and serves it through the
 * content-provider calls. Each call first maps its address to a table through MATCHER. An address
 * ending in a numeric id narrows the caller's selection to that row through where() and args().
 * insert and bulkInsert go through upsert, which looks for a matching row before writing, while
 * update and delete go straight to the database. Each writing call announces the change at the
 * address it was given.
 */
package com.mivorio.dev137436.app280188;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The feed store: channels and their items in a database. Inserting a channel whose address is
 * stored already returns the stored one; inserting an item that its channel has already (same
 * link, or same title when it has no link) updates it. Each change is announced at the table's
 * address, so loaders query again.
 */
public class FeedProvider extends ContentProvider {
    /**
     * These are the match codes for MATCHER: the plural ones name a whole table, the singular ones
     * one row by its numeric id.
     */
    private static final int CHANNELS = 1;
    private static final int CHANNEL = 2;
    private static final int ITEMS = 3;
    private static final int ITEM = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(FeedContract.AUTHORITY, FeedContract.Channels.TABLE, CHANNELS);
        // "#" matches only a segment of digits, so channels/7 is CHANNEL while channels/abc
        // matches nothing and table() rejects it.
        MATCHER.addURI(FeedContract.AUTHORITY, FeedContract.Channels.TABLE + "/#", CHANNEL);
        MATCHER.addURI(FeedContract.AUTHORITY, FeedContract.Items.TABLE, ITEMS);
        MATCHER.addURI(FeedContract.AUTHORITY, FeedContract.Items.TABLE + "/#", ITEM);
    }

    private SQLiteOpenHelper database;

    static final class Database extends SQLiteOpenHelper {
        Database(Context context) {
            super(context, "feeds.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Every text column except _data is NOT NULL DEFAULT '', so a value left out of an
            // insert is stored as the empty string; this is why upsert matches a missing link or
            // title against ''.
            db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL DEFAULT '',"
                    + " link TEXT NOT NULL DEFAULT '', last_update TEXT NOT NULL DEFAULT '')");
            db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER NOT NULL,"
                    + " title TEXT NOT NULL DEFAULT '', link TEXT NOT NULL DEFAULT '', summary TEXT NOT NULL DEFAULT '',"
                    + " description TEXT NOT NULL DEFAULT '', content TEXT NOT NULL DEFAULT '',"
                    + " pubdate TEXT NOT NULL DEFAULT '', media_link TEXT NOT NULL DEFAULT '', thumb TEXT NOT NULL DEFAULT '',"
                    + " _data TEXT, last_update TEXT NOT NULL DEFAULT '')");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // The database file is opened at the first getReadableDatabase or getWritableDatabase
        // call.
        database = new Database(getContext());
        return true;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CHANNELS:
            case CHANNEL:
                return FeedContract.Channels.TABLE;
            case ITEMS:
            case ITEM:
                return FeedContract.Items.TABLE;
            default:
                throw new IllegalArgumentException("Unknown address " + uri);
        }
    }

    private static boolean namesRow(Uri uri) {
        int match = MATCHER.match(uri);
        return match == CHANNEL || match == ITEM;
    }

    /** Narrows the selection to the row when the address names one. */
    private static String where(Uri uri, String selection) {
        if (!namesRow(uri)) {
            return selection;
        }
        // The parentheses keep an OR in the caller's selection from escaping the id test: items/7
        // with "a = ? OR b = ?" gives "_id = ? AND (a = ? OR b = ?)".
        return selection == null ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    /** The selection's arguments, after the row's id when the address names one. */
    private static String[] args(Uri uri, String[] selectionArgs) {
        if (!namesRow(uri)) {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        // The id goes first because where() puts its placeholder first; in that example, {"x",
        // "y"} becomes {"7", "x", "y"}.
        args[0] = uri.getLastPathSegment();
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        // Items come newest first; items of one date keep the order they were stored in.
        if (sortOrder == null && table.equals(FeedContract.Items.TABLE)) {
            // pubdate is a text column, so this sorts by string comparison of the stored dates.
            sortOrder = "pubdate DESC, _id ASC";
        }
        Cursor cursor = database.getReadableDatabase().query(table, projection, where(uri, selection),
                args(uri, selectionArgs), null, null, sortOrder);
        // This lets the cursor's owner hear notifyChange calls at this address, so a loader
        // reloads after a write.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = upsert(uri, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return row;
    }

    /** Stores the rows in one transaction and announces the change once. */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = database.getWritableDatabase();
        // upsert asks for the writable database again and gets this same connection, so each row's
        // lookup and write join this transaction.
        db.beginTransaction();
        try {
            for (ContentValues row : values) {
                upsert(uri, row);
            }
            db.setTransactionSuccessful();
        } finally {
            // Without setTransactionSuccessful, as when a row throws, this rolls back every row of
            // the batch, and the exception skips the notification below.
            db.endTransaction();
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // The count is of the rows given, including rows that matched a stored one.
        return values.length;
    }

    private Uri upsert(Uri uri, ContentValues values) {
        SQLiteDatabase db = database.getWritableDatabase();
        String table = table(uri);
        String where;
        String[] args;
        if (table.equals(FeedContract.Channels.TABLE)) {
            where = "link = ?";
            // A channel is found by its address alone.
            args = new String[] { values.getAsString("link") };
        } else {
            // A missing text is stored as the empty default, so it is matched as such.
            String link = values.containsKey("link") ? values.getAsString("link") : "";
            String title = values.containsKey("title") ? values.getAsString("title") : "";
            where = link.equals("") ? "channel_id = ? AND link = '' AND title = ?" : "channel_id = ? AND link = ?";
            args = new String[] { values.getAsString("channel_id"), link.equals("") ? title : link };
        }
        long id = -1;
        try (Cursor existing = db.query(table, new String[] { "_id" }, where, args, null, null, null)) {
            if (existing.moveToFirst()) {
                id = existing.getLong(0);
            }
        }
        if (id == -1) {
            // insertOrThrow throws SQLException instead of returning -1, for example for an item
            // without channel_id.
            id = db.insertOrThrow(table, null, values);
        } else if (table.equals(FeedContract.Items.TABLE)) {
            db.update(table, values, "_id = ?", new String[] { Long.toString(id) });
        }
        // The row's address is the given address with the id added, so .../items with id 12 gives
        // .../items/12.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = database.getWritableDatabase().update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = database.getWritableDatabase().delete(table(uri), where(uri, selection), args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // For an items address this is "vnd.android.cursor.dir/vnd." followed by the authority, a
        // dot and "items".
        return "vnd.android.cursor.dir/vnd." + FeedContract.AUTHORITY + "." + table(uri);
    }
}
