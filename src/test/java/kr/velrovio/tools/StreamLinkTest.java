/*
 * Exercises MainActivity's saved-link tab. Links written straight into TB_URLLINK_INFO are listed
 * newest first. Opening one goes through a parser whose reply either starts BKVideoActivity in
 * stream mode and moves the link to the top with a title and thumbnail, or shows the parser's own
 * refusal. The tests also check the cap of 40 links and the confirmation before a deletion, using
 * FileBrowserTest's start, row and count.
 */
package kr.velrovio.tools;

import static kr.velrovio.iclooplayer.MainActivityTest.listShows;
import static kr.velrovio.tools.FileBrowserTest.count;
import static kr.velrovio.tools.FileBrowserTest.row;
import static kr.velrovio.tools.FileBrowserTest.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.host.Pump;
import kr.velrovio.iclooplayer.BKVideoActivity;
import kr.velrovio.iclooplayer.MainActivity;
import kr.velrovio.iclooplayer.R;

/** Needs the stand-in server (its parse_full.php knows the server's own sample.mp4). */
@RunWith(RobolectricTestRunner.class)
public class StreamLinkTest {
    /**
     * The URL the parser is expected to accept, with the title sample.
     */
    static final String SAMPLE = "https://content-host.example/player/files/sample.mp4";

    @Before
    public void freshStatics() {
        // Cleared so that the app opens its own database handle for this test.
        BKBillingActivity.mDB_main = null;
        MainActivity.mDeviceInfo = null; // no reward ad before a link opens
    }

    // saved links, oldest first
    static void save(String... titleUrl) {
        // Arguments are title and URL pairs, and pair n gets added_date 10:n; for example i = 2
        // gives i / 2 = 1, which is 10:01:00, so later pairs count as newer. The handle is closed
        // afterwards because the app opens its own.
        SQLiteDatabase db = new BKDB(RuntimeEnvironment.getApplication()).getWritableDatabase();
        for (int i = 0; i < titleUrl.length; i += 2)
            db.execSQL("insert into TB_URLLINK_INFO (title, url, added_date) values (?, ?, ?)",
                    new Object[]{titleUrl[i], titleUrl[i + 1], String.format("2020-01-01 10:%02d:00", i / 2)});
        db.close();
    }

    /**
     * Switches the bottom navigation to the link tab, whose list is a separate RecyclerView.
     */
    static RecyclerView linkTab(MainActivity a) {
        ((BottomNavigationView) a.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_url);
        return a.findViewById(R.id.listviewLink);
    }

    static BKURLLinkAdaptor links(RecyclerView list) {
        return (BKURLLinkAdaptor) list.getAdapter();
    }

    static Intent nextStarted(MainActivity a) {
        Intent[] got = new Intent[1];
        // Waits up to 10 s for a started activity; the array carries the intent out of the lambda.
        assertTrue(Pump.until(() -> (got[0] = shadowOf(a).getNextStartedActivity()) != null, 10000));
        return got[0];
    }

    @Test
    public void aSavedLinkOpensThroughTheParserInThePlayerAndMovesToTheTop() {
        save("Range day", SAMPLE, "Lesson", "https://example.org/lesson");
        MainActivity a = start();
        RecyclerView list = linkTab(a);
        assertTrue(Pump.until(() -> listShows(list, "Range day") && listShows(list, "Lesson"), 5000));
        // Lesson was saved second with the later added_date, so it heads the list.
        assertEquals("Lesson", links(list).getItem(0).strFolder); // newest first

        row(list, "Range day").performClick();
        Intent play = nextStarted(a);
        assertEquals(BKVideoActivity.class.getName(), play.getComponent().getClassName());
        // The player gets the URL in the file extra with usingstream set.
        assertEquals(SAMPLE, play.getStringExtra("file"));
        assertTrue(play.getBooleanExtra("usingstream", false));
        // Opening moves the link to the top without adding a second row, as the count of 2 shows.
        assertTrue(Pump.until(() -> "Range day".equals(links(list).getItem(0).strFolder), 5000));
        assertNotNull(links(list).getItem(0).strThumb); // the parser's thumbnail
        assertEquals(2, count("select count(*) from TB_URLLINK_INFO"));
    }

    @Test
    public void anOpenedNewLinkIsAddedOnTopAndOnlyTheNewest40Stay() {
        String[] rows = new String[80];
        // Forty links fill the cap, and clip 0 has the oldest date, 10:00.
        for (int i = 0; i < 40; i++) { rows[2 * i] = "clip " + i; rows[2 * i + 1] = "https://example.org/v/" + i; }
        save(rows);
        MainActivity a = start();
        RecyclerView list = linkTab(a);
        assertTrue(Pump.until(() -> links(list).getItemCount() == 40, 5000));

        // Opening a URL that is not yet saved adds it on top, so clip 0, the oldest, is dropped to
        // keep 40.
        MainActivity.runStreamURL(a, SAMPLE, links(list));
        nextStarted(a);
        assertTrue(Pump.until(() -> SAMPLE.equals(links(list).getItem(0).strFilename), 5000));
        assertEquals("sample", links(list).getItem(0).strFolder); // the parser's title
        assertEquals(40, links(list).getItemCount());
        assertEquals(0, count("select count(*) from TB_URLLINK_INFO where url=?", "https://example.org/v/0"));
    }

    @Test
    public void deleteAsksFirstThenDropsTheLink() {
        save("Keep", "https://example.org/keep", "Drop", "https://example.org/drop");
        MainActivity a = start();
        RecyclerView list = linkTab(a);
        assertTrue(Pump.until(() -> listShows(list, "Drop"), 5000));

        // Delete asks first: the negative button leaves both rows, and only the positive one
        // removes the link.
        row(list, "Drop").findViewById(R.id.btnDelete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.notice_delete_url), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, count("select count(*) from TB_URLLINK_INFO"));

        row(list, "Drop").findViewById(R.id.btnDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Pump.until(() -> !listShows(list, "Drop"), 5000));
        assertTrue(listShows(list, "Keep"));
        assertEquals(0, count("select count(*) from TB_URLLINK_INFO where url=?", "https://example.org/drop"));
    }

    @Test
    public void aLinkTheParserRefusesShowsItsReasonAndOpensNothing() {
        save("Elsewhere", "https://example.org/watch?v=1");
        MainActivity a = start();
        RecyclerView list = linkTab(a);
        assertTrue(Pump.until(() -> listShows(list, "Elsewhere"), 5000));

        row(list, "Elsewhere").performClick();
        // The refusal text comes from the parser's reply, and the wait allows up to 10 s for it.
        assertTrue(Pump.until(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            CharSequence msg = d == null ? null : shadowOf(d).getMessage();
            return msg != null && msg.toString().contains("cannot be played"); // the parser's reason
        }, 10000));
        // Pumping 300 ms more gives any later dialog time to appear, yet the latest must still be
        // the parser's message.
        Pump.until(() -> false, 300); // and no general error on top of it
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("cannot be played"));
        assertNull(shadowOf(a).getNextStartedActivity());
        // Elsewhere is the only link, and a refused link gets no thumbnail.
        assertNull(links(list).getItem(0).strThumb);
    }
}
