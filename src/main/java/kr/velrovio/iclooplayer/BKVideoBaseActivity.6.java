package kr.velrovio.iclooplayer;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.core.BKARenderAL;
import kr.velrovio.core.BKCore;
import kr.velrovio.core.BKVRenderGL;
import kr.velrovio.core.S_BKMEDIAINFO;
import kr.velrovio.tools.BKFileFinderAdaptor;
import kr.velrovio.tools.BKTools;

public class BKVideoBaseActivity extends BKBillingActivity {

	static Point szRectOutputSize = new Point(1280, 720);
	public static BKVideoBaseActivity pMain = null;
	public BKCore mBKCore = null;
	public BKCore mBKCoreCompare = null;
	public BKVRenderGL mVSurface = null;
	public BKARenderAL mARenderer = null;
	public String strFileURLMain = "";
	public String strFileTitle = "";
	boolean bIsDownloadContents = false;
	BKDrawView mDrawLayerView = null;
	BKBaseDrawView mSwingDrawLayerView = null;
	FrameLayout mPageGuide04 = null;
	boolean bUsesMask = true;
	int nSwingSetStep = 1;
	int nSectionSetStep = 1;
	long lSectionPose01 = 0;
	long lSectionPose02 = 0;
	public Handler mHandlerEvent;

