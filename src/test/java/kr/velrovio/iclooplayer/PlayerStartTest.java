/*
 * Robolectric test that launches the player through BKVideoBaseActivity.StartPlayer from a plain
 * host activity and checks the intent it sends: the target class and the "file", "file2" and
 * "usingstream" extras. It then builds that target activity from the same intent and checks its
 * layout and its file fields. A null second file must pick BKVideoActivity, and a second file must
 * pick BKVideoCompareActivity.
 */
package kr.velrovio.iclooplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerStartTest {

    // StartPlayer from an activity, as MainActivity calls it; the player built from the intent it sent
    private BKVideoBaseActivity start(Class<?> expected, String main, String sub) {
        // A bare Activity is enough as the caller; its shadow records the started intent instead
        // of launching it.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        BKVideoBaseActivity.StartPlayer(from, main, sub, false);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        assertEquals(main, intent.getStringExtra("file"));
        assertEquals(sub, intent.getStringExtra("file2"));
        // The default of true makes this fail when the extra is absent, so it proves that false
        // was actually written.
        assertFalse(intent.getBooleanExtra("usingstream", true));
        return (BKVideoBaseActivity) Robolectric.buildActivity(expected.asSubclass(Activity.class), intent).setup().get();
    }

    @Test
    public void startPlayerOpensSingleOrComparePlayerWithItsLayout() throws Exception {
        // The cache directory is a writable place for the two fake videos; 1024 bytes each makes
        // them existing, non-empty files.
        File dir = Robolectric.buildActivity(Activity.class).get().getCacheDir();
        File a = new File(dir, "swing_a.mp4"), b = new File(dir, "swing_b.mp4");
        for (File f : new File[]{a, b})
            try (FileOutputStream out = new FileOutputStream(f)) { out.write(new byte[1024]); }

        BKVideoBaseActivity single = start(BKVideoActivity.class, a.getPath(), null);
        assertNotNull(single.findViewById(R.id.rootview));
        assertEquals(a.getPath(), single.strFileURLMain);

        BKVideoBaseActivity compare = start(BKVideoCompareActivity.class, a.getPath(), b.getPath());
        assertNotNull(compare.findViewById(R.id.rootview));
        assertEquals(b.getPath(), compare.strFileURLSub);
    }
}
