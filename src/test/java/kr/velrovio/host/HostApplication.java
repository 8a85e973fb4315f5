/*
 * Starts what the test device needs before the app's code runs: Firebase and Facebook init, a
 * media-store provider under MediaStore.AUTHORITY, a reset of WindowSurfaces' surface count, and a
 * microphone source that gives silence at real-time pace. MediaStoreHost answers each query by
 * walking external storage for video files. It then adds any still-existing video path the app
 * passed to the media scanner.
 */
package kr.velrovio.host;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The device side of the app's host under Robolectric (robolectric.properties names it): what a
 * phone starts before the app, which Robolectric does not. The libraries' init providers (Firebase,
 * Facebook), the system's media store, and the microphone: silence, given as fast as a real one
 * gives sound (Robolectric's AudioRecord answers every read at once).
 */
public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        FacebookSdk.sdkInitialize(this);
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // Creating the provider with this authority lets the app's MediaStore queries resolve to
        // MediaStoreHost.
        Robolectric.buildContentProvider(MediaStoreHost.class).create(info);
        // Robolectric makes a new Application for each test, so this resets a surface count a
        // former test left behind.
        WindowSurfaces.newDevice();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                // Never writes past the buffer's remaining space, even when size asks for more.
                int n = Math.min(size, buffer.remaining());
                try {
                    // Sleeps as long as n bytes of 16-bit PCM would take to record. At 44100 Hz
                    // mono, 4410 bytes take 4410 * 1000 / 88200 = 50 ms.
                    Thread.sleep(n * 1000L / (record.getSampleRate() * record.getChannelCount() * 2L));
                } catch (InterruptedException e) {
                    // An interrupt ends the read with nothing written, returning 0.
                    return 0;
                }
                // Zero bytes are silence.
                buffer.put(new byte[n]);
                return n;
            }
        });
    }

    /** The system's media store: the videos on shared storage, and every path the app had scanned. */
    public static class MediaStoreHost extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // LinkedHashSet keeps the order paths were found and drops a scanned path already
            // found on storage.
            Set<String> paths = new LinkedHashSet<>();
            collect(Environment.getExternalStorageDirectory(), paths);
            for (String p : ShadowMediaScannerConnection.getSavedPaths())
                if (isVideo(p) && new File(p).isFile()) paths.add(p);
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Video.VideoColumns.DATA, MediaStore.Video.Media.DISPLAY_NAME});
            for (String p : paths) c.addRow(new Object[]{p, new File(p).getName()});
            return c;
        }

        private static void collect(File dir, Set<String> paths) {
            // A null directory, or a listFiles that returns null, ends that branch with nothing
            // added.
            File[] files = dir == null ? null : dir.listFiles();
            if (files == null) return;
            for (File f : files) {
                if (f.isDirectory()) collect(f, paths);
                else if (isVideo(f.getName())) paths.add(f.getAbsolutePath());
            }
        }

        private static boolean isVideo(String name) {
            // Compares in lower case, so "CLIP.MP4" counts as a video.
            String n = name.toLowerCase();
            return n.endsWith(".mp4") || n.endsWith(".mov") || n.endsWith(".3gp") || n.endsWith(".mkv");
        }

        /**
         * The store is read-only: insert gives null, and update and delete change 0 rows.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
