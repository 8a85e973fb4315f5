/*
 * Exercises the player's drawing layer: startPlayer puts a clip on storage, launches the player
 * from MainActivity and waits for its jog panel, and openDraw presses the draw button to reach the
 * BKDrawView. Tests choose tools, tap palette swatches, move seek bars and send synthetic touches
 * through touch, drag and pick, each followed by one display frame. Results are checked on the
 * drawn objects' fields and by rendering one item into a fresh 640x360 canvas whose ShadowCanvas
 * records the lines, rects, ovals, paths, arcs and text it received. A test purchase on
 * BillingClient unlocks paid tools and is cleared after each test.
 */
package kr.velrovio.iclooplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.android.billingclient.api.BillingClient;

import java.io.File;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.host.Pump;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;

/** The drawing layer inside the player, opened from its draw button and driven by touches. */
@RunWith(RobolectricTestRunner.class)
public class DrawViewTest {
    // the swatches of BKSpectrumPalette, left to right
    static final int[] PALETTE = {Color.WHITE, Color.BLACK, 0xFFF44336, 0xFFFF9800, 0xFFFFEB3B, 0xFF4CAF50, 0xFF2196F3, 0xFF9C27B0};

    @After
    public void tearDown() {
        // Clears the subscription so a purchase set in one test does not unlock tools in the next.
        BillingClient.setTestPurchase(BillingClient.SkuType.SUBS, null);
    }

    /** The main screen (with a video on storage) starts the player for it, as a tap in its list does. */
    static BKVideoBaseActivity startPlayer() throws Exception {
        // A landscape screen of 640x360 dp.
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land");
        BKBillingActivity.mDB_main = null;      // this test's database, not a former test's
        File video = MainActivityTest.putVideo("DCIM/SwingClips", "drive.mp4");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // StartPlayer only asks MainActivity to start the player; the started intent is taken from
        // the shadow and the player built from it.
        BKVideoBaseActivity.StartPlayer(main, video.getPath(), null, false);
        Intent intent = shadowOf(main).getNextStartedActivity();
        BKVideoBaseActivity a = Robolectric.buildActivity(BKVideoActivity.class, intent).setup().get();
        // onRunPlayer shows the jog panel once the media runs
        assertTrue(Pump.until(() -> a.findViewById(R.id.viewmode_jogshutle).getVisibility() == View.VISIBLE, 10000));
        return a;
    }

