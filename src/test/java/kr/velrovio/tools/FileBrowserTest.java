/*
 * Drives MainActivity's file browser end to end under Robolectric: videos placed with putVideo are
 * expected to appear as folder rows, fill TB_FILE_INFO, and be listed, searched by tag, sorted and
 * picked. Each test starts a new activity, waits with Pump.until for background work to reach the
 * list, and reads the database through BKBillingActivity.getDB(). StreamLinkTest also uses the
 * static helpers start, row and count.
 */
package kr.velrovio.tools;

import static kr.velrovio.iclooplayer.MainActivityTest.hasText;
import static kr.velrovio.iclooplayer.MainActivityTest.listShows;
import static kr.velrovio.iclooplayer.MainActivityTest.putVideo;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.host.Pump;
import kr.velrovio.iclooplayer.BKFilereloadFragment;
import kr.velrovio.iclooplayer.MainActivity;
import kr.velrovio.iclooplayer.R;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {
    @Before
    public void freshStatics() {
        BKBillingActivity.mDB_main = null; // the app opens this test's database
        // The static event list outlives any one activity, so it is emptied before every test.
        MainActivity.mDataEventitem.clear();
    }

    public static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Searches only the child views the RecyclerView has laid out, not every adapter item, and
     * gives null when none of them shows the text.
     */
    public static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (hasText(list.getChildAt(i), text)) return list.getChildAt(i);
        return null;
    }

    /**
     * Returns the first column of the first row, which suits the count(*) queries used here
     * because they always yield one row.
     */
    public static int count(String sql, String... args) {
        try (Cursor c = BKBillingActivity.getDB().rawQuery(sql, args)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Collects file names without folders in the adapter's current order, so that sort orders can
     * be compared.
     */
    static List<String> names(BKFileFinderAdaptor ad) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < ad.getItemCount(); i++) out.add(BKTools.getOnlyFilename(ad.getItem(i).strFilename));
        return out;
    }

    static boolean reloadShown(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof BKFilereloadFragment;
    }

    @Test
    public void reloadPutsMediaStoreFoldersInTheDatabaseAndDropsRowsOfMissingFiles() throws Exception {
        // Two folders with one video each are expected to give two folder rows and two
        // TB_FILE_INFO rows.
        putVideo("DCIM/Alpha", "a1.mp4");
        File gone = putVideo("DCIM/Beta", "b1.mp4");
        MainActivity a = start();
        RecyclerView list = a.findViewById(R.id.listview);
        assertTrue(Pump.until(() -> listShows(list, "Alpha") && listShows(list, "Beta"), 5000));
        assertEquals(2, count("select count(*) from TB_FILE_INFO"));

        // Removing the file on disk and refreshing must drop both its folder row and its database
        // row.
        assertTrue(gone.delete());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        assertTrue(Pump.until(() -> !listShows(list, "Beta"), 5000));
        assertTrue(listShows(list, "Alpha"));
        assertEquals(0, count("select count(*) from TB_FILE_INFO where filename=?", gone.getPath()));
    }

    @Test
    public void reloadOverlayShowsWhileTheListReloads() throws Exception {
        MainActivity a = start();
        RecyclerView list = a.findViewById(R.id.listview);
        Pump.until(() -> !reloadShown(a), 3000);
        putVideo("DCIM/Late", "late.mp4");
        BKFileFinderAdaptor ad = (BKFileFinderAdaptor) list.getAdapter();
        synchronized (ad.mDataSet) { // the reload thread waits here before it re-lists
            a.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
            assertTrue(Pump.until(() -> reloadShown(a), 5000));
            a.onBackPressed(); // not while reloading
            assertTrue(reloadShown(a));
        }
        assertTrue(Pump.until(() -> !reloadShown(a) && listShows(list, "Late"), 5000));
        // After the reload ends, the overlay must not stay on the back stack.
        assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());

        putVideo("DCIM/Late", "later.mp4");
        synchronized (ad.mDataSet) { // also when the list was re-listed while it was held
            // A folder is opened first, so the refresh runs while files, not folders, are listed.
            row(list, "Late").performClick();
            a.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
            assertTrue(Pump.until(() -> reloadShown(a), 5000));
            // The condition never holds, so this only pumps the looper for 500 ms to show that the
            // overlay stays while the lock is held.
            Pump.until(() -> false, 500);
            assertTrue(reloadShown(a));
        }
        // Once the lock is released, the open folder's list includes the file added in the
        // meantime.
        assertTrue(Pump.until(() -> !reloadShown(a) && listShows(list, "later.mp4"), 5000));
    }

    @Test
    public void folderRowListsItsFilesAndTheQueueFillsTheirMetadataAndThumbnail() throws Exception {
        File clip = putVideo("DCIM/Range", "drive.mp4");
        // The shadow retriever answers for this path: 65000 ms shows as 00:01:05, and the width
        // and height combine into 640x480.
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
        MainActivity a = start();
        RecyclerView list = a.findViewById(R.id.listview);
        assertTrue(Pump.until(() -> row(list, "Range") != null, 5000));
        row(list, "Range").performClick();
        assertTrue(Pump.until(() -> listShows(list, "drive.mp4") && listShows(list, "00:01:05"), 5000));
        assertTrue(listShows(list, "640x480"));
        // The placed file's 64-byte size shows as 64 B and is stored as size=64.
        assertTrue(listShows(list, "64 B"));
        // While a folder is open, the action bar subtitle is that folder's path.
        assertEquals(clip.getParent(), a.getSupportActionBar().getSubtitle());
        // Every field the queue fills, the thumbnail included, must be written back to the file's
        // row.
        assertEquals(1, count("select count(*) from TB_FILE_INFO where duration=65000 and size=64 and width=640 and thumb not null"));
    }

    @Test
    public void tagTabListsTagsAndSearchFindsFilesWithEveryWord() throws Exception {
        putVideo("DCIM/Tags", "x.mp4");
        putVideo("DCIM/Tags", "y.mp4");
        File untagged = putVideo("DCIM/Tags", "z.mp4");
        MainActivity a = start();
        RecyclerView list = a.findViewById(R.id.listview);
        assertTrue(Pump.until(() -> listShows(list, "Tags"), 5000));
        // Tags are kept as one string with a '#' before each tag and '#' filling the rest: x
        // carries drive and iron, y only drive.
        BKBillingActivity.getDB().execSQL("update TB_FILE_INFO set tags=? where filename like ?", new Object[]{"#drive#iron##", "%x.mp4"});
        BKBillingActivity.getDB().execSQL("update TB_FILE_INFO set tags=? where filename like ?", new Object[]{"#drive###", "%y.mp4"});
        BKBillingActivity.getDB().execSQL("update TB_FILE_INFO set tags='####' where filename like ?", new Object[]{"%z.mp4"}); // as the property page saves no tags
        for (String t : new String[]{"drive", "iron", "putt"})
            BKBillingActivity.getDB().execSQL("insert into TB_HASHTAG_LIST (tagname) values (?)", new Object[]{t});

        ((BottomNavigationView) a.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_tag);
        // Files with no tag are grouped under '#' followed by the tag_emptyname string.
        String untaggedName = "#" + a.getString(R.string.tag_emptyname);
        assertTrue(Pump.until(() -> listShows(list, "#drive") && listShows(list, "#iron") && listShows(list, untaggedName), 5000));
        assertFalse(listShows(list, "#putt")); // a tag no file has is not listed

        ((EditText) a.findViewById(R.id.txtSearch)).setText("drive iron");
        a.findViewById(R.id.btnSearch).performClick();
        assertTrue(Pump.until(() -> listShows(list, "x.mp4"), 5000));
        assertFalse(listShows(list, "y.mp4"));

        ((BottomNavigationView) a.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_home);
        ((BottomNavigationView) a.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_tag);
        // Leaving the tag tab and selecting it again shows the tag list in place of the search
        // result.
        assertTrue(Pump.until(() -> row(list, untaggedName) != null, 5000));
        row(list, untaggedName).performClick();
        assertTrue(Pump.until(() -> listShows(list, untagged.getName()), 5000));
    }

    @Test
    public void sortColumnOrderAndListStyleFollowTheSettings() throws Exception {
        long now = System.currentTimeMillis();
        // By modification time b is oldest at 3000 s ago, then c at 2000 s and a at 1000 s, so
        // date order differs from name order either way.
        putVideo("DCIM/Sort", "a.mp4").setLastModified(now - 1000_000);
        putVideo("DCIM/Sort", "b.mp4").setLastModified(now - 3000_000);
        putVideo("DCIM/Sort", "c.mp4").setLastModified(now - 2000_000);
        MainActivity a = start();
        RecyclerView list = a.findViewById(R.id.listview);
        // The default settings give a grid with names in descending order.
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        assertTrue(Pump.until(() -> row(list, "Sort") != null, 5000));
        row(list, "Sort").performClick();
        BKFileFinderAdaptor grid = (BKFileFinderAdaptor) list.getAdapter();
        assertTrue(Pump.until(() -> grid.getItemCount() == 3, 5000));
        assertEquals(List.of("c.mp4", "b.mp4", "a.mp4"), names(grid)); // name, descending

        // Sort column 1 with ascending order and view option 0 select date ascending in a plain
        // list; message 200 is expected to make the activity build a new adapter.
        MainActivity.setPref("view_sortcolumn", 1);
        MainActivity.setPref("view_sortasc", 1);
        MainActivity.setPref("view_option", 0);
        a.mHandler.sendEmptyMessage(200); // what the settings page sends
        // A one-slot array lets the lambda pass out the adapter it saw, because captured locals
        // must be effectively final.
        RecyclerView.Adapter<?>[] fresh = new RecyclerView.Adapter<?>[1];
        assertTrue(Pump.until(() -> (fresh[0] = list.getAdapter()) != grid && row(list, "Sort") != null, 5000));
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        row(list, "Sort").performClick();
        BKFileFinderAdaptor lines = (BKFileFinderAdaptor) fresh[0];
        // isFolderMode false means the new adapter has moved from folders to the files of Sort.
        assertTrue(Pump.until(() -> !lines.isFolderMode() && lines.getItemCount() == 3, 5000));
        assertEquals(List.of("b.mp4", "c.mp4", "a.mp4"), names(lines)); // date, ascending
    }

    @Test
    public void popupPickerListsFoldersThenFilesWithoutPropertyButtons() throws Exception {
        File clip = putVideo("DCIM/Pick", "pick.mp4");
        MainActivity a = start();
        String[] picked = new String[1];
        a.popupFilelist(a, (sender, position, item) -> { picked[0] = item.strFilename; return true; });
        // The picker shows in a dialog with its own RecyclerView, which is reached through
        // ShadowDialog.
        Dialog dlg = ShadowDialog.getLatestDialog();
        RecyclerView list = dlg.findViewById(R.id.listviewpopup);
        assertTrue(Pump.until(() -> row(list, "Pick") != null, 5000));
        row(list, "Pick").performClick();
        assertTrue(Pump.until(() -> row(list, "pick.mp4") != null, 5000));
        // Rows in the picker hide the property button.
        assertEquals(View.GONE, row(list, "pick.mp4").findViewById(R.id.btnFileprop).getVisibility());
        row(list, "pick.mp4").performClick();
        assertEquals(clip.getPath(), picked[0]);
    }
}
