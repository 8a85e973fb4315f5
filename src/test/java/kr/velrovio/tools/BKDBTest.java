/*
 * Checks the app's SQLite schema under Robolectric: a database opened through BKDB takes a
 * bookmark row that reads back unchanged, and sqlite_master lists each of four other tables once.
 */
package kr.velrovio.tools;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BKDBTest {
    @Test
    public void createsTablesAndReadsBackABookmark() {
        SQLiteDatabase db = new BKDB(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("file_key", 7);
        v.put("position", 1500);
        v.put("description", "top of swing");
        // insert returns the new row id, or -1 when the row is refused, so any positive value
        // means the row was stored.
        assertTrue(db.insert("TB_BOOKMARK", "", v) > 0);
        try (Cursor c = db.rawQuery("select file_key, position, description from TB_BOOKMARK where file_key=7", null)) {
            assertTrue(c.moveToFirst());
            // Column indexes follow the select list, so 1 is position and 2 is description.
            assertEquals(1500, c.getInt(1));
            assertEquals("top of swing", c.getString(2));
        }
        for (String t : new String[]{"TB_FILE_INFO", "TB_HASHTAG_LIST", "TB_GHOSTFILE_INFO", "TB_URLLINK_INFO"}) {
            // sqlite_master has one row per schema object name, so a count of 1 means the table
            // exists.
            try (Cursor c = db.rawQuery("select count(*) from sqlite_master where name=?", new String[]{t})) {
                assertTrue(c.moveToFirst());
                assertEquals(t, 1, c.getInt(0));
            }
        }
    }
}
