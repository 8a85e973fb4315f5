/*
 * Robolectric tests drive the file property page from the main list and check what it shows and
 * what it writes back. Each test seeds videos with putVideo, starts the main screen, and opens the
 * page through open. It then checks files on disk, list rows, and rows of TB_FILE_INFO and
 * TB_HASHTAG_LIST. Static state on BKBillingActivity and MainActivity is reset before every test,
 * so each starts from an empty database handle and event list. Rename and tags are saved when the
 * page closes on back; delete, share and play act at once from the page's buttons.
 */
package kr.velrovio.iclooplayer;

import static kr.velrovio.iclooplayer.MainActivityTest.listShows;
import static kr.velrovio.iclooplayer.MainActivityTest.putVideo;
import static kr.velrovio.tools.FileBrowserTest.count;
import static kr.velrovio.tools.FileBrowserTest.row;
import static kr.velrovio.tools.FileBrowserTest.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.time.Duration;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.host.Pump;

@RunWith(RobolectricTestRunner.class)
public class FilePropertyTest {
    @Before
    public void freshStatics() {
        // Clearing the static database handle makes the next getDB call open a fresh database, so
        // rows from an earlier test cannot change the counts asserted here.
        BKBillingActivity.mDB_main = null;
        MainActivity.mDataEventitem.clear();
    }

    /**
     * Yields null until the container holds a property page whose view exists, so callers can poll
     * it with Pump.until instead of risking a failed cast.
     */
    static BKFilePropertyFragment page(MainActivity a) {
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        return f instanceof BKFilePropertyFragment && f.getView() != null ? (BKFilePropertyFragment) f : null;
    }

    /**
     * Callers pass only ids of text fields inside the page's view; any other id fails on the cast.
     */
    static String text(BKFilePropertyFragment p, int id) {
        return ((TextView) p.getView().findViewById(id)).getText().toString();
    }

    // the folder's row, then the file row's property button
    static BKFilePropertyFragment open(MainActivity a, File clip) {
        RecyclerView list = a.findViewById(R.id.listview);
        // When the file's row is not listed yet, the list is taken to show its folder first, so
        // the folder row is clicked to step into it before looking again.
        if (row(list, clip.getName()) == null) {
            assertTrue(Pump.until(() -> row(list, clip.getParentFile().getName()) != null, 5000));
            row(list, clip.getParentFile().getName()).performClick();
        }
        assertTrue(Pump.until(() -> row(list, clip.getName()) != null, 5000));
        row(list, clip.getName()).findViewById(R.id.btnFileprop).performClick();
        // A filled path field marks the page as loaded; returning earlier would let callers read
        // empty fields.
        assertTrue(Pump.until(() -> page(a) != null && text(page(a), R.id.txtFilepath).length() > 0, 5000));
        return page(a);
    }

    @Test
    public void rowButtonPageShowsTheFileAndSavesRenameAndTags() throws Exception {
        File clip = putVideo("DCIM/Range", "Drive Day.mp4");
        // A duration of 65000 ms is 65 seconds, which the page must render as minutes and seconds,
        // 01:05.
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        MainActivity a = start();
        RecyclerView list = a.findViewById(R.id.listview);
        assertTrue(Pump.until(() -> count("select count(*) from TB_FILE_INFO") == 1, 5000));
        // Tags are kept as one '#'-separated string with a slot per field: here iron, wedge and an
        // empty third slot, read back below into the three tag fields.
        BKBillingActivity.getDB().execSQL("update TB_FILE_INFO set tags='#iron#wedge##'");

        BKFilePropertyFragment p = open(a, clip);
        assertEquals(clip.getParent(), text(p, R.id.txtFilepath));
        assertEquals("Drive Day", text(p, R.id.txtFilename));
        assertEquals("01:05", text(p, R.id.videoDuration));
        assertEquals("iron", text(p, R.id.txtTag1));
        assertEquals("wedge", text(p, R.id.txtTag2));
        assertEquals("", text(p, R.id.txtTag3));
        assertTrue(Pump.until(() -> ((ImageView) p.getView().findViewById(R.id.videoImage)).getDrawable() != null, 5000));

        ((TextView) p.getView().findViewById(R.id.txtFilename)).setText("Drive \"Day\" 2");
        ((TextView) p.getView().findViewById(R.id.txtTag1)).setText("7\"iron");
        ((TextView) p.getView().findViewById(R.id.txtTag3)).setText("putt");
        a.onBackPressed(); // the page saves as it closes
        // The name field holds the name without its extension, so the saved file keeps .mp4, and
        // the quotes in the name pass through unchanged.
        File renamed = new File(clip.getParent(), "Drive \"Day\" 2.mp4");
        assertTrue(Pump.until(() -> listShows(list, renamed.getName()), 5000));
        assertTrue(renamed.exists());
        assertFalse(clip.exists());
        // The edited slots are joined back in order, quote included, and the row's filename
        // follows the rename.
        assertEquals(1, count("select count(*) from TB_FILE_INFO where filename=? and tags=?", renamed.getPath(), "#7\"iron#wedge#putt#"));
        // Every non-empty tag also gets its own row in the tag list.
        assertEquals(3, count("select count(*) from TB_HASHTAG_LIST where tagname in ('7\"iron','wedge','putt')"));

        BKFilePropertyFragment again = open(a, renamed);
        assertEquals("Drive \"Day\" 2", text(again, R.id.txtFilename));
        assertEquals("7\"iron", text(again, R.id.txtTag1));
        ((TextView) again.getView().findViewById(R.id.txtTag2)).setText("tagname"); // a tag spelt like a column
        a.onBackPressed();
        assertTrue(Pump.until(() -> page(a) == null, 5000));
        // A tag equal to a column name must be stored as a plain value, giving exactly one row.
        assertEquals(1, count("select count(*) from TB_HASHTAG_LIST where tagname='tagname'"));
    }

