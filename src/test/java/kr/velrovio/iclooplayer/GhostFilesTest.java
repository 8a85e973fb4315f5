/*
 * Robolectric tests cover the ghost list screen, its local grid of .big files, and the ghost
 * editor. They also cover downloads of PNG images into ghosts and the thumbnail strip that steps
 * and plays frames. Before each test the main screen is built on a fresh database, and the
 * registration task is run to completion so that MainActivity.mDeviceInfo holds the ghost URLs
 * later checks rely on. Helpers open the list from the menu and poll for grid cells and dialogs.
 * They read frames back from .big files through BKImageList, so saved content is compared byte by
 * byte. The static list fragment is cleared before and after each test so one test's list never
 * carries into the next.
 */
package kr.velrovio.iclooplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.core.BKImageList;
import kr.velrovio.core.BKVRenderGL;
import kr.velrovio.host.Pump;
import kr.velrovio.tools.BKBigFileAdaptor;
import kr.velrovio.tools.BKBigFileAdaptor2;
import kr.velrovio.tools.BKThumsAdaptor;
import kr.velrovio.tools.BKTools;

@RunWith(RobolectricTestRunner.class)
public class GhostFilesTest {
    /**
     * The main screen under test; reassigned when the controller recreates it.
     */
    MainActivity main;
    /**
     * Kept so a test can recreate the activity as a rotation would.
     */
    ActivityController<MainActivity> ctl;

    @Before
    public void startMain() throws Exception {
        BKBigfileFragment.g_biglist_fragment = null;
        BKBillingActivity.mDB_main = null;   // this test's own database
        main = (ctl = Robolectric.buildActivity(MainActivity.class)).setup().get();
        MainActivity.CHECKED_DEVICE_INFO = false; // device info (ghost URLs) as the server gives it
        // CheckRegAsyncTask is an inner class, so it is made through the activity instance it
        // works on.
        BKBillingActivity.CheckRegAsyncTask task = main.new CheckRegAsyncTask();
        // The registration task runs on its own thread and is joined for up to 10 seconds, so
        // device info is in place before any list is opened.
        task.start();
        task.join(10000);
    }

    @After
    public void forgetList() {
        BKBigfileFragment.g_biglist_fragment = null;   // handler 602 of a later test must not reach this test's list
    }

