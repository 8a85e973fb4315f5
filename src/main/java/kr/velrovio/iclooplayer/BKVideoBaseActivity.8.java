package kr.velrovio.iclooplayer;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.google.android.gms.ads.AdView;

import java.io.File;
import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.core.BKSwingTrace;
import kr.velrovio.core.S_BKSWINGINFO;
import kr.velrovio.tools.BKFileFinderAdaptor;
import kr.velrovio.tools.BKTools;

/**
 * Base activity holding the pose-tracer dialog; the six auto sample-rate values are static, so
 * they are shared by every dialog opened from this class and the last run overwrites them.
 */
public class BKVideoBaseActivity extends BKBillingActivity {

	/**
	 * Index order is fixed by the message 10 handler: 0/2/4 are sample rates 1..3 and 1/3/5 are
	 * refine intervals 1..3; the sensitivity seek bars read from these slots.
	 */
	static int[] nAuto_SampleRateValues = new int[6];
	public static boolean brunPoseTracer = false;
	static BKSwingTrace mBKSwingTrace = null;

	@SuppressLint("InflateParams")
	public static void popup_makePoseTracer(Context context, String strSrcFilename, Bitmap mMask, int nSwingValue01, int nSwingValue02, int nSwingValue03, int nSwingValue04)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(R.string.title_posetracer);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View dialogview = inflater.inflate(R.layout.popup_swingtrace, null);

		ImageView imageview = (ImageView)dialogview.findViewById(R.id.imageView);
		imageview.setImageResource(R.drawable.preview_item_protector);

		AdView adView = (AdView)dialogview.findViewById(R.id.adView);
		MainActivity.popupSwingAd(adView);
		if (MainActivity.isPurchaseReg(ITEM_PREG_NOFILEINFOAD)) {
			adView.setVisibility(View.GONE);
		}
		dialogview.findViewById(R.id.adViewTop).setVisibility(View.GONE);