    @Test
    public void theDbListInTagModeListsTheTagsInItsGrid() throws Exception {
        putVideo("DCIM/Range", "drive.mp4");
        MainActivity a = start();
        assertTrue(Pump.until(() -> count("select count(*) from TB_FILE_INFO") == 1, 5000));
        // The file's tag and the tag list row are written straight into the database so the tag
        // grid has one entry to show.
        BKBillingActivity.getDB().execSQL("update TB_FILE_INFO set tags='#iron###'");
        BKBillingActivity.getDB().execSQL("insert into TB_HASHTAG_LIST (tagname) values ('iron')");
        BKDBList.mDB = null; // the list opens this test's database
        BKDBList tags = new BKDBList(a);
        a.addContentView(tags, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        tags.initListLayout(BKDBList.eMODE_TAG);
        tags.setViewMode(1); // two columns
        // Tags are listed with a leading '#'; the folder's name must not turn up as a tag.
        assertTrue(Pump.until(() -> listShows(tags, "#iron"), 5000));
        assertFalse(listShows(tags, "#Range"));
        row(tags, "#iron").performClick();
        // Clicking a tag lists the files that carry it.
        assertTrue(Pump.until(() -> listShows(tags, "drive.mp4"), 5000));
    }

    @Test
    public void deleteAsksFirstThenRemovesTheFileItsRowAndItsListEntry() throws Exception {
        File clip = putVideo("DCIM/Bin", "old.mp4");
        putVideo("DCIM/Bin", "keep.mp4");
        MainActivity a = start();
        RecyclerView list = a.findViewById(R.id.listview);
        BKFilePropertyFragment p = open(a, clip);

        p.getView().findViewById(R.id.btnDelete).performClick();
        // Declining the confirmation must leave the file on disk and the page open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The condition never holds, so the call only lets queued work run for its time budget
        // before the checks.
        Pump.until(() -> false, 300);
        assertTrue(clip.exists());
        assertNotNull(page(a));

        p.getView().findViewById(R.id.btnDelete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.notice_delete_file), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming closes the page and drops the row, while the other file's row stays and the
        // database keeps no row for the removed path.
        assertTrue(Pump.until(() -> page(a) == null && !listShows(list, "old.mp4"), 5000));
        assertFalse(clip.exists());
        assertTrue(listShows(list, "keep.mp4"));
        assertEquals(0, count("select count(*) from TB_FILE_INFO where filename=?", clip.getPath()));
    }

    @Test
    public void shareSendsAFileProviderUriAndPlayOpensThePlayer() throws Exception {
        File clip = putVideo("DCIM/Share", "swing.mp4");
        MainActivity a = start();
        BKFilePropertyFragment p = open(a, clip);

        p.getView().findViewById(R.id.btnSare).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI uses the app's own FileProvider authority, the package name plus
        // .fileprovider, rather than a raw file path.
        assertEquals(a.getPackageName() + ".fileprovider", uri.getAuthority());
        try (Cursor c = a.getContentResolver().query(uri, null, null, null, null)) { // the file behind it
            assertTrue(c.moveToFirst());
            // Querying the URI through the provider reaches the clip itself, whose reported size
            // must be 64 bytes.
            assertEquals(64, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }

        p.getView().findViewById(R.id.btnPlayBack).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); // it starts the player after 200 ms
        Intent[] play = new Intent[1];
        // The one-element array lets the lambda keep the intent it pulled, since a captured local
        // must stay effectively final.
        assertTrue(Pump.until(() -> (play[0] = shadowOf(a).getNextStartedActivity()) != null, 3000));
        assertEquals(BKVideoActivity.class.getName(), play[0].getComponent().getClassName());
        // The player gets the clip's full path in the extra named file.
        assertEquals(clip.getPath(), play[0].getStringExtra("file"));
    }
}