	void updatePoseState(int nStep)
	{
		if(bUsesMask)
		{
			findViewById(R.id.relPose01).setVisibility(View.VISIBLE);
			findViewById(R.id.relPose02).setVisibility(View.GONE);
			Button btnShot = (Button )findViewById(R.id.btnSwingMask);
			btnShot.setText(getResources().getString(R.string.pose_mask_off));
		}
		else {
			findViewById(R.id.relPose01).setVisibility(View.GONE);
			findViewById(R.id.relPose02).setVisibility(View.VISIBLE);
			Button btnShot = (Button )findViewById(R.id.btnSwingMask);
			btnShot.setText(getResources().getString(R.string.pose_mask_on));

		}
		findViewById(R.id.imgSwingFocus01).setVisibility(View.GONE);
		findViewById(R.id.imgSwingFocus02).setVisibility(View.GONE);
		findViewById(R.id.imgSwingFocus03).setVisibility(View.GONE);
		findViewById(R.id.imgSwingFocus04).setVisibility(View.GONE);

		findViewById(R.id.imgSwingFocus201).setVisibility(View.GONE);
		findViewById(R.id.imgSwingFocus202).setVisibility(View.GONE);
		findViewById(R.id.imgSwingFocus203).setVisibility(View.GONE);
		findViewById(R.id.imgSwingFocus204).setVisibility(View.GONE);



		mSwingDrawLayerView.setVisibility(bUsesMask?View.VISIBLE:View.GONE);
		// The mask object is created only once; on later calls the existing objects just get their
		// red 30% fill style reapplied.
		if(mSwingDrawLayerView.getObjectSize() < 1)
		{
			BKObjectItem pRect = mSwingDrawLayerView.addNewObject(0, 2);

			pRect.fShapeAlpha = 0.3f;
			pRect.fShapeStokeAlpha = 0.0f;
			pRect.fShapeWidth = 0.f;
			pRect.nShapeColor = 0xFF0000;

			float wbase = 0.15f;
			float hbase = 0.15f;

			if(mBKCore != null && mBKCore.getStatus() > 0)
			{
				S_BKMEDIAINFO pInfo = new S_BKMEDIAINFO();
				mBKCore.getMediaInfo(pInfo);

				// For portrait media (unrotated with width below height, or rotated 90 or 270) the
				// default mask is widened to 0.25 by 0.15 around the center, otherwise 0.15 by
				// 0.25. With no running core it stays 0.15 by 0.15.
				if( (pInfo.rotation == 0 && pInfo.width < pInfo.height) ||
						pInfo.rotation == 90  ||  pInfo.rotation == 270 )
				{
					wbase  = 0.25f;
					hbase  = 0.15f;
				}
				else
				{
					wbase  = 0.15f;
					hbase  = 0.25f;
				}
			}

			// The four corners are stored as top-left, bottom-right, bottom-left, top-right in
			// normalized 0..1 coordinates; for example with wbase 0.25 the x values are 0.25 and
			// 0.75.
			pRect.poObject[0] = new PointF(0.5f-wbase , 0.5f-hbase );
			pRect.poObject[1] = new PointF(0.5f + wbase , 0.5f + hbase );
			pRect.poObject[2] = new PointF(0.5f-wbase , 0.5f + hbase );
			pRect.poObject[3] = new PointF(0.5f + wbase, 0.5f - hbase );
		}
		else
		{
			ArrayList<BKObjectItem > Liststatus = mSwingDrawLayerView.getCurOBJLIST();
			for(int i= 0 ; i < Liststatus.size(); i++)
			{
				BKObjectItem item = (BKObjectItem )Liststatus.get(i);
				if(item != null)
				{
					item.fShapeAlpha=  0.3f;
					item.fShapeStokeAlpha=  0.f;
					item.fShapeWidth=  0.f;
					item.nShapeColor=  0xFF0000;
				}
			}
		}


		switch(nStep)
		{
			// Any step outside 0..4 hides the mask and returns to play mode 0, while still storing
			// that step in nSwingSetStep.
			default:
			{
				mSwingDrawLayerView.setVisibility(View.GONE);
				setPlayMode(0);
			}
			break;
			case 0:
			{
				// The guide page is shown only until the nevershow_guide04 preference is set.
				if(MainActivity.getPref("nevershow_guide04", 0) == 0)
				{
					mPageGuide04.setVisibility(View.VISIBLE);
				}
				setPlayMode(3);
			}
			break;
			case 1:
			{
				findViewById(R.id.imgSwingFocus01).setVisibility(View.VISIBLE);
				findViewById(R.id.imgSwingFocus201).setVisibility(View.VISIBLE);
				setPlayMode(3);
			}
			break;
			case 2:
			{
				findViewById(R.id.imgSwingFocus02).setVisibility(View.VISIBLE);
				findViewById(R.id.imgSwingFocus202).setVisibility(View.VISIBLE);
			}
			break;
			case 3:
			{
				findViewById(R.id.imgSwingFocus03).setVisibility(View.VISIBLE);
				findViewById(R.id.imgSwingFocus203).setVisibility(View.VISIBLE);
			}
			break;
			case 4:
			{
				findViewById(R.id.imgSwingFocus04).setVisibility(View.VISIBLE);
				findViewById(R.id.imgSwingFocus204).setVisibility(View.VISIBLE);
			}
			break;
		}
		switch(nStep)
		{
			default:
			break;
			case 0:
			{
				((TextView )findViewById(R.id.txtSwingDesc)).setText(R.string.guide_swing_descript_5);
			}
			break;
			case 1:
			{
				((TextView )findViewById(R.id.txtSwingDesc)).setText(R.string.guide_swing_descript_1);
			}
			break;
			case 2:
			{
				((TextView )findViewById(R.id.txtSwingDesc)).setText(R.string.guide_swing_descript_2);
			}
			break;
			case 3:
			{
				((TextView )findViewById(R.id.txtSwingDesc)).setText(R.string.guide_swing_descript_3);
			}
			break;
			case 4:
			{
				((TextView )findViewById(R.id.txtSwingDesc)).setText(R.string.guide_swing_descript_4);
			}
			break;
		}
		nSwingSetStep = nStep;


		// The draw scale is reset to 1 on every swing step change.
		mVSurface.setDrawScale(-1, 1.f, true);
		Log.d(TAG, " setDrawScale  1.f   true");
	}

