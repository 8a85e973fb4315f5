/*
 * Runs a pose trace over a 5000-byte zero-filled input and checks both the output file and the
 * progress messages. Progress goes to the static BKSwingTrace.mHandler, which the test sets to a
 * main-looper Handler recording what:arg1/arg2 and clears afterwards.
 */
package kr.velrovio.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BKSwingTraceTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    // as runPoseTracer_new: (media file, output file, four pose times, info), progress to mHandler
    @Test
    public void poseTraceWritesOutputAndReportsProgress() throws Exception {
        List<String> progress = new ArrayList<>();
        BKSwingTrace.mHandler = new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message msg) { progress.add(msg.what + ":" + msg.arg1 + "/" + msg.arg2); }
        };
        File in = tmp.newFile("swing.mp4");
        Files.write(in.toPath(), new byte[5000]);
        File out = new File(tmp.getRoot(), "swing_pose.mp4");
        BKSwingTrace trace = new BKSwingTrace();
        // The four pose times go in ascending order, 100, 600, 900, 1200; the call returns 1 here.
        assertEquals(1, trace.runPoseTrace(in.getPath(), out.getPath(), 100, 600, 900, 1200, new S_BKSWINGINFO()));
        // Idling delivers the posted progress messages before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        // The output is the same size as the input, 5000 bytes.
        assertEquals(5000, out.length());
        assertEquals(10, progress.size());
        // Ten messages arrive; the last has what 2, with arg1 and arg2 both 100.
        assertEquals("2:100/100", progress.get(9));
        BKSwingTrace.mHandler = null;
    }
}
