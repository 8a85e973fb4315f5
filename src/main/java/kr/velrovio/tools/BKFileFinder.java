/*
 * Walks external storage to find video files by name extension and feeds the results to a list
 * adapter. getFileList() empties the shared fileList and folderList and then recurses from the
 * storage root; each hit becomes a map with Name, Path and Folder keys and raises the count for
 * its parent folder. getListofInfolder picks the entries of one folder from those results, and
 * ListviewAdapter shows either folder counts or a file list while a background thread fills
 * thumbnail and metadata caches and asks the list to redraw on the main thread.
 */
package kr.velrovio.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class BKFileFinder {
    static final String TAG = "BKFileFinder";

    final String MEDIA_PATH = Environment.getExternalStorageDirectory().getPath();
    /**
     * Both collections are instance state filled during the recursion, so results persist between
     * scans until getFileList() clears them.
     */
    private ArrayList<HashMap<String, String>> fileList = new ArrayList<>();
    private HashMap<String, Integer> folderList = new HashMap<>();


    /**
     * Matched against the lowercased file name with endsWith, so .MP4 and .mp4 both count; the
     * first matching entry ends the test.
     */
    final String[] mVideoExt = {".mp4", ".mkv", ".avi",".3g2",".3gp",".3gpp",".amv",".mpv",".asf",".asx",".divx",".dmskm",".dpg",".dsf",".dts",".f4v",".flv",".flv",".k3g",".lmp4",".m2ts",".m2v",".m3u",".m3u8",".m4b",".m4p",".m4v",".mka",".mkv",".mod",".mov",".mp2v",".mp4",".mpc",".mpe",".mpeg",".mpg",".mpv2",".mqv",".mts",".mxf",".ogm",".ogv",".opus",".psb",".qt",".ram",".rm",".rmvb",".rpm",".rt",".sbv",".skm",".swf",".tp",".tpr",".ts",".vob",".wax",".webm",".wm",".wmp",".wmv",".wmx",".wtv",".wv",".wvx",".xspf"};
    final String[] mAudioExt = {".aac",".ac3",".amr",".ass",".eac3",".flac",".m2a",".tak",".m4a",".m1a",".m2t",".mp2",".mp3",".mpa",".ogg",".ra",".tta",".wav",".wma"};
    final String[] mETCExt = {".idx",".ape",".cda",".cue",".dpl",".dtshd", "dvr-ms",".evo",".ifo",".mpl",".mpls",".nsr",".nsv",".pls",".ttml",".usf",".vtt"};


    public HashMap<String, Integer> getFolderList(){
        return folderList;
    }

    public ArrayList<HashMap<String,String>> getFileList(){
        folderList.clear();
        fileList.clear();
        return getFileList(new File(MEDIA_PATH));
    }

    // Recursively collects video files below the folder and counts them per parent folder
    public ArrayList<HashMap<String,String>> getFileList(File aRootFolder){
        // listFiles returns null for a path that is not a readable folder; the method then returns
        // null, which nested calls ignore, so such a subfolder is skipped.
        File lstFileInfo[] = aRootFolder.listFiles();
        if (lstFileInfo == null) {
            return null;
        }
        String strFileName;
        boolean bVideo;
        final String RES_PATH_strKey = "Path";
        final String RES_PATH_strFolder = "Folder";
        final String RES_PATH_strFolderName = "Name";
        for (File child:lstFileInfo) {
            // Folders with a leading dot are not descended into; the recursion adds to the same
            // fileList and folderList instead of building separate lists.
            if (child.isDirectory() && !child.getName().startsWith(".")){
                getFileList(child);
            }

            strFileName = child.getName().toLowerCase();

            bVideo = false;
            for(String itx:mVideoExt){
                if(strFileName.endsWith(itx)){
                    bVideo = true;
                    break;
                }
            }

            if(bVideo) {
                HashMap<String, String> hsRet = new HashMap<String, String>();
                // Name holds the file's own name, Path its full path and Folder its parent path,
                // which is also the key used in folderList.
                hsRet.put(RES_PATH_strFolderName, child.getName());

                hsRet.put(RES_PATH_strKey, child.getPath());
                hsRet.put(RES_PATH_strFolder, child.getParent());
                fileList.add(hsRet);

                // Counts per parent folder: two videos in /sdcard/Movies leave folderList mapping
                // /sdcard/Movies to 2.
                if(folderList.containsKey(child.getParent())){
                    int nCount = folderList.get(child.getParent());
                    folderList.put(child.getParent(),  ++nCount );
                }else{
                    folderList.put(child.getParent(),  1);
                }

                strFileName = hsRet.get(RES_PATH_strFolderName);

                Log.d(TAG, "Path:" +child.getPath() +",  Parent:"+child.getParent());
            }

        }

        return fileList;
    }


    /**
     * Keeps the entries whose Folder value equals aCategory exactly, in their original order; the
     * maps are the same objects as in the input list, and no match yields an empty list.
     */
    public static ArrayList<HashMap<String,String>> getListofInfolder(ArrayList<HashMap<String,String>> aFileList, String aCategory){
        ArrayList<HashMap<String,String>> lstRet = new ArrayList<HashMap<String,String>>();
        final String RES_PATH_strFolder = "Folder";
        HashMap<String, String> aObj;

        for(int i=0; i< aFileList.size(); i++){
            aObj = aFileList.get(i);
            if(aObj.get(RES_PATH_strFolder).equals(aCategory)){
                lstRet.add(aObj);
            }
        }

        return lstRet;
    }

    /**
     * Filters the results of the last scan held in fileList.
     */
    public ArrayList<HashMap<String,String>> getListofInfolder( String aCategory){


        return getListofInfolder(fileList, aCategory);
    }




    /**
     * Has two modes chosen by constructor: the HashMap constructor sets folder mode with one row
     * per folder, the ArrayList constructor sets file mode with one row per file.
     */
    public static class ListviewAdapter extends BaseAdapter {
        public static Bitmap	mBitmap_noimage;
        private LayoutInflater inflater;
        public ArrayList<HashMap<String, String>> dataFiles;
        public HashMap<String, Integer> dataFolders;
        public HashMap<String, Bitmap> dataThumbs = new HashMap<>();
        public HashMap<String, BKTools.BKMetaData> dataMetainfo = new HashMap<>();

        /**
         * Message 1 comes from the thumbnail thread; handling it on the main looper makes
         * notifyDataSetChanged run on the UI thread.
         */
        Handler mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        notifyDataSetChanged();
                        break;
                }
            }
        };

        private int nLayout          = 0;
        private int nLayoutType     = 0;

        public ListviewAdapter(Context aContext, int aLayout, ArrayList<HashMap<String, String>> data) {
            inflater = (LayoutInflater) aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dataFiles = data;
            dataFolders = null;
            this.nLayout = aLayout;
        }


        public ListviewAdapter(Context aContext, int aLayout, HashMap<String, Integer> data) {
            inflater = (LayoutInflater) aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dataFolders = data;
            dataFiles = null;
            this.nLayout = aLayout;
        }

        public boolean isFolderMode(){
            return (dataFolders!=null);
        }

        @Override
        public int getCount() {
            if(dataFolders!=null)
                return dataFolders.size();

            if(dataFiles!=null)
                return dataFiles.size();

            return 0;
        }

        @Override
        public String getItem(int position) {
            // In file mode returns the row's Path; in folder mode there is no per-row item, so it
            // returns an empty string.
            if(dataFiles!=null){
                return dataFiles.get(position).get("Path");
            }
            return "";
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Pending paths are kept in a Stack, so the most recently pushed path is popped first.
         */
        Stack<String> queueThumbs = new Stack<>();
        Thread thThumbExtract = null;
        public void addReqThumbExtract(int aPos, String aPath){

            queueThumbs.push(aPath);

            // A running extraction thread will pick up the queued path
            if(thThumbExtract !=null) {
                // Only the NEW and TERMINATED states fall through to create and start a
                // replacement thread.
                Thread.State st1 = thThumbExtract.getState();
                switch (st1) {
                    case NEW: break;
                    case TERMINATED: break;
                    default: return;
                }
            }

            thThumbExtract = new Thread() {
                @Override
                public void run() {

                    Log.d(TAG, "ThumbThread start ");

                    // Drains the stack until empty; each path fetches metadata and a thumbnail
                    // only when the matching cache has no entry yet, so repeated requests for one
                    // path cost little.
                    while (queueThumbs.size()>0){
                        String file_path = queueThumbs.pop();

                        if(dataMetainfo.get(file_path)==null){
                            BKTools.BKMetaData mediaInfo = BKTools.getMediadata(inflater.getContext(), file_path);
                            if(mediaInfo!=null)
                                dataMetainfo.put(file_path, mediaInfo);
                        }

                        if(dataThumbs.get(file_path)==null) {
                            Log.d(TAG, " createVideoThumbnail :" + file_path);
                            try {
                                Bitmap bmp = ThumbnailUtils.createVideoThumbnail(file_path, MediaStore.Video.Thumbnails.MINI_KIND);
                                // Bitmaps of 1 pixel or less on either side are dropped and
                                // extraction exceptions are ignored, so a failed path stays
                                // uncached and is tried again on its next request.
                                if (bmp != null && bmp.getWidth() > 1 && bmp.getHeight() > 1) {
                                    dataThumbs.put(file_path, bmp);
                                    mHandler.sendEmptyMessage(1);
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }

                    Log.d(TAG, "ThumbThread end.. ");



                }
            };
            thThumbExtract.start();
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row view is returned as is; otherwise nLayout is inflated with
            // attachToRoot false so the list itself attaches it.
            if (convertView == null) {
                convertView = inflater.inflate(nLayout, parent, false);
            }


            return convertView;
        }
    }

    FileFilter fileFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            return pathname.isDirectory();
        }
    };

    FilenameFilter filenameFilter = new FilenameFilter() {

        @Override
        public boolean accept(File dir, String name) {
            // Case-sensitive test on the last three characters, so name.MP4 is rejected while a
            // name such as abcmp4 without a dot is accepted.
            return name.endsWith("mp4");
        }
    };



    class FileExtensionFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            // Case-sensitive: accepts names ending in lowercase .mp4 or uppercase .MP3 only.
            return (name.endsWith(".mp4") || name.endsWith(".MP3"));
        }
    }
}
