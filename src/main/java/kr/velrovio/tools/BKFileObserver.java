/*
 * Watches a whole folder tree for finished writes, moves and deletions, where a single
 * FileObserver covers only one folder. startWatching walks the tree breadth-first and arms one
 * BKSingleFileObserver per folder, and each of those forwards its events to this object's onEvent
 * with the full path. stopWatching stops and drops them all, after which startWatching can rebuild
 * the set.
 */
package kr.velrovio.tools;

import android.os.Environment;
import android.os.FileObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BKFileObserver extends FileObserver
{
    static final String TAG = "BKFileObserver";
    /**
     * Events reported: a written file closed, moves out of and into a folder, deletions, and the
     * watched folder itself deleted or moved.
     */
    static final int filter = CLOSE_WRITE | MOVED_FROM | MOVED_TO | DELETE | DELETE_SELF | MOVE_SELF;

    final static String MEDIA_PATH = Environment.getExternalStorageDirectory().getPath();

    private List<BKSingleFileObserver> mObservers;
    private String mPath;
    private int mMask;

    public BKFileObserver(String path) {
        super(path, filter);
        mPath = path;
        mMask = filter;
    }

    // Watches the root folder and every non-hidden subfolder with its own observer
    @Override
    public void startWatching() {
        // A second call while watching does nothing; the tree is listed only here, so folders
        // created later are watched only after stopWatching and then startWatching.
        if (mObservers != null)
            return;

        mObservers = new ArrayList<>();
        ArrayList<String> list = new ArrayList<>();
        list.add(mPath);

        while (list.size() > 0)
        {
            // Taking from the head of the list gives breadth-first order; a folder whose listing
            // fails is still watched, but its children are not visited.
            String parent = list.remove(0);
            BKSingleFileObserver observer = new BKSingleFileObserver(this, parent, mMask);
            observer.startWatching();
            mObservers.add(observer);
            File newdir = new File(parent);
            File[] files = newdir.listFiles();
            if(files==null) continue;
            for (int i = 0; i < files.length; ++i)
            {
                if (files[i].isDirectory())
                {
                    String folderName = files[i].getName().toLowerCase();
                    String fullPath = files[i].getPath().toLowerCase();
                    // The full path is compared with the storage root's Android and data folders;
                    // the "." test on the folder name also covers "..".
                    if(fullPath.startsWith(MEDIA_PATH.toLowerCase()+"/android")
                            ||fullPath.startsWith(MEDIA_PATH.toLowerCase()+"/data")
                            ||folderName.startsWith(".")
                            ||folderName.startsWith("..")) continue;

                    list.add(files[i].getPath());
                }
            }
        }
    }

    @Override
    public void stopWatching() {
        if (mObservers == null)
            return;

        for (int i = 0; i < mObservers.size(); ++i)
            mObservers.get(i).stopWatching();

        mObservers.clear();
        mObservers = null;
    }

    @Override
    public void onEvent(int event, String path)
    {

    }


    private class BKSingleFileObserver extends FileObserver
    {
        private String mPath;
        private BKFileObserver parent = null;

        public BKSingleFileObserver(BKFileObserver parent, String path, int mask)
        {
            super(path, mask);
            mPath = path;
            this.parent = parent;
        }

        // Forwards the event to the parent with the full path
        @Override
        public void onEvent(int event, String path) {
            String newPath = mPath + "/" + path;
            if(this.parent!= null)
                this.parent.onEvent(event, newPath);
        }
    }

}
