package br.com.telbetix.leitor_manga;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local library: one table of titles, each row {title, path, extra}.
 */
public class LibraryDatabase extends SQLiteOpenHelper {
    private static final String[] COLUMNS = {"title", "path", "extra"};

    public LibraryDatabase(Context context) {
        super(context, "library.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE library (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL, path TEXT, extra TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The row id of the title, or -1 when it is not there.
     */
    public synchronized int findId(String title) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT _id FROM library WHERE title = ?", new String[]{title})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        }
    }

    /**
     * Inserts {title, path, extra} and gives the new row id.
     */
    public synchronized long insert(String[] row) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < COLUMNS.length; i++) {
            values.put(COLUMNS[i], row[i]);
        }
        return getWritableDatabase().insert("library", null, values);
    }
}
