/*
 * Opens the local SQLite file "igd.db" and wraps the raw SQL for the single `main` table of saved
 * posts, which is used for listing, the newest row, and deletion by id.
 */
package mediadownloader.app;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        super(context, "igd.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * onCreate is empty, so MainActivity must call this after opening the database; IF NOT EXISTS
     * makes repeat calls harmless.
     */
    public void createTable(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS `main` (id INTEGER PRIMARY KEY, name TEXT, username TEXT, description TEXT, link TEXT, media_link TEXT, local_loc TEXT)");
    }

    public Cursor queryRecent(SQLiteDatabase database) {
        // Newest rows first by id, at most 25.
        return database.rawQuery("SELECT * FROM `main` ORDER BY `id` DESC LIMIT 25", null);
    }

    public Cursor queryLatest(SQLiteDatabase database, int limit) {
        return database.rawQuery("SELECT * FROM `main` ORDER BY `id` DESC LIMIT 1", null);
    }

    public void deleteById(int id, SQLiteDatabase database) {
        database.execSQL("DELETE FROM `main` WHERE id=" + id);
    }
}
