/*
 * Drives BKCore through one playback session on a hand-built MP4 header, and checks that a render
 * view made in code gets its surface. The first test puts a main-looper Handler into the static
 * BKCore.mHandler to record each message's what and arg1. It idles the looper after each speed
 * change so those messages arrive before the asserts. It clears the handler at the end, because
 * the field outlives the test.
 */
package kr.velrovio.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

@RunWith(RobolectricTestRunner.class)
public class BKCoreTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** an mp4 moov box only: 10 s, one 640x360 track turned 90 degrees */
    private File mp4() throws Exception {
        // The buffer is the whole file. Moov's 8-byte header comes first, then a 108-byte mvhd
        // ending at 116, then a 100-byte trak holding a 92-byte tkhd: 116 + 100 = 216.
        ByteBuffer b = ByteBuffer.allocate(216);
        // The mvhd timescale of 1000 and duration of 10000 give 10000 ms. position(116) skips
        // mvhd's remaining fields, which allocate leaves as zeros.
        b.putInt(216).put("moov".getBytes()).putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0)
                .putInt(1000).putInt(10000).position(116);
        b.putInt(100).put("trak".getBytes()).putInt(92).put("tkhd".getBytes());
        int tkhd = b.position();
        // Absolute puts leave the position unchanged. Counted from tkhd's payload start, matrix
        // entries b = 1.0 and c = -1.0 (16.16 fixed point) at +44 and +52 make the 90-degree turn.
        // Width and height at +76 and +80 are also 16.16, so 640 << 16 reads back as 640.
        b.putInt(tkhd + 44, 0x10000).putInt(tkhd + 52, -0x10000).putInt(tkhd + 76, 640 << 16).putInt(tkhd + 80, 360 << 16);
        File f = tmp.newFile("clip.mp4");
        Files.write(f.toPath(), b.array());
        return f;
    }

    @Test
    public void startedFileReportsSeekStepSpeedAndSection() throws Exception {
        List<Integer> events = new ArrayList<>(), values = new ArrayList<>();
        BKCore.mHandler = new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message msg) { events.add(msg.what); values.add(msg.arg1); }
        };
        String path = mp4().getPath();
        BKCore core = new BKCore();
        assertEquals(0, core.getStatus());
        // Status goes from 0 to PLAYING once the file starts.
        assertEquals(0, core.startFile(path, true));
        assertEquals(BKCore.BKSTATUS_E_PLAYING, core.getStatus());
        assertEquals(path, core.strFilename);
        S_BKMEDIAINFO info = new S_BKMEDIAINFO();
        core.getMediaInfo(info);
        assertEquals(10000, info.duration);
        assertEquals(640, info.width);
        assertEquals(360, info.height);
        assertEquals(90, info.rotation);

        // Speed 0 pauses playback, as the status check shows, and posts a speed-change event.
        core.setPlaySpeed(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.contains(BKCore.E_EVENT_PLAYSPEED_CHAGNES));
        assertEquals(BKCore.BKSTATUS_E_PAUSE, core.getStatus());
        // While paused, the seek lands exactly on 4000 because nothing moves the clock.
        assertEquals(0, core.seekTime(4000));
        assertEquals(4000, core.getCurrentTime());
        core.moveStep(1);
        core.moveStep(1);
        // Two steps move 4000 to 4066, 33 ms each. The repeated read shows the paused time stays
        // put between calls.
        assertEquals(4066, core.getCurrentTime());
        assertEquals(4066, core.getCurrentTime());

        core.setPlaySpeed(2.0f);
        shadowOf(Looper.getMainLooper()).idle();
        // arg1 carries the speed times 100, so 2.0 gives 200.
        assertEquals(200, (int) values.get(values.size() - 1));    // arg1: the speed x 100
        assertEquals(2.0f, core.getPlaySpeed(), 0);
        assertEquals(BKCore.BKSTATUS_E_PLAYING, core.getStatus());
        Thread.sleep(50);
        // At 2x, 50 ms of wall time must add at least 100 ms of media time.
        assertTrue(core.getCurrentTime() >= 4066 + 100);

        assertTrue(core.getSectionReplayType() < 0);
        // The section runs from 1000 to 1200 with type 1. The position was past 4166, yet within
        // 150 ms it must be pulled back into that range.
        core.setSectionReplay(true, 1000, 1200, 1);
        assertEquals(1, core.getSectionReplayType());
        Thread.sleep(150);
        long t = core.getCurrentTime();
        assertTrue(t >= 1000 && t <= 1200);
        // Passing false with -1 bounds turns section replay off, which the negative type confirms.
        core.setSectionReplay(false, -1, -1, 1);
        assertTrue(core.getSectionReplayType() < 0);

        assertTrue(core.extractThumbnailBitmap(path, "").getWidth() > 1);
        core.stopFile();
        assertEquals(BKCore.BKSTATUS_E_STOPPED, core.getStatus());
        // Releasing the native side and clearing the static handler keep this core's state out of
        // the next test.
        core.native_release();
        BKCore.mHandler = null;
    }

    @Test
    public void aRenderWindowMadeInCodeHasItsSurface() throws Exception {
        Class.forName(BKVRenderGL.class.getName());                // loads the renderer library
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The window is made in code, not inflated, and is set as the whole content view.
        BKVRender_Nativewindow w = new BKVRender_Nativewindow(a);
        a.setContentView(w);
        // 100 ms of looper time lets layout and the pre-draw pass run, which is when a laid-out
        // SurfaceView is given its surface.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNotNull(w.getSurface());                              // the window gave its holder a surface
    }
}
