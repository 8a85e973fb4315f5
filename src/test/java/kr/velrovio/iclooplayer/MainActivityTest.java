/*
 * A Robolectric test and the static helpers that the other main-screen tests import. putVideo
 * writes a small file under external storage, and listShows and hasText search the text of a
 * RecyclerView's attached rows. The test writes a clip before the activity starts, so the home
 * tab's folder list has something to show, and then waits until the folder's name appears.
 */
package kr.velrovio.iclooplayer;

import static org.junit.Assert.*;

import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import kr.velrovio.host.Pump;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Any missing folders are created first; the file holds 64 zero bytes, so only its folder and
     * name matter to the lists.
     */
    public static File putVideo(String folder, String name) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(new byte[64]); }
        return f;
    }

    /**
     * Only child views currently attached to the RecyclerView are searched, so rows not laid out
     * are not found.
     */
    public static boolean listShows(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (hasText(list.getChildAt(i), text)) return true;
        return false;
    }

    /**
     * Searches depth first: a TextView matches when its text contains the given text, and a
     * ViewGroup matches when any descendant does, so "Swing" matches a row reading "SwingClips".
     */
    public static boolean hasText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                if (hasText(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void startShowsHomeTabWithTheFolderOfAVideoOnStorage() throws Exception {
        putVideo("DCIM/SwingClips", "drive.mp4");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.listview);
        assertEquals(R.id.navigation_home, ((BottomNavigationView) a.findViewById(R.id.navigation)).getSelectedItemId());
        // The list need not be filled when setup returns, so the check is retried through
        // Pump.until, bounded by 5000, rather than asserted once.
        assertTrue(Pump.until(() -> listShows(list, "SwingClips"), 5000));
    }
}
