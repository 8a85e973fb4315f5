package kr.velrovio.tools;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Lists file paths of videos in the external MediaStore.
 */
public class BKMedia {

    // Finds all videos in the queried locations.
    static public ArrayList<String> getContentResolverMedia( Context ctx ) {

        // Returns null for a null context and when the query setup throws, otherwise a list,
        // possibly empty.
        if( ctx == null )
            return null;

        try {
            // The set drops duplicate paths; list order follows the HashSet, not the query.
            HashSet<String> videoSet = new HashSet();
            String[] projection = {MediaStore.Video.VideoColumns.DATA, MediaStore.Video.Media.DISPLAY_NAME };

            Cursor cursor = ctx.getContentResolver().query( MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null );

            try {
                // An empty or null cursor throws inside the do loop, the exception is printed, the
                // cursor is closed, and whatever was collected is returned.
                cursor.moveToFirst();
                do {
                    videoSet.add( cursor.getString( cursor.getColumnIndexOrThrow( MediaStore.Video.VideoColumns.DATA ) ) );

                } while ( cursor.moveToNext() );
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
                if (cursor != null) cursor.close();
            }

            return new ArrayList<>( videoSet );
        } catch( Exception e ) { }
        return null;
    }
}