	void updateSectionState(int nStep)
	{
		TextView txtGuideText = (TextView)findViewById(R.id.txtSectionDesc);

		switch(nStep)
		{
			// Any step other than 1..3 cancels section replay, hides the section UI and resets the
			// stored step to 0.
			default:
			{
				setPlayMode(0);
				mBKCore.setSectionReplay(false, -1, -1, 1);
				findViewById(R.id.viewmode_sectionrepeat).setVisibility(View.GONE);
				findViewById(R.id.imgSectionFocus01).setVisibility(View.GONE);
				findViewById(R.id.imgSectionFocus02).setVisibility(View.GONE);
				nStep = 0;
			}
			break;

			case 1:
			{
				setPlayMode(4);

				findViewById(R.id.viewmode_sectionrepeat).setVisibility(View.VISIBLE);
				findViewById(R.id.imgSectionFocus01).setVisibility(View.VISIBLE);
				findViewById(R.id.imgSectionFocus02).setVisibility(View.GONE);
				if(txtGuideText != null)
					txtGuideText.setText(getString(R.string.guide_section_repeat_1));

			}
			break;
			case 2:
			{
				setPlayMode(4);

				findViewById(R.id.viewmode_sectionrepeat).setVisibility(View.VISIBLE);
				findViewById(R.id.imgSectionFocus01).setVisibility(View.GONE);
				findViewById(R.id.imgSectionFocus02).setVisibility(View.VISIBLE);
				if(txtGuideText != null)
					txtGuideText.setText(getString(R.string.guide_section_repeat_2));
			}
			break;

			case 3:
			{
				// Section replay always restarts at normal speed between the two stored positions.
				changePlaySpeed(1.0f);
				setPlayMode(5);

				findViewById(R.id.viewmode_sectionrepeat).setVisibility(View.GONE);

				mBKCore.setSectionReplay(true, lSectionPose01, lSectionPose02, 1);
			}
			break;
		}

		nSectionSetStep = nStep;
	}

	public void initRenderer()
	{
		if(mBKCore == null)
		{
			mBKCore = new BKCore();

			// The core handler is static, so only the first core created gets the event handler,
			// and every core shares it.
			BKCore.mHandler = mHandlerEvent;

		}
		if(mBKCoreCompare == null)
		{
			mBKCoreCompare = new BKCore();
		}
		if(mARenderer == null)
		{
			mARenderer = new BKARenderAL();
		}
		if(mVSurface == null)
		{
			mVSurface = new	BKVRenderGL(getApplicationContext());

			((ViewGroup)findViewById(R.id.rootview)).addView(mVSurface);
		}
	}
	public void closePlayer()
	{

		if (mBKCore != null) {
			Log.d(TAG, "closePlayer... mBKCore" );
			mBKCore.stopFile();
			mBKCore.native_release();
			mBKCore = null;
			Log.d(TAG, "closePlayer... mBKCore complete" );
		}
		if (mBKCoreCompare != null) {
			Log.d(TAG, "closePlayer... mBKCoreCompare" );
			mBKCoreCompare.stopFile();
			mBKCoreCompare.native_release();
			mBKCoreCompare = null;
			Log.d(TAG, "closePlayer... mBKCoreCompare complete" );
		}
		if(mARenderer != null)
		{
			Log.d(TAG, "closePlayer... mARenderer " );
			mARenderer.native_release();
			mARenderer = null;
			Log.d(TAG, "closePlayer... mARenderer complete" );
		}
		if(mVSurface != null)
		{
			Log.d(TAG, "closePlayer... mVSurface " );

			// A finished recording is sent to the media scanner before the surface is released,
			// because the file name is read from the surface.
			if(mVSurface.getLastEncodeFilename() != null)
			{
				BKTools.sendMediaScan(getApplicationContext(), mVSurface.getLastEncodeFilename());
			}


			mVSurface.native_release();
			mVSurface = null;
			Log.d(TAG, "closePlayer... mVSurface complete" );
		}
		Log.d(TAG, "closePlayer... ALL complete" );
		System.gc();
	}
	public void startRecord()
	{

		if(!mVSurface.isRecord())
		{

			// The overlay is cleared first and then set to the current drawing layer bitmap, so
			// the recording starts with the latest annotations.
			mVSurface.updateOverlayImage(null);
			mVSurface.updateOverlayImage(mDrawLayerView.getBitmap());

			int width = mVSurface.getWidth();
			int height = mVSurface.getHeight();
			String strFilename = BKTools.getRECFilename(pMain, pMain.strFileURLMain);
			// Names longer than 20 characters are replaced by a freshly generated video file name.
			if(strFilename.length() > 20)
			{
				strFilename = BKTools.getNewVideoFilename(pMain);
			}
			Log.d(TAG, "BKPlayer startREC :"+strFilename);

			if (BKBillingActivity.isCanUses( BKBillingActivity.ITEM_PREG_RECFHD))
			{

				szRectOutputSize = new Point (1920, 1080);
			}
			else
				szRectOutputSize = new Point (1280,720);
			// The output size keeps the view's orientation: a landscape view records 1280x720 (or
			// 1920x1080 with the FHD item), and a portrait view swaps these to 720x1280.
			if(width > height)
			{
				width = szRectOutputSize.x;
				height = szRectOutputSize.y;
			}
			else
			{
				width = szRectOutputSize.y;
				height = szRectOutputSize.x;
			}

			// The orientation is locked to the current sensor side while recording so that
			// rotation cannot change the surface mid-encode. stopRecord releases it back to
			// SCREEN_ORIENTATION_SENSOR. The value 7 is accepted alongside portrait.
			if(!(this instanceof BKVideoCompareActivity))
			{
				Configuration mConfiguration = this.getResources().getConfiguration(); //\uBC1B\uC544\uC624\uB294 Configuration\uAC1D\uCCB4 \uC120\uC5B8
				int ori = mConfiguration.orientation;//Configuration\uC5D0 \uD604\uC7AC Orientation\uC815\uBCF4\uB97C \uC800\uC7A5
				Log.d(TAG, "BKPlayer startREC  orientation:"+mConfiguration.orientation);
				if(mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT || mConfiguration.orientation == 7)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}

			boolean bUsesAudio = true;
			// Audio is recorded only when setting 21 equals exactly 1.
			if(MainActivity.getSettingInfo(21) != 1)
			{
				bUsesAudio = false;
			}
			mVSurface.startRecord(strFilename, width, height, bUsesAudio);

		}
		updateRecStatus();
	}

