// Base of the stand-ins for the phone's content providers, which Robolectric does not have: each
// table lives in an in-memory SQLite database; a content URI names its table and a number in its
// path picks rows by their key column.
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

public abstract class SqliteProvider extends ContentProvider {
    public SQLiteDatabase mDatabase;

    /** The CREATE TABLE statements of this provider's tables. */
    protected abstract String[] schema();

    /** The table that aUri names: by default its first path segment. */
    protected String table(Uri aUri) {
        return aUri.getPathSegments().get(0);
    }

    /** The column that a number in aUri's path is matched against. */
    protected String keyColumn(Uri aUri) {
        return "_id";
    }

    private String key(Uri aUri) {
        for (String segment : aUri.getPathSegments()) {
            if (TextUtils.isDigitsOnly(segment)) {
                return segment;
            }
        }
        return null;
    }

    private String selection(Uri aUri, String aSelection) {
        return key(aUri) == null ? aSelection : DatabaseUtils.concatenateWhere(aSelection, keyColumn(aUri) + "=?");
    }

    private String[] arguments(Uri aUri, String[] aArguments) {
        return key(aUri) == null ? aArguments : DatabaseUtils.appendSelectionArgs(aArguments, new String[] {key(aUri)});
    }

    @Override
    public boolean onCreate() {
        mDatabase = SQLiteDatabase.create(null);
        for (String statement : schema()) {
            mDatabase.execSQL(statement);
        }
        return true;
    }

    @Override
    public Cursor query(Uri aUri, String[] aProjection, String aSelection, String[] aArguments, String aSortOrder) {
        // A cursor that crosses into the app from the provider's process finds columns in any case.
        return new CursorWrapper(mDatabase.query(table(aUri), aProjection, selection(aUri, aSelection),
                arguments(aUri, aArguments), null, null, aSortOrder)) {
            @Override
            public int getColumnIndex(String aColumnName) {
                String[] names = getColumnNames();
                for (int i = 0; i < names.length; i++) {
                    if (names[i].equalsIgnoreCase(aColumnName)) {
                        return i;
                    }
                }
                return -1;
            }

            @Override
            public int getColumnIndexOrThrow(String aColumnName) {
                int index = getColumnIndex(aColumnName);
                if (index < 0) {
                    throw new IllegalArgumentException("column '" + aColumnName + "' does not exist");
                }
                return index;
            }
        };
    }

    @Override
    public Uri insert(Uri aUri, ContentValues aValues) {
        return ContentUris.withAppendedId(aUri, mDatabase.insert(table(aUri), null, aValues));
    }

    @Override
    public int update(Uri aUri, ContentValues aValues, String aSelection, String[] aArguments) {
        return mDatabase.update(table(aUri), aValues, selection(aUri, aSelection), arguments(aUri, aArguments));
    }

    @Override
    public int delete(Uri aUri, String aSelection, String[] aArguments) {
        return mDatabase.delete(table(aUri), selection(aUri, aSelection), arguments(aUri, aArguments));
    }

    @Override
    public String getType(Uri aUri) {
        // Every URI gives a null MIME type here, whereas the phone's own providers answer getType
        // with the type of the rows or directory that a URI they serve names.
        return null;
    }
}
