/*
 * Robolectric tests of the player's colour panel and bookmark panel, driven through the
 * DrawViewTest helpers startPlayer, click, touch and idle. The colour test moves seek bars with
 * synthetic touches and reads back the five values the panel passes to mVSurface. The bookmark
 * test seeds the app database with a bookmark for the playing file, then adds, retitles and
 * deletes bookmarks through the panel's list and dialogs. Each action is followed by idle() before
 * the UI is read.
 */
package kr.velrovio.iclooplayer;

import static kr.velrovio.iclooplayer.DrawViewTest.click;
import static kr.velrovio.iclooplayer.DrawViewTest.idle;
import static kr.velrovio.iclooplayer.DrawViewTest.startPlayer;
import static kr.velrovio.iclooplayer.DrawViewTest.touch;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.core.BKCore;
import kr.velrovio.host.Pump;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The colour and bookmark tools of the player (the jog: PlayerJobsTest). */
@RunWith(RobolectricTestRunner.class)
public class ViewToolsTest {
    /** A finger put down and lifted at a share of the bar's track. */
    static void slide(SeekBar sb, float share) {
        // x is the left padding plus the share of the track between the paddings. For example, a
        // 200 px bar with 20 px padding on each side and share 0.8 gives 20 + 0.8 * 160 = 148;
        // down and up land on that point at mid-height.
        float x = sb.getPaddingLeft() + share * (sb.getWidth() - sb.getPaddingLeft() - sb.getPaddingRight());
        touch(sb, MotionEvent.ACTION_DOWN, x, sb.getHeight() / 2f);
        touch(sb, MotionEvent.ACTION_UP, x, sb.getHeight() / 2f);
        idle();
    }

    static float[] applied(BKVideoBaseActivity a) {
        // getColor fills five slots. The asserts below treat index 1 as the light bar and index 4
        // as the filter bar.
        float[] c = new float[5];
        a.mVSurface.getColor(c);
        return c;
    }

    @Test
    public void colourAndFilterBarsReachTheVideoAndCancelTakesThemBack() throws Exception {
        BKVideoBaseActivity a = startPlayer();
        click(a, R.id.btnModeColor);
        BKColorView cv = a.mColorView;
        assertEquals(View.VISIBLE, cv.getVisibility());
        SeekBar light = cv.findViewById(R.id.sbColor2), filter = cv.findViewById(R.id.sbColor5);
        slide(light, 0.8f);
        slide(filter, 0.2f);                                // the fifth bar is the fifth value
        // The filter value is the progress divided by 100, so a progress of 20 gives 0.2.
        assertEquals(filter.getProgress() / 100f, applied(a)[4], 0.001);
        // Ranges are used rather than exact values because the touch lands on a whole pixel and
        // the progress is rounded.
        assertTrue(light.getProgress() > 70 && filter.getProgress() < 30);
        assertEquals(String.valueOf(light.getProgress()), ((TextView) cv.findViewById(R.id.txtColor2)).getText().toString());

        click(cv, R.id.btnColorReset);                     // the four colour values only
        // Colour reset returns slot 1 to 0.5 but leaves the filter in slot 4 where it was slid;
        // filter reset then sets slot 4 to 0.5 and the bar to 50.
        assertEquals(0.5f, applied(a)[1], 0.001);
        assertEquals(filter.getProgress() / 100f, applied(a)[4], 0.001);
        click(cv, R.id.btnFilterReset);
        assertEquals(0.5f, applied(a)[4], 0.001);
        assertEquals(50, filter.getProgress());
        // Apply keeps about 0.8. Reopening the panel, sliding to 0.1 and cancelling must restore
        // 0.8 on both the video and the bar, within 0.03 for touch rounding.
        slide(light, 0.8f);
        click(cv, R.id.btnColorApply);
        click(a, R.id.btnModeColor);
        slide(light, 0.1f);
        click(cv, R.id.btnColorCancel);                    // back to the applied values
        assertEquals(0.8f, applied(a)[1], 0.03);
        assertEquals(0.8f, light.getProgress() / 100f, 0.03);
    }

    static String rowText(ListView lv, int row, int id) {
        return ((TextView) lv.getChildAt(row).findViewById(id)).getText().toString();
    }

    static void typeAndOk(String text) {
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) org.robolectric.Shadows.shadowOf(dlg).getView()).setText(text);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void bookmarksAreAddedRetitledDeletedAndListedWithTheirThumbnails() throws Exception {
        BKVideoBaseActivity a = startPlayer();
        SQLiteDatabase db = BKBillingActivity.getDB();
        long[] key = {0};
        // Waits until the player has listed its file in TB_FILE_INFO and keeps its rec_key so the
        // seeded bookmark can point at it; try-with-resources closes the cursor on each poll.
        assertTrue(Pump.until(() -> {                       // the main screen listed the video
            try (Cursor c = db.rawQuery("select rec_key from TB_FILE_INFO where filename=?", new String[]{a.strFileURLMain})) {
                return c.moveToFirst() && (key[0] = c.getLong(0)) > 0;
            }
        }, 10000));
        // a bookmark saved before, with a thumbnail
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        // An empty 32x18 JPEG made with desktop ImageIO serves as the thumbnail blob; the bookmark
        // sits at 40000 ms, which the list shows as 00:00:40.
        ImageIO.write(new BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        db.execSQL("insert into TB_BOOKMARK (file_key, position, description, thumb) values (?, 40000, 'Finish', ?)",
                new Object[]{key[0], jpg.toByteArray()});

        BKCore core = a.getBKCore(0);
        click(a, R.id.btnModeBookmark);
        BKBookmarkView bv = a.mBookmarkView;
        click(bv, R.id.btnBookmarkAdd);
        // Adding a bookmark pauses playback at speed 0, so the current time read next is the time
        // that was saved. The new row at index 0 shows number 01, the given title and that time;
        // only the seeded row has a thumbnail.
        assertEquals(0f, core.getPlaySpeed(), 0);           // paused at the time taken
        long t = core.getCurrentTime();
        typeAndOk("Top");
        ListView lv = bv.findViewById(R.id.bmlistview);
        idle();
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("01", rowText(lv, 0, R.id.bookmark_num));
        assertEquals("Top", rowText(lv, 0, R.id.bookmark_desc));
        assertEquals(kr.velrovio.tools.BKTools.getStringFromTime(t, true), rowText(lv, 0, R.id.bookmark_position));
        assertEquals("00:00:40", rowText(lv, 1, R.id.bookmark_position));
        assertTrue(Pump.until(() -> ((ImageView) lv.getChildAt(1).findViewById(R.id.videoImage)).getDrawable() != null, 5000));
        assertNull(((ImageView) lv.getChildAt(0).findViewById(R.id.videoImage)).getDrawable());

        click(bv, R.id.btnBookmarkAdd);                    // the same time again
        assertEquals(a.getString(R.string.error_same_bookmarktime),
                org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The rejected duplicate leaves the list at two rows.
        assertEquals(2, lv.getAdapter().getCount());

        // A long press on row 0 opens the title dialog, and the new title replaces the old one in
        // place.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
        typeAndOk("Address");
        idle();
        assertEquals("Address", rowText(lv, 0, R.id.bookmark_desc));

        // The negative button cancels the delete, so the count stays at 2. The positive button
        // removes the seeded row and leaves only the retitled one.
        lv.getChildAt(1).findViewById(R.id.bookmark_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, lv.getAdapter().getCount());
        lv.getChildAt(1).findViewById(R.id.bookmark_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Address", rowText(lv, 0, R.id.bookmark_desc));
    }
}
