/*
 * Robolectric tests of the settings page that MainActivity shows in its fragment container. They
 * cover list style and sort, the gesture, tool and record check boxes with their select-all boxes,
 * the seek step popup, the privacy policy link, and the hidden-folder page. Helpers shared with
 * MainActivityTest and FileBrowserTest create videos and start the activity. Pump.until waits up
 * to the given milliseconds for a condition, so fragment swaps and list reloads can settle before
 * the asserts. Results are read back through MainActivity.getPref and getSettingInfo.
 */
package kr.velrovio.iclooplayer;

import static kr.velrovio.iclooplayer.MainActivityTest.hasText;
import static kr.velrovio.iclooplayer.MainActivityTest.listShows;
import static kr.velrovio.iclooplayer.MainActivityTest.putVideo;
import static kr.velrovio.tools.FileBrowserTest.row;
import static kr.velrovio.tools.FileBrowserTest.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.host.Pump;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Before
    public void freshStatics() {
        // Both are static, so they outlive a single test in the same process; clearing them gives
        // each test the same start.
        BKBillingActivity.mDB_main = null;
        MainActivity.mDataEventitem.clear();
    }

    /**
     * Fragment transactions commit after the click that asks for them, so this waits until the
     * container holds a fragment of the requested type whose view exists. It then fetches that
     * view again, because the lambda cannot hand it out.
     */
    static <T extends Fragment> View shown(MainActivity a, Class<T> type) {
        assertTrue(Pump.until(() -> {
            Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
            return type.isInstance(f) && f.getView() != null;
        }, 5000));
        return a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView();
    }

    /**
     * Callers fetch the page anew after each change instead of keeping the view.
     */
    static View settings(MainActivity a) {
        return shown(a, BKSettingsFragment.class);
    }

    static boolean checked(View page, int id) {
        return ((CheckBox) page.findViewById(id)).isChecked();
    }

    /**
     * Sends the settings menu item straight to onOptionsItemSelected instead of opening the
     * options menu.
     */
    static MainActivity openSettings() {
        MainActivity a = start();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        return a;
    }

    @Test
    public void versionLabelListStyleAndSort() {
        MainActivity a = openSettings();
        RecyclerView list = a.findViewById(R.id.listview);
        assertEquals("v1.0", ((TextView) settings(a).findViewById(R.id.btnVersion)).getText().toString());
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);

        settings(a).findViewById(R.id.btnFileviewList).performClick();
        // Choosing the list style stores 0 in view_option. GridLayoutManager extends
        // LinearLayoutManager, so the wait also excludes a grid to be sure the manager was really
        // swapped.
        assertEquals(0, MainActivity.getPref("view_option", 2));
        assertTrue(Pump.until(() -> list.getLayoutManager() instanceof LinearLayoutManager
                && !(list.getLayoutManager() instanceof GridLayoutManager), 5000));
        settings(a).findViewById(R.id.btnFileviewSort2).performClick();
        // The second sort button stores column 1, and the sort check box then sets ascending to 1.
        assertEquals(1, MainActivity.getPref("view_sortcolumn", 0));
        settings(a).findViewById(R.id.setting_sort).performClick();
        assertEquals(1, MainActivity.getPref("view_sortasc", 0));
        assertTrue(checked(settings(a), R.id.setting_sort)); // the page read back after the list reload
    }

    @Test
    public void gestureToolAndRecordChoicesWithSelectAll() {
        MainActivity a = openSettings();
        View page = settings(a);
        // Select-all starts checked. Turning off one gesture (slot 2) clears it, and ticking
        // select-all again sets slot 2 back to 1 and rechecks that gesture's box.
        assertTrue(checked(page, R.id.setting_gesture_selectall));
        page.findViewById(R.id.setting_gesture02).performClick();
        assertEquals(0, MainActivity.getSettingInfo(2));
        assertFalse(checked(page, R.id.setting_gesture_selectall));
        page.findViewById(R.id.setting_gesture_selectall).performClick();
        assertEquals(1, MainActivity.getSettingInfo(2));
        assertTrue(checked(page, R.id.setting_gesture02));

        assertEquals(View.GONE, page.findViewById(R.id.btnsetting_icon07).getVisibility()); // slot 17 unsupported
        assertEquals(View.VISIBLE, page.findViewById(R.id.btnsetting_icon05).getVisibility());
        // Tool icon 05 is stored in setting slot 15 and record choice 01 in slot 21; these asserts
        // pin that index mapping.
        page.findViewById(R.id.setting_icon05).performClick();
        assertEquals(0, MainActivity.getSettingInfo(15));
        assertFalse(checked(page, R.id.setting_icon_selectall));
        page.findViewById(R.id.setting_icon_selectall).performClick();
        assertEquals(1, MainActivity.getSettingInfo(15));

        page.findViewById(R.id.setting_record01).performClick();
        assertEquals(0, MainActivity.getSettingInfo(21));
    }

    @Test
    public void seekStepPopupAndPrivacyPolicyLink() {
        MainActivity a = openSettings();
        View page = settings(a);
        // The seek step starts at 10; picking chkSeekTime05 and pressing OK must store 60 and
        // update the label on the same page view.
        assertEquals("10", ((TextView) page.findViewById(R.id.setting_playseeking_value)).getText().toString());
        page.findViewById(R.id.setting_playseeking).performClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        dlg.findViewById(R.id.chkSeekTime05).performClick();
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The pref is polled rather than read once, so a save that lands after the click returns
        // still passes.
        assertTrue(Pump.until(() -> MainActivity.getPref("setting_playseeking", 10) == 60, 2000));
        assertEquals("60", ((TextView) page.findViewById(R.id.setting_playseeking_value)).getText().toString());

        page.findViewById(R.id.setting_prvacypolicy).performClick();
        // A one-element array lets the lambda hand out the intent it found, since a lambda can
        // only capture effectively final locals.
        Intent[] web = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the lambda keeps the one it got
        // instead of asking again.
        assertTrue(Pump.until(() -> (web[0] = shadowOf(a).getNextStartedActivity()) != null, 3000));
        assertEquals(Intent.ACTION_VIEW, web[0].getAction());
        assertEquals("http://vendor.example/player/policy/privacy_en.html", web[0].getDataString());
    }

    // the folder's check box on the hidden-folder page
    static CheckBox folderBox(MainActivity a, String name) {
        // Waits until a row matching the name appears in the hidden-folder list, then returns the
        // check box inside that row.
        RecyclerView rows = shown(a, BKSettingsHidefolderFragment.class).findViewById(R.id.listView);
        assertTrue(Pump.until(() -> row(rows, name) != null, 5000));
        return row(rows, name).findViewById(R.id.btnCheck);
    }

    @Test
    public void aFolderSwitchedOffLeavesTheHomeListAndComesBack() throws Exception {
        // Two folders with one video each, so the home list shows both before anything is hidden.
        putVideo("DCIM/Keep", "k.mp4");
        putVideo("DCIM/Hide", "h.mp4");
        MainActivity a = openSettings();
        RecyclerView list = a.findViewById(R.id.listview);
        assertTrue(Pump.until(() -> listShows(list, "Hide") && listShows(list, "Keep"), 5000));

        settings(a).findViewById(R.id.setting_hidefolder).performClick();
        folderBox(a, "hide").performClick();
        a.onBackPressed(); // leaving the page saves
        settings(a);
        // After leaving the hidden-folder page the settings page is back; the home list must drop
        // "Hide" while keeping "Keep".
        assertTrue(Pump.until(() -> !listShows(list, "Hide"), 5000));
        assertTrue(listShows(list, "Keep"));

        settings(a).findViewById(R.id.setting_hidefolder).performClick();
        assertFalse(folderBox(a, "hide").isChecked());
        folderBox(a, "keep").performClick(); // every folder off: not allowed
        a.onBackPressed();
        // With every folder off, the back press raises an alert with error_notallow_hideall
        // instead of saving.
        assertTrue(Pump.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 3000));
        assertEquals(a.getString(R.string.error_notallow_hideall),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(folderBox(a, "keep").isChecked()); // the page came back with nothing saved
        assertTrue(listShows(list, "Keep"));

        // Show all turns every folder back on; after leaving the page, both folders return to the
        // home list.
        shown(a, BKSettingsHidefolderFragment.class).findViewById(R.id.btnShowAll).performClick();
        a.onBackPressed();
        settings(a);
        assertTrue(Pump.until(() -> listShows(list, "Hide") && listShows(list, "Keep"), 5000));
    }

    @Test
    public void theHiddenFolderPageComesBackAfterARotation() throws Exception {
        putVideo("DCIM/Keep", "k.mp4");
        // Built with its own controller rather than start() so that recreate() can destroy and
        // rebuild the activity; the box still checked afterwards shows that the hidden-folder page
        // and its state were restored.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        settings(c.get()).findViewById(R.id.setting_hidefolder).performClick();
        assertTrue(folderBox(c.get(), "keep").isChecked());
        c.recreate(); // the system makes the page again
        assertTrue(folderBox(c.get(), "keep").isChecked());
    }
}
