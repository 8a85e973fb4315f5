/*
 * Writes a .big image list from two generated PNGs and reads it back byte for byte, then opens the
 * bundled default list copied out of the raw resources. Writing and reading use separate
 * BKImageList instances, so the read relies on the file alone.
 */
package kr.velrovio.core;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import kr.velrovio.iclooplayer.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BKImageListTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Makes a 4x4 solid-colour PNG. The two colours give two distinct byte arrays to compare.
     */
    private static byte[] png(int color) {
        Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    // as BKBigfileEditFragment rebuilds a list and MainActivity adds a downloaded png to it
    @Test
    public void bigFileMadeFromTwoPngsReadsThemBack() throws Exception {
        byte[][] pngs = {png(0xFFFF0000), png(0xFF00FF00)};
        String big = new File(tmp.getRoot(), "ghost.big").getPath();
        BKImageList list = new BKImageList();
        // An empty list file is made first, holding only the description; open then lets bodies be
        // appended to it.
        assertEquals(0, list.makebig_empty(big, "two frames"));
        assertEquals(0, list.open(big, "", false));
        for (byte[] p : pngs) {
            File f = tmp.newFile();
            Files.write(f.toPath(), p);
            assertEquals(0, list.addBody(f.getPath()));
        }
        // After closefiles the writer's length reads 0.
        list.closefiles();
        assertEquals(0, list.getLength());

        BKImageList read = new BKImageList();
        assertEquals(0, read.open(big, "", false));
        assertEquals(2, read.getLength());
        assertEquals(2, read.getRealLength());
        // The title comes back as the file name without ".big", and the description as it was
        // given.
        assertEquals("ghost", read.getTitle());
        assertEquals("two frames", read.getDesc());
        // No thumbnail was stored, so this is null.
        assertNull(read.getThumbItemData());
        for (int i = 0; i < 2; i++)
            assertArrayEquals(pngs[i], read.getItemData(read.getThumbItemData_index(i)));
    }

    // BKBigFileAdaptor copies R.raw.default01 to default01.big and opens it
    @Test
    public void bundledDefaultGhostOpens() throws Exception {
        File big = new File(tmp.getRoot(), "default01.big");
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.default01)) {
            Files.copy(in, big.toPath());
        }
        BKImageList list = new BKImageList();
        assertEquals(0, list.open(big.getPath(), "", false));
        assertEquals(1, list.getType());
        // The bundled list stores 8 items, but getLength counts 2.
        assertEquals(8, list.getRealLength());
        assertEquals(2, list.getLength());
        byte[] frame = list.getItemData(list.getThumbItemData_index(1));
        Bitmap bmp = BitmapFactory.decodeByteArray(frame, 0, frame.length);
        // The item at shown index 1 decodes as a 120x160 bitmap.
        assertEquals(120, bmp.getWidth());
        assertEquals(160, bmp.getHeight());
    }
}
