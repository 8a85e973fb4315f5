/*
 * Creates and versions the app's SQLite file through SQLiteOpenHelper, with tables TB_FILE_INFO,
 * TB_BOOKMARK, TB_HASHTAG_LIST, TB_GHOSTFILE_INFO and TB_URLLINK_INFO. The constructor opens the
 * writable database, which lets the helper run onCreate or onUpgrade first, and then runs
 * initTable again so tables that are still missing get created. onUpgrade adds columns step by
 * step by checking the stored version, and onDowngrade leaves the decision to the base helper.
 */
package kr.velrovio.tools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class BKDB extends SQLiteOpenHelper {
    static final String TAG = BKDB.class.getSimpleName();
    public static final String DB_FILE_PATH = "bkplayer_db";

    /**
     * Schema version handed to the helper; raising it sends an older stored database through
     * onUpgrade, so each bump needs a matching step there.
     */
    public final static int VERSION = 3;

    public BKDB(Context context) {
        super(context, DB_FILE_PATH, null, VERSION);
        Log.d(TAG, "DB Created.");
        // getWritableDatabase has already run onCreate or onUpgrade by the time initTable runs, so
        // initTable must stay repeatable, which every statement ensures with IF NOT EXISTS.
        this.initTable(getWritableDatabase());
    }

    /**
     * Issues one CREATE TABLE IF NOT EXISTS per table, so calling it on a database that already
     * has them changes nothing; an existing table keeps its old columns, since nothing here alters
     * one.
     */
    public void initTable(SQLiteDatabase db){

        final String TB_CREATE_FILEINFO = "CREATE TABLE  IF NOT EXISTS 'TB_FILE_INFO' (\n"
                + " rec_key integer PRIMARY KEY,\n"
                + " foldername varchar2(128),\n"
                + " filename varchar2(128),\n"
                + " minetype varchar2(10),\n"
                + " size integer,\n"
                + " width integer,\n"
                + " height integer,\n"
                + " duration integer,\n"
                + " bitrate integer,\n"
                + " added_date date,\n"
                + " rotation integer,\n"
                + " thumb blob, \n"
                + " playcount integer,\n"
                + " favorite boolean,\n"
                + " tags varchar2\n"
                + ");";

        db.execSQL(TB_CREATE_FILEINFO);

        final String TB_CREATE_BOOKMARK = "CREATE TABLE  IF NOT EXISTS 'TB_BOOKMARK' (\n"
                + " rec_key integer PRIMARY KEY,\n"
                + " file_key integer,\n"
                + " position integer,\n"
                + " thumb blob, \n"
                + " description varchar2(128)\n"
                + ");";
        db.execSQL(TB_CREATE_BOOKMARK);

        final String TB_CREATE_HASHLIST = "CREATE TABLE  IF NOT EXISTS  'TB_HASHTAG_LIST' (\n"
                + " rec_key integer PRIMARY KEY, \n"
                + " tagname varchar2(128) );";

        db.execSQL(TB_CREATE_HASHLIST);

        // Ghost File Information
        final String TB_CREATE_GHOSTFILE = "CREATE TABLE  IF NOT EXISTS 'TB_GHOSTFILE_INFO' (\n"
                + " rec_key integer PRIMARY KEY,\n"
                + " foldername varchar2(128), filename varchar2(128),  id integer, type integer, price integer, \n"
                + " minetype varchar2(10), size integer, width integer, height integer, duration integer, \n"
                + " added_date date, rotation integer, thumb blob,  tags varchar2 \n"
                + ");";

        db.execSQL(TB_CREATE_GHOSTFILE);

        final String TB_CREATE_URLLINK = "CREATE TABLE  IF NOT EXISTS 'TB_URLLINK_INFO' (\n"
                + " rec_key integer PRIMARY KEY,\n"
                + " url varchar2(2048), title varchar2(128), type integer, minetype varchar2(10), width integer, height integer,\n"
                + " bitrate integer, added_date date, thumb_url varchar2(2048) \n"
                + ");";

        db.execSQL(TB_CREATE_URLLINK);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // An exception from any statement is swallowed and skips the statements after it in this
        // block, and the helper still records the new version once onUpgrade returns.
        try {
            // Inside onUpgrade the helper has not yet stored the new version, so getVersion()
            // still returns oldVersion; from version 1 both this block and the next run, adding
            // tags and the hashtag table, then thumb_url.
            if(db.getVersion()<2){
                final String TB_UPGRADE_FILEINF_V2 = "alter table 'TB_FILE_INFO' ADD tags varchar2";
                db.execSQL(TB_UPGRADE_FILEINF_V2);
                final String TB_CREATE_HASHLIST = "CREATE TABLE  IF NOT EXISTS  'TB_HASHTAG_LIST' (\n"
                        + " rec_key integer PRIMARY KEY, \n"
                        + " tagname varchar2(128) );";
                db.execSQL(TB_CREATE_HASHLIST);
            }

            if(db.getVersion()<3){
                final String TB_UPGRADE_URLLINK_V3 = "alter table 'TB_URLLINK_INFO' ADD thumb_url varchar2(2048)";
                db.execSQL(TB_UPGRADE_URLLINK_V3);
            }


        }catch (Exception ex){ }

        Log.d(TAG, "BKDB onUpgrade DB");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        initTable(db);

        Log.d(TAG, "BKDB onCreate DB");
    }


    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // The base helper rejects a lower stored version by throwing an exception instead of
        // migrating.
        super.onDowngrade(db, oldVersion, newVersion);


        Log.d(TAG, "BKDB onDowngrade DB");


    }
}