		// handler
		Handler mHander = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg)
			{
				switch(msg.what) {
					// Message 1 carries a stage code in arg1: -1, 1, 2 or 3. Stage 1 also swaps
					// the property panel for the progress panel and relabels Make; any other code
					// clears the log text.
					case 1: {
						int type = msg.arg1;
						String strMsg = "";
						if (type == -1) {
							strMsg = dialogview.getResources().getString(R.string.swing_progress_04);
						}
						else if (type == 1) {
							strMsg = dialogview.getResources().getString(R.string.swing_progress_01);
							dialogview.findViewById(R.id.laySwingProperty).setVisibility(View.GONE);
							dialogview.findViewById(R.id.laySwingProgress).setVisibility(View.VISIBLE);
							((Button)dialogview.findViewById(R.id.btnMake)).setText(R.string.cancel);
						}
						else if (type == 2) {
							// Stage 2 appends arg2 to the message, e.g. arg2 = 3 gives "<text> 3".
							strMsg = String.format("%s %d", dialogview.getResources().getString(R.string.swing_progress_02), msg.arg2);
						}
						else if (type == 3) {
							strMsg = dialogview.getResources().getString(R.string.swing_progress_03);
						}
						((TextView)dialogview.findViewById(R.id.txtLog)).setText(strMsg);
						break;
					}

					case 2: {
						String strLog = String.format("%d / %d", msg.arg1, msg.arg2);
						// arg1 of arg2 as a percentage, e.g. 45 / 180 gives 25.0 and shows "25%".
						// An arg2 of 0 gives a float division by zero, not an exception.
						float percent = ((float)msg.arg1 / msg.arg2 * 100.0f);
						String strPercent = String.format("%d%%", (int)percent);
						((TextView)dialogview.findViewById(R.id.txtLog)).setText(strLog);
						((TextView)dialogview.findViewById(R.id.txtPercent)).setText(strPercent);
						((ProgressBar)dialogview.findViewById(R.id.progressBar)).setProgress((int)percent);
						// A frame preview is optional; a null obj leaves the current image in
						// place.
						Bitmap bmp = (Bitmap)msg.obj;
						if (bmp != null) {
							((ImageView)dialogview.findViewById(R.id.imageView)).setImageBitmap(bmp);
						}
						break;
					}

					// Message 3 carries the saved output file name. It registers the file with the
					// file list and opens its property popup, which touches MainActivity.g_main
					// and so must run on the UI thread.
					case 3: {
						String filename = (String)msg.obj;
						File src_file = new File(filename);
						BKFileFinderAdaptor.addSingleItem(src_file.getParent(), filename, src_file.length(), 0);
						// List type 1 is refreshed through TAG_EMPTY instead of the file's own
						// folder.
						if (MainActivity.g_main.adapter.getFilelistType() == 1) {
							MainActivity.g_main.adapter.setPath(BKFileFinderAdaptor.TAG_EMPTY);
						}
						else {
							MainActivity.g_main.adapter.setPath(BKTools.getOnlyFilepath(filename));
						}
						BKTools.BKMetaData filedata = MainActivity.g_main.adapter.getItemFromFilename(filename);
						if (filedata != null) {
							MainActivity.g_main.popupFileproperty(filedata);
						}
						break;
					}

					// obj must be an int array of at least 6 entries in the order described for
					// nAuto_SampleRateValues. It is copied into the static array so that the seek
					// bars have a base to offset from.
					case 10: {
						int[] aa = (int[])msg.obj;
						for (int i = 0; i < 6; i++) {
							nAuto_SampleRateValues[i] = aa[i];
						}
						if (((EditText)dialogview.findViewById(R.id.editSR01)) != null) {
							((EditText)dialogview.findViewById(R.id.editSR01)).setText(String.valueOf(aa[0]));
							((EditText)dialogview.findViewById(R.id.editRI01)).setText(String.valueOf(aa[1]));
							((EditText)dialogview.findViewById(R.id.editSR02)).setText(String.valueOf(aa[2]));
							((EditText)dialogview.findViewById(R.id.editRI02)).setText(String.valueOf(aa[3]));
							((EditText)dialogview.findViewById(R.id.editSR03)).setText(String.valueOf(aa[4]));
							((EditText)dialogview.findViewById(R.id.editRI03)).setText(String.valueOf(aa[5]));
						}

						// The auto parameters are now known, so the panel switches from preparing
						// to properties and Make is unlocked.
						dialogview.findViewById(R.id.laySwingPrepare).setVisibility(View.GONE);
						dialogview.findViewById(R.id.laySwingProperty).setVisibility(View.VISIBLE);
						dialogview.findViewById(R.id.btnMake).setEnabled(true);

						break;
					}
				}
			}
		};
		alert.setView(dialogview);
		alert.setCancelable(false);

		// The four swing values seed the edit fields; the worker reads them back from these
		// fields, so edits made by the user take priority over the arguments.
		if (((EditText)dialogview.findViewById(R.id.editValue1)) != null) {
			((EditText)dialogview.findViewById(R.id.editValue1)).setText(String.valueOf(nSwingValue01));
			((EditText)dialogview.findViewById(R.id.editValue2)).setText(String.valueOf(nSwingValue02));
			((EditText)dialogview.findViewById(R.id.editValue3)).setText(String.valueOf(nSwingValue03));
			((EditText)dialogview.findViewById(R.id.editValue4)).setText(String.valueOf(nSwingValue04));
		}

		final AlertDialog alertDialog = alert.create();

		// Make
		dialogview.findViewById(R.id.btnMake).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "Pose btnmake  clicked   brunPoseTracer:"+brunPoseTracer);

				((Button)dialogview.findViewById(R.id.btnMake)).setEnabled(false);
				// Make is disabled at once so that a second tap cannot start a second trace
				// thread.
				dialogview.findViewById(R.id.adViewTop).setVisibility(View.VISIBLE);
				new Thread(new Runnable() {
					@Override

					public void run() {

						Log.d(TAG, "Pose btnmake start thread");
						// These views are read from the worker thread; a field that fails to parse
						// goes through BKTools.StringToInt, whose result for bad text is not shown
						// here.
						int ex1 = BKTools.StringToInt(((EditText)dialogview.findViewById(R.id.editValue1)).getText().toString());
						int ex2 = BKTools.StringToInt(((EditText)dialogview.findViewById(R.id.editValue2)).getText().toString());
						int ex3 = BKTools.StringToInt(((EditText)dialogview.findViewById(R.id.editValue3)).getText().toString());
						int ex4 = BKTools.StringToInt(((EditText)dialogview.findViewById(R.id.editValue4)).getText().toString());
						int sampleRate_01 = BKTools.StringToInt(((EditText)dialogview.findViewById(R.id.editSR01)).getText().toString());
						int sampleRate_02 = BKTools.StringToInt(((EditText)dialogview.findViewById(R.id.editSR02)).getText().toString());
						int sampleRate_03 = BKTools.StringToInt(((EditText)dialogview.findViewById(R.id.editSR03)).getText().toString());
						int refineInterval_01 = BKTools.StringToInt(((EditText)dialogview.findViewById(R.id.editRI01)).getText().toString());
						int refineInterval_02 = BKTools.StringToInt(((EditText)dialogview.findViewById(R.id.editRI02)).getText().toString());
						int refineInterval_03 = BKTools.StringToInt(((EditText)dialogview.findViewById(R.id.editRI03)).getText().toString());
						boolean bInputToolPosition = ((CheckBox)dialogview.findViewById(R.id.checkBox1)).isChecked();
						boolean bInputPoseScript = ((CheckBox)dialogview.findViewById(R.id.checkBox2)).isChecked();
						boolean bInputSource = ((CheckBox)dialogview.findViewById(R.id.checkBox3)).isChecked();

						long lCheckStartTime = System.currentTimeMillis();   // start check time
						// Blocks this thread until the trace ends. Progress arrives on mHander as
						// messages 1 and 2, and the boolean argument is passed as true.
						String strOutputFilename = runPoseTracer_new(strSrcFilename, ex1, ex2, ex3, ex4, sampleRate_01, refineInterval_01, sampleRate_02, refineInterval_02, sampleRate_03, refineInterval_03, bInputToolPosition, bInputPoseScript, bInputSource, true, mHander, mMask);
						long lCheckEndTime = System.currentTimeMillis();       // end check time
						Log.d(TAG, "PoseTrace check time  :" + (lCheckEndTime - lCheckStartTime));

						// The dialog is dismissed from the worker thread here, before message 3
						// shows the result.
						String newFilename = BKTools.addNewFileVideo(context, strOutputFilename);

						alertDialog.dismiss();

						if (mHander != null) {
							mHander.sendMessage(Message.obtain(mHander, 3, newFilename));
						}

						Log.d(TAG, "Pose btnmake end thread");
					}
				}).start();

			}
		});

		SeekBar seekSensitivity = (SeekBar)dialogview.findViewById(R.id.seekSensitivity);
		seekSensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags apply offsets; programmatic progress changes leave the fields
				// alone.
				if (fromUser == false) {
					return;
				}

				EditText editRI01 = (EditText)dialogview.findViewById(R.id.editRI01);
				// Each position offsets the auto value by -2, -1, 0, +2 or +5 and then clamps it
				// to at least 1. For a base of 2, position 0 gives max(0,1) = 1 and position 4
				// gives 7. Progress values outside 0..4 fall through unchanged.
				int ri01 = nAuto_SampleRateValues[1];
				switch(progress) {
					case 0:  ri01 -= 2; ri01 = Math.max( ri01,1);	    break;
					case 1:  ri01 -= 1; ri01 = Math.max( ri01,1);		break;
					case 2:				ri01 = Math.max( ri01,1);		break;
					case 3:  ri01 += 2; ri01 = Math.max( ri01,1);break;
					case 4:  ri01 += 5; ri01 = Math.max( ri01,1);break;
				}
				editRI01.setText(String.valueOf(ri01));

				EditText editRI02 = (EditText)dialogview.findViewById(R.id.editRI02);
				int ri02 = nAuto_SampleRateValues[3];
				switch(progress) {
					case 0:  ri02 -= 2; ri02 = Math.max( ri02,1);	    break;
					case 1:  ri02 -= 1; ri02 = Math.max( ri02,1);		break;
					case 2:				ri02 = Math.max( ri02,1);		break;
					case 3:  ri02 += 2; ri02 = Math.max( ri02,1);break;
					case 4:  ri02 += 5; ri02 = Math.max( ri02,1);break;
				}

				editRI02.setText(String.valueOf(ri02));

				EditText editRI03 = (EditText)dialogview.findViewById(R.id.editRI03);
				int ri03 = nAuto_SampleRateValues[5];
				switch(progress) {
					case 0:  ri03 -= 2; ri03 = Math.max( ri03,1);	    break;
					case 1:  ri03 -= 1; ri03 = Math.max( ri03,1);		break;
					case 2:				ri03 = Math.max( ri03,1);		break;
					case 3:  ri03 += 2; ri03 = Math.max( ri03,1);break;
					case 4:  ri03 += 5; ri03 = Math.max( ri03,1);break;
				}
				editRI03.setText(String.valueOf(ri03));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});


		SeekBar seekSensitivity2 = (SeekBar)dialogview.findViewById(R.id.seekSensitivity2);
		seekSensitivity2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser == false) {
					return;
				}

				// Same offset table as the refine-interval bar, applied to the sample rates at the
				// even slots 0, 2 and 4.
				EditText editSR01 = (EditText)dialogview.findViewById(R.id.editSR01);
				int sr01 = nAuto_SampleRateValues[0];
				switch(progress) {
					case 0:  sr01 -= 2; sr01 = Math.max( sr01,1);	    break;
					case 1:  sr01 -= 1; sr01 = Math.max( sr01,1);		break;
					case 2:				sr01 = Math.max( sr01,1);		break;
					case 3:  sr01 += 2; sr01 = Math.max( sr01,1);break;
					case 4:  sr01 += 5; sr01 = Math.max( sr01,1);break;
				}
				editSR01.setText(String.valueOf(sr01));

				EditText editSR02 = (EditText)dialogview.findViewById(R.id.editSR02);
				int sr02 = nAuto_SampleRateValues[2];
				switch(progress) {
					case 0:  sr02 -= 2; sr02 = Math.max( sr02,1);	    break;
					case 1:  sr02 -= 1; sr02 = Math.max( sr02,1);		break;
					case 2:				sr02 = Math.max( sr02,1);		break;
					case 3:  sr02 += 2; sr02 = Math.max( sr02,1);break;
					case 4:  sr02 += 5; sr02 = Math.max( sr02,1);break;
				}

				editSR02.setText(String.valueOf(sr02));

				EditText editSR03 = (EditText)dialogview.findViewById(R.id.editSR03);
				int sr03= nAuto_SampleRateValues[4];
				switch(progress) {
					case 0:  sr03 -= 2; sr03 = Math.max( sr03,1);	    break;
					case 1:  sr03 -= 1; sr03 = Math.max( sr03,1);		break;
					case 2:				sr03 = Math.max( sr03,1);		break;
					case 3:  sr03 += 2; sr03 = Math.max( sr03,1);break;
					case 4:  sr03 += 5; sr03 = Math.max( sr03,1);break;
				}
				editSR03.setText(String.valueOf(sr03));

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});


		// Close

		dialogview.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This sets brunPoseTracer to true and asks any running trace to stop before the
				// dialog closes.
				brunPoseTracer = true;
				if (mBKSwingTrace != null) {
					mBKSwingTrace.stopPoseTrace();
				}
				alertDialog.dismiss();
			}
		});

		dialogview.findViewById(R.id.laySwingPrepare).setVisibility(View.VISIBLE);
		dialogview.findViewById(R.id.laySwingProperty).setVisibility(View.GONE);
		dialogview.findViewById(R.id.laySwingProgress).setVisibility(View.GONE);
		dialogview.findViewById(R.id.btnMake).setEnabled(false);

		// The auto parameters are computed off the UI thread. Slots start at 1 but are all then
		// replaced by swinfo's values.
		new Thread(new Runnable() {
			@Override
			public void run() {
				S_BKSWINGINFO swinfo = new S_BKSWINGINFO();
				BKSwingTrace swngtrace = new BKSwingTrace();
				swngtrace.getAutoParameters(strSrcFilename, nSwingValue01, nSwingValue02, nSwingValue03, nSwingValue04, swinfo);
				Log.d(TAG, String.format("BKSwingTrace  SetTime (time): %d,%d,%d,%d", nSwingValue01, nSwingValue02, nSwingValue03, nSwingValue04));

				int[] aa = new int[6];
				for (int i = 0; i < aa.length; i++) {
					aa[i] = 1;
				}
				aa[0] = swinfo.samplerate1;
				aa[1] = swinfo.refinterval1;
				aa[2] = swinfo.samplerate2;
				aa[3] =  swinfo.refinterval2;
				aa[4] = swinfo.samplerate3;
				aa[5] =  swinfo.refinterval3;
				Log.d(TAG, String.format("BKSwingTrace  getAutoParameters  :%d,%d, %d,%d, %d,%d", aa[0], aa[1], aa[2], aa[3], aa[4], aa[5]));

				if (mHander != null) {
					mHander.sendMessage(Message.obtain(mHander, 10, aa));
				}

			}
		}).start();

		// Keeps the screen on for as long as the dialog view is shown, since tracing can run for a
		// long time.
		dialogview.setKeepScreenOn(true);
		alertDialog.show();

	}




}