    static BKBigfileFragment shown(FragmentActivity a) {
        // Lets 100 ms of queued work run first, then casts whatever the container holds; this
        // yields null when it is empty and throws when it holds another fragment type.
        Pump.until(() -> false, 100);
        return (BKBigfileFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    BKBigfileFragment openGhostList() {
        // Selecting the menu item takes the same path a user's tap would to open the ghost list.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_show_biglist));
        return shown(main);
    }

    /**
     * Each tab title is followed by a bar, so two tabs give A|B| and no tabs the empty string,
     * which lets whole tab sets be compared at once.
     */
    static String tabs(BKBigfileFragment f) {
        TabLayout tl = f.getView().findViewById(R.id.tab_layout);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < tl.getTabCount(); i++) s.append(tl.getTabAt(i).getText()).append('|');
        return s.toString();
    }

    // the local ghost grid of the list once it shows n cells
    static RecyclerView grid(BKBigfileFragment f, int n) {
        // The first tab's page is looked up only after its fragment and view exist.
        assertTrue(Pump.until(() -> f.mArFrags.get(0).frag != null && f.mArFrags.get(0).frag.getView() != null, 5000));
        RecyclerView rv = f.mArFrags.get(0).frag.getView().findViewById(R.id.listview);
        // Both the laid-out children and the adapter count must equal n, so a stale layout over a
        // changed adapter does not pass; n of zero waits for an empty grid.
        assertTrue(Pump.until(() -> rv.getChildCount() == n && rv.getAdapter().getItemCount() == n, 15000));
        return rv;
    }

    static View cell(RecyclerView rv, String title) {
        // Only attached children are searched, so a cell scrolled out of view is reported missing.
        for (int i = 0; i < rv.getChildCount(); i++)
            if (MainActivityTest.hasText(rv.getChildAt(i), title)) return rv.getChildAt(i);
        throw new AssertionError("no cell " + title);
    }

    static AlertDialog dialog(String message) {
        // Waits up to 15 s for the newest alert dialog to be showing with exactly this message; an
        // older dialog still on top keeps it waiting.
        assertTrue(Pump.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 15000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void ok(String message) {
        dialog(message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the click's work 100 ms to run before the next step.
        Pump.until(() -> false, 100);
    }

    /**
     * Returns every frame of a .big file as raw bytes, or an empty list when open does not return
     * 0.
     */
    static List<byte[]> frames(String file) {
        BKImageList l = new BKImageList();
        List<byte[]> out = new ArrayList<>();
        if (l.open(file, "", false) == 0)
            for (int i = 0; i < l.getRealLength(); i++) out.add(l.getItemData(i));
        // The list is closed and its native side released on both paths, so a failed open still
        // frees it before the next read.
        l.closefiles();
        l.native_release();
        return out;
    }

    /**
     * True when at least one row in the ghost file table carries this exact path.
     */
    static boolean registered(String file) {
        try (Cursor c = BKBillingActivity.getDB().rawQuery("select count(*) from TB_GHOSTFILE_INFO where filename=?", new String[]{file})) {
            c.moveToFirst();
            return c.getInt(0) > 0;
        }
    }

    @Test
    public void ghostTabsFollowLoginAndServerSettingsAndBackStepsThroughTheWebPage() {
        String local = main.getString(R.string.menu_ghosttab01), store = main.getString(R.string.menu_ghosttab02),
                mine = main.getString(R.string.menu_ghosttab03);
        BKBigfileFragment f = openGhostList();
        // With no user logged in, the list has a local tab and a store tab only.
        assertEquals(local + "|" + store + "|", tabs(f));

        // the store tab: the server's ghost download page, posted with authinfo; back steps through its history
        ((TabLayout) f.getView().findViewById(R.id.tab_layout)).getTabAt(1).select();
        assertTrue(Pump.until(() -> f.mArFrags.get(1).frag != null && f.mArFrags.get(1).frag.getView() != null, 10000));
        BKWebViewFragment web = (BKWebViewFragment) f.mArFrags.get(1).frag;
        // The store page loads the download URL taken from the server's device info.
        assertEquals(MainActivity.mDeviceInfo.ghost_download_url, web.strURL);
        assertTrue(web.strPostData.startsWith("authinfo="));
        // Two history entries make one step back possible, so the first back press must go back in
        // the page rather than leave it.
        shadowOf(web.mWebView).pushEntryToHistory(web.strURL);
        shadowOf(web.mWebView).pushEntryToHistory(web.strURL + "?page=2");
        f.getView().findViewById(R.id.btnBack).performClick();
        assertEquals(1, shadowOf(web.mWebView).getGoBackInvocations());
        assertSame(f, shown(main));
        f.getView().findViewById(R.id.btnBack).performClick();   // no history left: leaves the list
        assertNotSame(f, shown(main));
        // Leaving the list must also remove its tab pages, not just the list fragment.
        assertTrue(main.getSupportFragmentManager().getFragments().stream().noneMatch(p -> p instanceof BKWebViewFragment || p instanceof BKFileListFragment));

        // logged in: the user's own ghosts too; no download URL from the server: no store tab
        MainActivity.setPrefString("user_id", "tester");
        // An empty download URL counts as none.
        MainActivity.mDeviceInfo.ghost_download_url = "";
        BKBigfileFragment f2 = openGhostList();
        // The second tab is now the user's own list in place of the store.
        assertEquals(local + "|" + mine + "|", tabs(f2));
        ((TabLayout) f2.getView().findViewById(R.id.tab_layout)).getTabAt(1).select();
        assertTrue(Pump.until(() -> f2.mArFrags.get(1).frag != null, 10000));
        BKWebViewFragment my = (BKWebViewFragment) f2.mArFrags.get(1).frag;
        // The user's own list comes from a fixed page address, not from device info.
        assertEquals("https://content-host.example/player/users/user_ghost_list.php", my.strURL);
        // The post value after the authinfo= prefix, passed through BKTools.makeAuthResult, must
        // name the logged-in user in quotes.
        assertTrue(BKTools.makeAuthResult(my.strPostData.substring("authinfo=".length())).contains("\"tester\""));

        // the screen made again (a rotation): the ghost list comes back with its tabs
        ctl.recreate();
        // recreate builds a new activity instance, so the field is read again from the controller.
        main = ctl.get();
        assertEquals(local + "|" + mine + "|", tabs(shown(main)));
    }

    @Test
    public void localGridInstallsTheDefaultsDropsMissingFilesAndDeletesFromItsMenu() throws Exception {
        // A file is registered and then deleted, leaving a database row with nothing behind it;
        // opening the list must drop that row.
        File gone = new File(BKTools.getGhostPath(main), "gone.big");
        Files.write(gone.toPath(), new byte[200]);
        BKBigFileAdaptor2.addSingleItem(gone, 0, 99, 0);
        gone.delete();

        BKBigfileFragment f = openGhostList();
        RecyclerView rv = grid(f, 3);   // the "new ghost" tile (the server gives an upload URL) and the two defaults
        String g1 = main.getString(R.string.default_ghost_item01), g2 = main.getString(R.string.default_ghost_item02);
        // The tile sits first in the grid, ahead of the defaults.
        assertEquals(View.VISIBLE, rv.getChildAt(0).findViewById(R.id.videoNewitemInfo).getVisibility());
        File d1 = new File(BKTools.getGhostPath(main), "default01.big"), d2 = new File(BKTools.getGhostPath(main), "default02.big");
        // The first default is installed as a file with 8 frames.
        assertEquals(8, frames(d1.getPath()).size());
        assertTrue(registered(d2.getPath()));
        assertFalse(registered(gone.getPath()));
        // a frame sequence (type 1) is only deleted; separate images get the edit/delete menu
        assertEquals(View.VISIBLE, cell(rv, g1).findViewById(R.id.btnFiledelete).getVisibility());
        // The property button opens a choice dialog; item 1 deletes, while item 0 opens the
        // editor, as edit below uses.
        cell(rv, g2).findViewById(R.id.btnFileprop).performClick();
        Pump.until(() -> false, 100);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ok(main.getString(R.string.notice_delete_file));
        // Deleting the second default leaves the tile and the first default.
        grid(f, 2);
        assertFalse(d2.exists());

        // no upload URL from the server: no tile
        MainActivity.mDeviceInfo.ghost_upload_url = "";
        ((BKFileListFragment) f.mArFrags.get(0).frag).refresh();
        assertEquals(g1, ((TextView) grid(f, 1).getChildAt(0).findViewById(R.id.videoTitle)).getText().toString());

        // the file goes while the grid shows it: the cell keeps the old list until the new one is put in on the main thread
        View c = cell(grid(f, 1), g1);
        // The file is removed while the grid still lists it, and the reload then runs off the main
        // thread.
        assertTrue(d1.delete());
        ((BKFileListFragment) f.mArFrags.get(0).frag).mFileAdaptor.async_reload(main);
        // A real sleep rather than Pump, so the background reload can finish while the main thread
        // runs none of its queue; the click then lands on a cell from the old list.
        Thread.sleep(1000);
        c.performClick();
        // Once the queued swap runs, the grid shows no cells.
        grid(f, 0);
    }

    @Test
    public void aPricedGhostRenamedInTheEditorStillNeedsTheSubscriptionInThePlayer() throws Exception {
        File video = new File(main.getCacheDir(), "swing.mp4");
        // 1024 zero bytes give the player a file path to start on.
        Files.write(video.toPath(), new byte[1024]);
        File priced = new File(BKTools.getDownloadFilename(main, "pro.big"));
        Files.copy(new File("stubs/server/files/ghost_sample.big").toPath(), priced.toPath());
        BKBigFileAdaptor.addSingleItem(priced, 1, 0, 10);   // as a priced download is registered
        // StartPlayer only starts an intent, which is taken from the activity and used to build
        // the player itself.
        BKVideoBaseActivity.StartPlayer(main, video.getPath(), null, false);
        Intent intent = shadowOf(main).getNextStartedActivity();
        BKVideoBaseActivity player = (BKVideoBaseActivity) Robolectric.buildActivity(BKVideoActivity.class, intent).setup().get();

        player.findViewById(R.id.btnModeGhost).performClick();
        // The player's ghost grid holds four cells, the priced ghost titled pro among them.
        BKBigfileEditFragment e = edit(player, grid(shown(player), 4), "pro");
        ((EditText) e.getView().findViewById(R.id.txtFilename)).setText("pro2");
        e.getView().findViewById(R.id.btnOK).performClick();
        // After the rename the cell is found by its new title, and playing it must still meet the
        // subscription check.
        cell(grid(shown(player), 4), "pro2").performClick();
        dialog(player.getString(R.string.error_content_subscribe));
        // The thumbnail strip must not load the priced ghost.
        assertFalse(((BKThumsAdaptor) ((RecyclerView) player.findViewById(R.id.listGhostThums)).getAdapter()).isLoaded());
    }

    @Test
    public void editingAGhostReordersDropsAndRenamesItThroughATempBigOrDeletesIt() throws Exception {
        String g2 = main.getString(R.string.default_ghost_item02);
        File d2 = new File(BKTools.getGhostPath(main), "default02.big");
        RecyclerView rv = grid(openGhostList(), 3);
        // Frames are read before editing so the saved result can be checked against the originals.
        List<byte[]> before = frames(d2.getPath());
        BKBigfileEditFragment e = edit(main, rv, g2);
        assertEquals(g2, ((EditText) e.getView().findViewById(R.id.txtFilename)).getText().toString());
        RecyclerView rows = e.getView().findViewById(R.id.listviewRec);
        // The second default holds three images, one row each.
        assertTrue(Pump.until(() -> rows.getChildCount() == 3, 10000));
        // the first image dragged below the third: ItemTouchHelper calls the callback row by row
        BKBigfileEditFragment.BKItemMoveCallback drag = e.new BKItemMoveCallback(e.mAdapter);
        RecyclerView.ViewHolder held = rows.findViewHolderForAdapterPosition(0);
        drag.onSelectedChanged(held, ItemTouchHelper.ACTION_STATE_DRAG);
        // Moving the held row over position 1 and then position 2 turns the order 0,1,2 into
        // 1,2,0.
        drag.onMove(rows, held, rows.findViewHolderForAdapterPosition(1));
        Pump.until(() -> false, 100);
        drag.onMove(rows, held, rows.findViewHolderForAdapterPosition(2));
        drag.clearView(rows, held);
        Pump.until(() -> false, 100);
        // Deleting the row titled 01 from 1,2,0 leaves 2,0: the original third image, then the
        // original first, as checked after saving.
        cell(rows, "01").findViewById(R.id.btnDelete).performClick();
        ok(main.getString(R.string.notice_delete_thisimage));
        // a name in a folder that isn't there: the copy fails, the original and the screen stay
        ((EditText) e.getView().findViewById(R.id.txtFilename)).setText("no folder/my ghost");
        e.getView().findViewById(R.id.btnOK).performClick();
        // The failed save reports an error and keeps both the original file and the editor on
        // screen.
        ok(main.getString(R.string.error_save_file));
        assertEquals(before.size(), frames(d2.getPath()).size());
        assertSame(e, main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer));
        ((EditText) e.getView().findViewById(R.id.txtFilename)).setText("my ghost");
        e.getView().findViewById(R.id.btnOK).performClick();

        // The save writes a new .big under the download path, named after the field, and removes
        // the old file.
        File renamed = new File(BKTools.getDownloadFilename(main, "my ghost.big"));
        List<byte[]> after = frames(renamed.getPath());
        assertEquals(2, after.size());
        assertArrayEquals(before.get(2), after.get(0));
        assertArrayEquals(before.get(0), after.get(1));
        assertFalse(d2.exists());
        // The new path is registered so the grid can list it.
        assertTrue(registered(renamed.getPath()));

        // The grid still has three cells: the tile, the first default and the renamed ghost.
        BKBigfileEditFragment e2 = edit(main, grid(shown(main), 3), "my ghost");
        e2.getView().findViewById(R.id.btnDelete).performClick();
        ok(main.getString(R.string.notice_delete_file));
        assertFalse(renamed.exists());
        // Deleting from the editor leaves two cells.
        grid(shown(main), 2);
    }

    static BKBigfileEditFragment edit(FragmentActivity a, RecyclerView grid, String title) {
        // Item 0 of the cell's property dialog opens the editor, which is then taken from the
        // container; each step gets 100 ms to run.
        cell(grid, title).findViewById(R.id.btnFileprop).performClick();
        Pump.until(() -> false, 100);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Pump.until(() -> false, 100);
        return (BKBigfileEditFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Test
    public void aDownloadedPngMakesANewGhostOrIsAddedToOne() throws Exception {
        byte[] png = Files.readAllBytes(new File("stubs/server/files/sample.png").toPath());
        // Built with nulls and zero, since only its download entry point is used.
        BKJavaInterface page = new BKJavaInterface(null, null, 0);
        String url = "https://content-host.example/player/files/sample.png";
        page.onclickDownload(url, "sample.png", "0");
        ok(main.getString(R.string.notice_content_waitting));
        // The neutral choice makes a new ghost from the image.
        dialog(main.getString(R.string.notice_bigfile_downloadcomplete)).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Pump.until(() -> false, 100);
        File made = new File(BKTools.getDownloadFilename(main, "sample.png"));
        List<byte[]> fr = frames(made.getPath());
        assertEquals(1, fr.size());
        // The new ghost's single frame is the PNG's bytes, unchanged.
        assertArrayEquals(png, fr.get(0));
        assertTrue(registered(made.getPath()));
        // The temporary file used during the download is gone once the ghost is made.
        assertFalse(new File(BKTools.getDownloadFilename(main, "pngtemp.tmp")).exists());

        page.onclickDownload(url, "sample.png", "0");
        ok(main.getString(R.string.notice_content_waitting));
        // The positive choice adds the image to a ghost picked from the list, which opens in
        // picking mode with its own title.
        dialog(main.getString(R.string.notice_bigfile_downloadcomplete)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BKBigfileFragment pick = shown(main);
        assertEquals(main.getString(R.string.title_bigfilemake2), ((TextView) pick.getView().findViewById(R.id.txtTitle)).getText().toString());
        cell(grid(pick, 3), "sample").performClick();   // no "new ghost" tile while choosing
        // The chosen ghost's title fills the confirmation message.
        dialog(String.format(main.getString(R.string.notice_ghost_added), "sample"));
        fr = frames(made.getPath());
        assertEquals(2, fr.size());
        // The image is appended after the existing frame, and the picker closes.
        assertArrayEquals(png, fr.get(1));
        assertNull(shown(main));
    }

    /**
     * Records, in order, the seq of each image the strip asks it to show; the list type lets one
     * thread append while another reads.
     */
    static class Renderer extends BKVRenderGL {
        final List<Integer> shown = new CopyOnWriteArrayList<>();
        Renderer(Context c) { super(c); }
        /**
         * The file, image and instance arguments are ignored.
         */
        @Override public void updateBKImage(String file, String img, int seq, int inst) { shown.add(seq); }
    }

    @Test
    public void ghostStripSelectsStepsAndPlaysFrames() throws Exception {
        File big = new File(BKTools.getGhostPath(main), "default01.big");
        // The first default is copied from the app's raw resource so the strip works on a known
        // file.
        try (InputStream in = main.getResources().openRawResource(R.raw.default01)) { Files.copy(in, big.toPath()); }
        // A plain activity hosts a bare horizontal list.
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView rv = new RecyclerView(act);
        act.setContentView(rv);
        rv.setLayoutManager(new LinearLayoutManager(act, LinearLayoutManager.HORIZONTAL, false));
        List<Long> picked = new ArrayList<>();
        // The callback logs each picked entry's rec_key, or -1 when the pick is cleared.
        BKThumsAdaptor strip = new BKThumsAdaptor(act, rv, (a, pos, item) -> picked.add(item == null ? -1L : item.rec_key));
        strip.setSelColor(1, R.color.colorBigThumbSel);
        rv.setAdapter(strip);
        strip.setImageList(big.getPath());
        // The strip shows two cells for this file.
        assertTrue(Pump.until(() -> rv.getChildCount() == 2, 10000));

        rv.getChildAt(1).performClick();   // the strip's second frame: entry 4
        Pump.until(() -> false, 100);
        assertEquals(1, strip.getSelected());
        assertEquals(4L, (long) picked.get(picked.size() - 1));
        // The selected cell's background takes the color set through setSelColor.
        assertEquals(main.getColor(R.color.colorBigThumbSel), ((ColorDrawable) rv.getChildAt(1).getBackground()).getColor());
        rv.getChildAt(1).performClick();   // again: deselected
        Pump.until(() -> false, 100);
        assertEquals(-1, strip.getSelected());
        assertEquals(-1L, (long) picked.get(picked.size() - 1));

        rv.getChildAt(1).performClick();
        Renderer r = new Renderer(act);
        // With entry 4 selected, one frame step forward shows entry 5.
        strip.setFrameMove(r, 1);
        assertTrue(Pump.until(() -> r.shown.size() == 1, 5000));
        strip.setPlay(r, 1f);              // to the last entry
        Pump.until(() -> r.shown.size() >= 4, 3000);
        strip.setPlay(r, -1f);             // and back to the first
        Pump.until(() -> r.shown.size() >= 10, 3000);
        Pump.until(() -> false, 300);
        // The step shows 5, forward play shows 6 and then 7, the last entry, and backward play
        // shows 6 down to 0, with no entry repeated at the turn.
        assertEquals(Arrays.asList(5, 6, 7, 6, 5, 4, 3, 2, 1, 0), r.shown);
        // Playing leaves no cell selected.
        assertEquals(-1, strip.getSelected());
    }
}
