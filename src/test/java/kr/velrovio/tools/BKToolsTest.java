/*
 * Unit checks for BKTools helpers under Robolectric, in separate groups: expiry dates, the
 * encoding and decoding of auth strings, path splitting and the app's folder layout, copying a
 * video into the media folder, number and size formatting, and JSON parsing into BKDeviceInfo. The
 * folder helpers are expected to create the directories they return, which the isDirectory
 * assertions check.
 */
package kr.velrovio.tools;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BKToolsTest {

    /**
     * Gives the local date nOffset days from today as yyyy-MM-dd; Locale.US fixes the output form
     * whatever the default locale is.
     */
    private static String day(int nOffset) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, nOffset);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime());
    }

    @Test
    public void expiryDateGrantsUntilTheEndOfTheGivenDay() {
        // Yesterday fails while today passes, so a date stays valid through its whole day; empty,
        // null and non-date text all count as expired.
        assertFalse(BKTools.checkExpireDate(day(-1)));
        assertTrue(BKTools.checkExpireDate(day(0)));
        assertTrue(BKTools.checkExpireDate(day(30)));
        assertFalse(BKTools.checkExpireDate(""));
        assertFalse(BKTools.checkExpireDate(null));
        assertFalse(BKTools.checkExpireDate("unlimited"));
    }

    @Test
    public void authinfoRoundTripAndBadReply() {
        // With non-ASCII text and ?>> in the value, the encoding is still expected to use only
        // letters, digits, '-' and '_', with no '=' padding.
        String json = "{ \"uuid\":\"a1\", \"name\":\"골프 스윙?>>\" }";
        String enc = BKTools.makeAuthString(RuntimeEnvironment.getApplication(), json);
        assertTrue(enc, enc.matches("[A-Za-z0-9_-]+"));
        assertEquals(json, BKTools.makeAuthResult(enc));
        // Decoding also accepts restored padding and a trailing newline: for an encoded length of
        // 22, 22 % 4 = 2, so two '=' signs are added before the newline.
        assertEquals(json, BKTools.makeAuthResult(enc + "==".substring(0, (4 - enc.length() % 4) % 4) + "\n"));
        // A reply that is not in the encoded form, such as a plain JSON error, decodes to an empty
        // string, as null does.
        assertEquals("", BKTools.makeAuthResult("{\"return\":0}"));
        assertEquals("", BKTools.makeAuthResult(null));
    }

    @Test
    public void fileNamesAndFolders() {
        // The name is split off at the last slash and the extension at the last dot of that name,
        // so c.d.mp4 gives title c.d and extension mp4.
        assertEquals("c.d.mp4", BKTools.getOnlyFilename("/a/b/c.d.mp4"));
        assertEquals("/a/b", BKTools.getOnlyFilepath("/a/b/c.d.mp4"));
        assertEquals("mp4", BKTools.getOnlyFileext("/a/b/c.d.mp4"));
        assertEquals("c.d", BKTools.getOnlyFiletitle("/a/b/c.d.mp4"));
        // A dot in a folder name does not count: readme has no extension, so the extension is null
        // and the title is the whole name.
        assertNull(BKTools.getOnlyFileext("/a/b.x/readme"));
        assertEquals("readme", BKTools.getOnlyFiletitle("/a/b.x/readme"));

        Context ctx = RuntimeEnvironment.getApplication();
        String down = BKTools.getDownloadFilename(ctx, "clip.mp4");
        assertEquals(BKTools.getProswingPath(ctx) + "/clip.mp4", down);
        assertTrue(new File(BKTools.getOnlyFilepath(down)).isDirectory());
        assertTrue(BKTools.getGhostPath(ctx).startsWith(BKTools.getRootPath(ctx) + "/"));
        assertTrue(new File(BKTools.getGhostPath(ctx)).isDirectory());
        // A capture name is the video title, an underscore and the millisecond position plus .jpg
        // in the private folder: /x/swing.mp4 at 1500 gives swing_1500.jpg.
        assertEquals(BKTools.getPrivatePath(ctx) + "/swing_1500.jpg", BKTools.getCaptureFilename(ctx, "/x/swing.mp4", 1500));

        String movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
        String rec = BKTools.getNewVideoFilename(ctx);
        assertTrue(rec, rec.matches(movies + "/[^/]+/\\d{8}_\\d{6}\\.mp4"));
        assertTrue(new File(BKTools.getOnlyFilepath(rec)).isDirectory());
    }

    @Test
    public void newVideoIsCopiedIntoTheMediaFolder() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String src = BKTools.getDownloadFilename(ctx, "tracer1.mp4");
        java.nio.file.Files.write(new File(src).toPath(), new byte[]{1, 2, 3});
        String dst = BKTools.addNewFileVideo(ctx, src);
        assertEquals(BKTools.getOnlyFilepath(BKTools.getNewVideoFilename(ctx)) + "/tracer1.mp4", dst);
        assertEquals(3, new File(dst).length());
        // Deleting the source leaves the copy in place, so the file was copied, not moved.
        assertTrue(BKTools.delete_file(ctx, src));
        assertFalse(BKTools.isExistFile(src));
        assertEquals(dst, BKTools.addNewFileVideo(ctx, dst));
        assertTrue(BKTools.isExistFile(dst));
    }

    @Test
    public void numbersAndTexts() {
        assertEquals(12, BKTools.StringToInt(" 12 "));
        assertEquals(0, BKTools.StringToInt("12a"));
        assertEquals(0, BKTools.StringToInt(null));
        assertEquals("01:05", BKTools.makeDurationFromSec(65));
        assertEquals("1:02:05", BKTools.makeDurationFromSec(3725));
        // Milliseconds are cut to whole seconds, so 65999 gives 00:01:05; with false there is no
        // hour part, and 3725000 ms shows as 62 minutes 5 seconds.
        assertEquals("00:01:05", BKTools.getStringFromTime(65999, true));
        assertEquals("62:05", BKTools.getStringFromTime(3725000, false));
        // Sizes step by 1024 with one decimal: 1536 / 1024 = 1.5 KB, and 12900000 / 1048576 ≈
        // 12.30 MB.
        assertEquals("512 B", BKTools.getStringFromSize(512));
        assertEquals("1.5 KB", BKTools.getStringFromSize(1536));
        assertEquals("12.3 MB", BKTools.getStringFromSize(12900000));
    }

    @Test
    public void parsesDeviceInfoWithItsSerializedNames() {
        // The JSON keys differ from the Java fields (return to ret, extend_menu to mExtMenu,
        // menu_url to link), and the quoted "3" must still fill an Integer.
        BKDeviceInfo info = BKTools.parseJson("{\"return\":0, \"download_waittime\":\"3\", "
                + "\"extend_menu\":[{\"menu_title\":\"Search\",\"menu_url\":\"http://search.example/\"}], "
                + "\"feature_info\":{\"download\":\"2099-12-31\"}}", BKDeviceInfo.class);
        assertEquals(0, info.ret.intValue());
        assertEquals(3, info.download_waittime.intValue());
        assertEquals("http://search.example/", info.mExtMenu.get(0).link);
        assertEquals("2099-12-31", info.feature_info.download);
        assertNull(info.feature_info.protractor);
        assertNull(BKTools.parseJson("{\"return\":", BKDeviceInfo.class));
    }
}