    // a display frame: the player's render loop keeps one always asked for, so layout waits for it
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Pump.FRAME);
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now; meta state 0.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // Returned to the pool once dispatched.
        e.recycle();
    }

    static void drag(View v, float x0, float y0, float x1, float y1) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        // One move at the midpoint: a drag from (30, 300) to (150, 340) passes (90, 320).
        touch(v, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
        touch(v, MotionEvent.ACTION_MOVE, x1, y1);
        touch(v, MotionEvent.ACTION_UP, x1, y1);
        idle();
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    static void click(android.app.Activity a, int id) {
        // The decor view finds ids anywhere in the window, not only in one panel.
        click(a.getWindow().getDecorView(), id);
    }

    static BKDrawView openDraw(BKVideoBaseActivity a) {
        click(a, R.id.btnModeDraw);
        // The draw layer is visible after the button.
        assertTrue(a.mDrawLayerView.isVisibleLayer());
        return a.mDrawLayerView;
    }

    /** A tap on a swatch of a palette. */
    static void pick(View palette, int swatch) {
        // A width of 0 before layout would put every tap at x = 0.
        assertTrue(Pump.until(() -> palette.getWidth() > 0, 1000)); // laid out
        // The swatch's centre: with a width of 400 and 8 swatches, swatch 2 is tapped at 2.5 * 400
        // / 8 = 125.
        float x = (swatch + 0.5f) * palette.getWidth() / PALETTE.length;
        touch(palette, MotionEvent.ACTION_DOWN, x, palette.getHeight() / 2f);
        touch(palette, MotionEvent.ACTION_UP, x, palette.getHeight() / 2f);
        idle();
    }

    /** Types the text into the text dialog and presses OK. */
    static void enterText(String text) {
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dlg).getView()).setText(text);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Points are kept as shares of the view, so a pixel may be lost on the way. */
    static void near(Rect expected, Rect actual) {
        // Each edge may differ by at most 1 pixel.
        assertTrue(expected + " vs " + actual, Math.abs(expected.left - actual.left) <= 1 && Math.abs(expected.top - actual.top) <= 1
                && Math.abs(expected.right - actual.right) <= 1 && Math.abs(expected.bottom - actual.bottom) <= 1);
    }

    /** What the item draws on the screen canvas. */
    static ShadowCanvas render(BKObjectItem item) {
        // A fresh canvas per call, so the shadow's history holds only this item's draws.
        Canvas c = new Canvas(Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
        item.draw(c, true, false);
        return shadowOf(c);
    }

    @Test
    public void eachToolDrawsItsShapeInThePaletteColourAndPanelWidth() throws Exception {
        BKDrawView d = openDraw(startPlayer());
        // Each pair is a tool button and the shape type it makes, such as 1 for the rectangle and
        // 2 for the circle.
        int[][] tools = {{R.id.btnDrawLine, 3}, {R.id.btnDrawLineArrow, 6}, {R.id.btnDrawRectangle, 1},
                {R.id.btnDrawCircle, 2}, {R.id.btnDrawTriangle, 7}, {R.id.btnDrawBezier, 10},
                {R.id.btnDrawBezier2, 11}, {R.id.btnDrawFree, 0}, {R.id.btnDrawFreeArrow, 5}};
        for (int i = 0; i < tools.length; i++) {
            click(d, tools[i][0]);
            assertEquals(tools[i][1], d.getSelectedObject().nShapeType);
            // Swatches 1 to 7 in turn, never white at 0; the ninth tool, i = 8, gets 1 + 8 % 7 =
            // 2.
            pick(d.findViewById(R.id.paletteBkgColor), 1 + i % 7);
            ((SeekBar) d.findViewById(R.id.seekStrokeWidth)).setProgress(10 + i);
            // Only the two arrow types, 6 and 5, get an arrow end.
            if (tools[i][1] == 6 || tools[i][1] == 5)
                click(d, R.id.chkArrowEnd);
            if (tools[i][1] == 0 || tools[i][1] == 5)       // a pen stroke in the free lower left
                drag(d, 30, 300 - 10 * i, 150, 340 - 10 * i);
        }
        // Nine tools, nine objects.
        assertEquals(tools.length, d.getObjectSize());
        for (int i = 0; i < tools.length; i++) {
            BKObjectItem it = d.getObject(i);
            ShadowCanvas sc = render(it);
            Paint p;
            int paths = sc.getPathPaintHistoryCount();
            switch (it.nShapeType) {                                // the stroke, drawn last
                case 3: p = sc.getDrawnLine(1).paint; assertEquals(0, paths); break;
                case 6: p = sc.getDrawnLine(1).paint; assertEquals(2, paths); break;   // + arrow head
                case 1: p = sc.getLastDrawnRect().paint; break;
                case 2: p = sc.getDrawnOval(sc.getOvalPaintHistoryCount() - 1).paint; break;
                case 0: p = sc.getDrawnPathPaint(paths - 1); assertEquals(2, paths); break;
                case 5: p = sc.getDrawnPathPaint(paths - 1); assertEquals(4, paths); break;    // + arrow heads
                default: p = sc.getDrawnPathPaint(paths - 1);
            }
            // Only RGB is compared; the mask drops alpha.
            assertEquals(PALETTE[1 + i % 7] & 0xFFFFFF, p.getColor() & 0xFFFFFF);
            // Each object keeps its own width, 10 + i.
            assertEquals(10 + i, p.getStrokeWidth(), 0.01);
        }
        // a new shape starts with the last colour and width chosen
        click(d, R.id.btnDrawLine);
        // The last tool, i = 8, left swatch 2 and width 18.
        assertEquals(PALETTE[1 + (tools.length - 1) % 7], d.getSelectedObject().nShapeColor);
        assertEquals(10 + tools.length - 1, d.getSelectedObject().fShapeWidth, 0.01);

        // text: typed in the dialog, coloured from the text palette
        touch(d, MotionEvent.ACTION_DOWN, 30, 150);                 // nothing there: no selection
        idle();
        click(d, R.id.btnDrawText);
        enterText("Top\nof swing");
        BKObjectItem text = d.getSelectedObject();
        // Type 9 is text.
        assertEquals(9, text.nShapeType);
        pick(d.findViewById(R.id.paletteTextColor), 2);
        ShadowCanvas sc = render(text);
        assertEquals("Top", sc.getDrawnTextEvent(0).text);
        // The newline splits the text into two drawn lines.
        assertEquals("of swing", sc.getDrawnTextEvent(1).text);
        // Compared with alpha, unlike the shape colours.
        assertEquals(PALETTE[2], sc.getDrawnTextEvent(0).paint.getColor());
    }

    @Test
    public void protractorsAndTextBackgroundNeedTheirPurchase() throws Exception {
        BKDrawView d = openDraw(startPlayer());
        click(d, R.id.btnDrawAngler);
        // Without the purchase the angle tool adds no object and shows the purchase notice.
        assertEquals(0, d.getObjectSize());
        assertEquals(d.getContext().getString(R.string.notice_buy_protector),
                ((android.widget.TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtDescription)).getText().toString());
        click(d, R.id.btnDrawText);
        enterText("Grip");
        click(d, R.id.btnTextType02);
        // Text type 2 stays locked: the type remains 0.
        assertEquals(0, d.getSelectedObject().nTextType);
        MainActivity.bShowListBanner = true;                       // banners show: the shadow is locked too
        click(d, R.id.btnTextShadow02);
        assertEquals(0, d.getSelectedObject().nTextShadow);

        // the subscription, restored by the app when it starts
        BillingClient.setTestPurchase(BillingClient.SkuType.SUBS, BKBillingActivity.ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH);
        d = openDraw(startPlayer());
        click(d, R.id.btnDrawTriangleAngler);
        ShadowCanvas sc = render(d.getSelectedObject());
        // One arc per corner of the triangle.
        assertEquals(3, sc.getArcPaintHistoryCount());
        int sum = 0;
        for (int i = 0; i < 3; i++)
            sum += Integer.parseInt(sc.getDrawnTextEvent(i).text);      // the angles of the triangle
        // Rounded angles need not total exactly 180: 59 + 60 + 60 = 179 passes.
        assertTrue("angles " + sum, sum >= 177 && sum <= 180);
        click(d, R.id.btnDrawAngler);
        assertEquals(4, d.getSelectedObject().nShapeType);
        // The single angle tool draws one arc.
        assertEquals(1, render(d.getSelectedObject()).getArcPaintHistoryCount());

        click(d, R.id.btnDrawText);
        enterText("Grip");
        click(d, R.id.btnTextType02);
        click(d, R.id.btnTextShadow02);
        BKObjectItem text = d.getSelectedObject();
        assertEquals(1, text.nTextType);
        // With the subscription both text styles take effect.
        assertEquals(1, text.nTextShadow);
        pick(d.findViewById(R.id.paletteBkgColor), 6);
        assertEquals(PALETTE[6] & 0xFFFFFF, render(text).getDrawnRect(0).paint.getColor() & 0xFFFFFF);   // text box
    }

    @Test
    public void aShapeIsSelectedMovedResizedDeletedUndoneRedoneAndAllErased() throws Exception {
        BKDrawView d = openDraw(startPlayer());
        click(d, R.id.btnDrawRectangle);
        // The new rectangle's bounds, used as the targets for taps and drags.
        Rect r = d.getSelectedObject().getCrop();
        drag(d, 30, 330, 30, 330);                                  // a tap beside it
        assertNull(d.getSelectedObject());
        // A tap on its centre selects it, as index 0.
        drag(d, r.centerX(), r.centerY(), r.centerX(), r.centerY()); // a tap on it
        assertEquals(0, d.getSelectedObjectIndex());

        // Moves it by 30 right and 10 up.
        drag(d, r.centerX(), r.centerY(), r.centerX() + 30, r.centerY() - 10);
        Rect moved = d.getSelectedObject().getCrop();
        near(new Rect(r.left + 30, r.top - 10, r.right + 30, r.bottom - 10), moved);
        drag(d, moved.right, moved.bottom, moved.right + 10, moved.bottom + 20);   // the corner
        BKObjectItem it = d.getSelectedObject();
        Rect sized = it.getCrop();
        near(new Rect(moved.left, moved.top, moved.right + 10, moved.bottom + 20), sized);
        assertEquals(sized.right, it.getPos()[3].x);                // the other corners follow
        assertEquals(sized.bottom, it.getPos()[2].y);

        click(d, R.id.btnDeleteItem);
        assertEquals(0, d.getObjectSize());
        // History so far: created, moved, resized, deleted. Undo brings back the resized shape, a
        // second undo the moved one.
        click(d, R.id.btnDrawUndo);
        assertEquals(sized, d.getObject(0).getCrop());
        click(d, R.id.btnDrawUndo);
        assertEquals(moved, d.getObject(0).getCrop());
        click(d, R.id.btnDrawRedo);
        assertEquals(sized, d.getObject(0).getCrop());
        // The second redo reapplies the delete; the undo after it brings the shape back for the
        // erase-all check.
        click(d, R.id.btnDrawRedo);
        assertEquals(0, d.getObjectSize());
        click(d, R.id.btnDrawUndo);

        click(d, R.id.btnDrawEraseAll);
        // Cancel keeps the one object.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, d.getObjectSize());
        click(d, R.id.btnDrawEraseAll);
        // Confirm removes everything.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, d.getObjectSize());
    }

    @Test
    public void aTappedFreeArrowARightAlignedTextAndARemovalBelowTheSelection() throws Exception {
        BKDrawView d = openDraw(startPlayer());
        click(d, R.id.btnDrawFreeArrow);
        click(d, R.id.chkArrowEnd);
        drag(d, 30, 300, 30, 300);                                  // a tap: a stroke of no length
        assertEquals(2, render(d.getObject(0)).getPathPaintHistoryCount());    // no room for an arrow head

        click(d, R.id.btnDrawLine);
        click(d, R.id.btnDrawRectangle);                            // selected: the third
        d.removeObject(1);                                          // the line, below it
        // Removing an object below the selection moves the selected index from 2 to 1.
        assertEquals(1, d.getSelectedObjectIndex());
        assertEquals(1, d.getSelectedObject().nShapeType);

        click(d, R.id.btnDrawText);
        enterText("Top\nof swing");
        BKObjectItem text = d.getSelectedObject();
        text.nTextAlign = 2;                                        // right: each line ends at the box's right edge
        ShadowCanvas sc = render(text);
        // Each line's x is at the inner box's right edge, within half a pixel.
        assertEquals(text.getCrop_inside().right, sc.getDrawnTextEvent(0).x, 0.5);
        assertEquals(text.getCrop_inside().right, sc.getDrawnTextEvent(1).x, 0.5);
    }

    @Test
    public void aMosaicOverAZoomedAndPannedVideoIsMadeAtTheFrameSize() throws Exception {
        BKVideoBaseActivity a = startPlayer();
        View root = PlayerJobsTest.root(a);
        a.mPageGuide02.findViewById(R.id.btnCloseNeverShow).performClick();   // the guide over the video
        float y = root.getHeight() / 2f;
        // A pinch at the view's centre, then a drag across it, zooms and pans the video.
        PlayerJobsTest.pinch(root, root.getWidth() / 2f, y, 40, 100);
        Thread.sleep(350);
        PlayerJobsTest.drag(root, 20, y, root.getWidth() - 20, y, 4);
        assertTrue(Pump.until(() -> a.mVSurface.getDrawDestRect().left > 0, 5000));   // the video's left edge inside the view
        BKDrawView d = openDraw(a);
        d.findViewById(R.id.btnDrawMosaic).performClick();
        idle();
        Bitmap mask = d.getMaskBitmap(1);
        // The mask has the captured frame's size, not the view's.
        assertEquals(a.mVSurface.getCapturedWidth(), mask.getWidth());
        assertEquals(a.mVSurface.getCapturedHeight(), mask.getHeight());
    }

    @Test
    public void theMosaicMaskAndADrawingMadeWhileRecordingGoToThePlayer() throws Exception {
        BKVideoBaseActivity a = startPlayer();
        BKDrawView d = openDraw(a);
        d.findViewById(R.id.btnDrawMosaic).performClick();
        // Mask type 1 is the mosaic.
        assertEquals(1, d.getSelectedObject().nMaskType);
        // The mask change is posted as a message; the idle below handles it.
        assertTrue(a.mHandler.hasMessages(BKBaseDrawView.CHANGE_MASK_MOSAIC));
        idle();
        Bitmap mask = d.getMaskBitmap(1);                          // handed to applyMask at the frame size
        // A one-channel alpha mask.
        assertEquals(Bitmap.Config.ALPHA_8, mask.getConfig());
        assertEquals(a.mVSurface.getCapturedWidth(), mask.getWidth());
        assertEquals(a.mVSurface.getCapturedHeight(), mask.getHeight());
        ((SeekBar) d.findViewById(R.id.seekEffectValue)).setProgress(80);
        // Progress 80 gives an alpha of 0.8.
        assertEquals(0.8f, d.getSelectedObject().fShapeAlpha, 0.001);
        // A change of strength posts the mask change again.
        assertTrue(a.mHandler.hasMessages(BKBaseDrawView.CHANGE_MASK_MOSAIC));
        click(d, R.id.btnDeleteItem);

        click(a, R.id.btnRecord2);                                  // nothing drawn: no overlay
        assertTrue(a.mVSurface.isRecord());
        // The recording shows the watermark at 1280x720 but, with nothing drawn, no overlay.
        assertTrue(Pump.until(() -> PlayerJobsTest.watermarked(1280, 720), 5000));
        assertFalse(PlayerJobsTest.overlaid(1280, 720));
        click(d, R.id.btnDrawLine);                                 // 112: the drawing joins the recording (1280x720: landscape)
        assertTrue(Pump.until(() -> PlayerJobsTest.overlaid(1280, 720), 5000));
        // Ends the recording.
        click(a, R.id.btnRecordStop2);
    }
}