	public void stopRecord()
	{

		if(mVSurface != null && mVSurface.isRecord())
		{
			String strLastFilney;
			Log.d(TAG, "stopRecord 1");
			mVSurface.stopRecord();
			Log.d(TAG, "stopRecord 2");
			if(!(this instanceof BKVideoCompareActivity))
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
			updateRecStatus();

			strLastFilney = mVSurface.getLastEncodeFilename();


			try {
				// Waits one second after stopping before the file is registered and measured, so
				// its length is read after the encoder has finished.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}


			{
				String strSavePathFile = BKTools.addNewFileVideo(BKVideoBaseActivity.this, strLastFilney);

				File tempFileInfo= new File(strSavePathFile);
				BKFileFinderAdaptor.addSingleItem(tempFileInfo.getParent(), strSavePathFile, tempFileInfo.length(), 0);

				{
					if(MainActivity.g_main != null && MainActivity.g_main.adapter != null)
					{
						MainActivity.g_main.adapter.setPath(BKTools.getOnlyFilepath(strSavePathFile));
						BKTools.BKMetaData meta = MainActivity.g_main.adapter.getItemFromFilename(strSavePathFile);

						Log.d(TAG, "stopRecord 6");
						if(meta != null)
							popupFileproperty(meta);
					}
				}


			}
		}
	}
	public int runPlayer(final String strPathFile, final String strPathFileComp) {

		Log.d(TAG, "runPlayer :"+strPathFile);
		// Returns -1 before any setup if initRenderer has not created the main core.
		if(mBKCore == null)
			return -1;
		if(mVSurface != null)
		{
			mVSurface.setVisibility(View.VISIBLE);
			mVSurface.setKeepScreenOn(true);
		}

		mBKCore.attachRendererA(mARenderer);
		mBKCore.attachRendererV(mVSurface);
		mBKCoreCompare.attachRendererV(mVSurface);

		if(BKCore.nSizeOfMemAlloc < 1)
			BKCore.nSizeOfMemAlloc = BKTools.getBKMaxMemsize(this);

		Point szDrawSize =  getScreenSize();
		{
			float fScaleDown = 0.f;
			// Any non-empty comparison path enables the downscale value 99 for both cores, unless
			// downscaling of compare videos is switched off globally.
			if(strPathFileComp != null && strPathFileComp.length() >=1)
			{
				if(!BKCore.bNoUseComparevideo_downscale)
					fScaleDown = 99.f;
			}
			int fSizeOfMem = BKCore.nSizeOfMemAlloc;

			if(strPathFile != null && strPathFile.length() >= 1)
			{
				int nConfigFlags = 6;

				if(strPathFileComp != null && strPathFileComp.length() >=1)
				{
					// With a comparison file, each core is configured with half of the shared
					// memory budget; for example 512 becomes 256 each.
					mBKCore.setConfigure(0, szDrawSize.x, szDrawSize.y, fSizeOfMem/2, nConfigFlags,fScaleDown, fScaleDown);
					mBKCoreCompare.setConfigure(1, szDrawSize.x, szDrawSize.y, fSizeOfMem/2,nConfigFlags, fScaleDown, fScaleDown);

					Log.d(TAG, "BKCore startFile(compare) :"+strPathFile);
					if(MainActivity.isCanUses(BKBillingActivity.ITEM_PREG_USES_PRODOWNLOAD))
					{
						mBKCore.setEncProKey("PRO");
					}
					mBKCore.setEncDecKey(BKTools.getAndroidID(this.getApplicationContext()));
					// The main file uses hardware decoding unless software decoding is forced; the
					// comparison file is always started with false here. A start failure returns
					// -10 for the main file and -11 for the comparison file, and the second core
					// is left unstarted.
					if(mBKCore.startFile(strPathFile, BKCore.bUsesSWDecode?false:true) != 0)
					{
						return -10;
					}
					if(!BKCore.bUseComparevideo_playonstart)
					{
						mBKCore.setPlaySpeed(0);
					}

					if(MainActivity.isCanUses(BKBillingActivity.ITEM_PREG_USES_PRODOWNLOAD))
					{
						mBKCoreCompare.setEncProKey("PRO");
					}
					mBKCoreCompare.setEncDecKey(BKTools.getAndroidID(this.getApplicationContext()));
					if(mBKCoreCompare.startFile(strPathFileComp, false) != 0)
					{
						return -11;
					}
					if(!BKCore.bUseComparevideo_playonstart)
					{
						mBKCoreCompare.setPlaySpeed(0);
					}

				}
				else
				{
					mBKCore.setConfigure(0, szDrawSize.x, szDrawSize.y, fSizeOfMem, nConfigFlags, fScaleDown, fScaleDown);

					if(MainActivity.isCanUses(BKBillingActivity.ITEM_PREG_USES_PRODOWNLOAD))
					{
						mBKCore.setEncProKey("PRO");
					}
					mBKCore.setEncDecKey(BKTools.getAndroidID(this.getApplicationContext()));
					if(mBKCore.startFile(strPathFile, BKCore.bUsesSWDecode?false:true) != 0)
					{
						return -10;
					}
				}

			}
			else
			{
				return -10;
			}
		}


		S_BKMEDIAINFO pInfo = new S_BKMEDIAINFO();

		// When the comparison core is running, both cores are queried. Rotation index 1 goes to
		// the comparison stream and index 0 to the main one, and either core reporting enctype 3
		// or 4 marks the content as downloaded. The flag is only ever set here, never cleared.
		if(mBKCoreCompare != null && mBKCoreCompare.getStatus() > 0)
		{
			mBKCoreCompare.getMediaInfo(pInfo);
			if(mVSurface != null && pInfo.rotation != 0)
			{
				mVSurface.setDrawRotate(1,  pInfo.rotation);
			}
			if(pInfo.enctype == 3 || pInfo.enctype == 4)
				bIsDownloadContents = true;
			if(mBKCore != null && mBKCore.getStatus() > 0)
			{
				mBKCore.getMediaInfo(pInfo);
				if(mVSurface != null && pInfo.rotation != 0)
				{
					mVSurface.setDrawRotate(0, pInfo.rotation);
				}
				if(pInfo.enctype == 3 || pInfo.enctype == 4)
					bIsDownloadContents = true;
			}

		}
		else if(mBKCore != null && mBKCore.getStatus() > 0)
		{
			mBKCore.getMediaInfo(pInfo);
			if(mVSurface != null && pInfo.rotation != 0)
			{
				mVSurface.setDrawRotate(0, pInfo.rotation);
			}
			if(pInfo.enctype == 3 || pInfo.enctype == 4)
				bIsDownloadContents = true;
		}

		if(strPathFile != null && strPathFile.length() > 0)
		{
			// The title is the file name between the last slash and the last dot. A path with no
			// slash past index 0, or a name with no dot, leaves the previous title unchanged; for
			// example "/a/clip.mp4" gives "clip".
			int i = strPathFile.lastIndexOf("/");
			if( i > 0)
			{
				String strFilename = strPathFile.substring(i+1);
				i = strFilename.lastIndexOf(".");
				if(i >= 0)
				{
					strFileTitle = strFilename.substring(0,i);
				}
			}
		}

		return 0;
	}



}
