/*
 * Runs the app's main screen, where a bottom navigation bar switches between a local video list
 * (folder or tag mode), a list of saved stream links, and two web views for the download and
 * community pages. Pages such as file properties, login, settings, recording and the reload
 * overlay are pushed into fragmentContainer on the fragment back stack, and onBackPressed unwinds
 * them before leaving. Almost all work that crosses threads or screens goes through integer-coded
 * messages on mHandler and mShortCutHandler. Worker threads, adapters, web pages and other screens
 * post codes such as 600 (download request), which may pass through a purchase dialog or a
 * rewarded ad before rundownload streams the file and posts 601, 602 or 610 back. The static
 * g_main and mForgroundActivity give other classes this handler and the current window, and the
 * static preference helpers return defaults until onCreate has set g_main.
 */
package kr.velrovio.iclooplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.core.BKCore;
import kr.velrovio.core.BKImageList;
import kr.velrovio.tools.BKBigFileAdaptor;
import kr.velrovio.tools.BKDeviceInfo;
import kr.velrovio.tools.BKFileFinderAdaptor;
import kr.velrovio.tools.BKFileObserver;
import kr.velrovio.tools.BKProductInfo;
import kr.velrovio.tools.BKProgressDlg;
import kr.velrovio.tools.BKTools;
import kr.velrovio.tools.BKURLLinkAdaptor;
import kr.velrovio.tools.BKURLTools;
import kr.velrovio.tools.BKYoutube.StreamingData2;

/**
 * Extends the billing activity: mBiltools, isPurchaseReg, isCanUses, isBannerShow, bannerAd and
 * mParentHandler are used here but not declared in this class.
 */
public class MainActivity extends BKBillingActivity implements View.OnClickListener{

	/**
	 * Callback shape for a click on a file-finder row; it receives the adaptor, the row position
	 * and that row's metadata.
	 */
	public interface BKFileFinderOnItemClickListener
	{
		public void onItemClick(BKFileFinderAdaptor adaptor, int position, BKTools.BKMetaData item);
	}
	static final String ADS_TESTDEVICE = "CFE7FFCBD8468B5B2E13E589097726A0";
	public static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Set to this in onCreate; worker threads and other classes post to g_main.mHandler, and the
	 * static helpers below return early or give defaults while it is null.
	 */
	public static MainActivity g_main = null;
	/**
	 * Used as the context for dialogs and for default SharedPreferences, so it must be set
	 * whenever g_main is, as onCreate does.
	 */
	public static BKBillingActivity mForgroundActivity = null; // 활성화된 엑티비티를 가지고 있는다.

	/**
	 * Cleared by message 612 and in onDestroy so that device information is fetched again.
	 */
	public static boolean CHECKED_DEVICE_INFO = false;
	/**
	 * When true, onCreate skips the once-a-day notice request.
	 */
	public static boolean USING_LOGTESTCODE = false;
	/**
	 * When true, onBackPressed falls through to the default back action and popupFilelist hides
	 * its list instead of filling it.
	 */
	public static boolean USING_NEW_LISTDB = false;
	public static int nSkipTimeDebug = 0;

	/**
	 * Toggled by the compare menu item; while true, list clicks collect two files and start the
	 * player with both.
	 */
	public boolean bCompareMode = false;
	/**
	 * Request code shared by the web view file choosers and onActivityResult, which matches on it.
	 */
	public final int DEF_COMM_MEDIAREQ = 101;

	/**
	 * Main file list adapter, replaced on every initFolderList call; it is null until the first
	 * call, hence the null checks in the handlers.
	 */
	BKFileFinderAdaptor adapter = null;
	BKURLLinkAdaptor mLinkAdapter = null;
	ArrayList<HashMap<String, String>> mFileList = null;
	HashMap<String, Integer> mFolderList = null;
	Menu mMenuActionbar = null;

	BroadcastReceiver scannerStartedReceiver = null;
	BKFileObserver mObserver = null;
	BKNewRecordCamFragment2 mFragRecordcam2 = null;
	BKFilePropertyFragment mFragFileproperty = null;
	BKFilereloadFragment mFragFilereload = null;
	/**
	 * Set by a web view's onShowFileChooser and consumed, then cleared, in onActivityResult.
	 */
	ValueCallback<Uri[]> mFilePathCallback = null;

	/**
	 * Holds the file most recently started in the player from the list, including the first file
	 * of a compare pair.
	 */
	public static String strLastFilename = "";
	public static ArrayList<BKTools.BKMetaData> mDataEventitem = new ArrayList<>(); // 이벤트 아이템
	public static boolean bShowPlayerBanner = false;
	public static boolean bShowListBanner = true;
	/**
	 * Device configuration supplied to this class from elsewhere (download and community URLs,
	 * wait times, extension menu, stream reward setting); it is null until then, so most readers
	 * check it first.
	 */
	public static BKDeviceInfo mDeviceInfo = null;
	/**
	 * Holds the user's cash balance that the content purchase dialog displays and compares against
	 * the price.
	 */
	public static BKProductInfo mProductInfo = null;

	static final String[] ADB_TEST_DEVIES = new String[]{
		"CFE7FFCBD8468B5B2E13E589097726A0",
		"2EBDB40A674F97D8E273D228161CD651",
		"2A0E5ACF92F1E1908B2FFCEA874DAD3E",
		"1E2DB9338423F9C314803C7C97198DBE",
		"3322E061BB2364903C4E43BEE78DD0AF",
		"31B6654C92C2351A852D9A92E2BB181D",
	};

	/**
	 * Handed to each new adapter by initFolderList; the home tab sets 0 and the tag tab sets 1
	 * before rebuilding.
	 */
	int nFilelistType = 0; // 0=폴더모드, 1=태그검색
	/**
	 * Full-screen guide overlays added over the layout in onCreate; each stays hidden once its
	 * never-show preference is 1.
	 */
	FrameLayout mPageGuide01 = null;
	FrameLayout mPageGuide06 = null;
	public FirebaseAnalytics mFirebaseAnalytics = null;
	public Handler mShortCutHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case 1: // 결제요청
					BKBillingActivity.popup_buysubscribe(MainActivity.this, mBiltools, "");
					break;
				case 2: // 프로구독사용
					BKBillingActivity.popup_buysubscribe(MainActivity.this, mBiltools, ITEM_PURPOSE_SWINGTRACER);
					break;
				case 3: // 다운로드 페이지 이동
					BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
					navigation.setSelectedItemId(R.id.navigation_download);
					break;
				case 4: // 마이페이지 열기
					MainActivity.this.popupMyPage((String)msg.obj, false);
					break;
				case 11: // log in first (the player asks), closes after the login
					MainActivity.this.popupMyPage(null, true);
					break;
				// Shows the main web view and loads the URL carried in msg.obj into it.
				case 90:
					WebView mWebView = (WebView) findViewById(R.id.webview);
					mWebView.setVisibility(View.VISIBLE);
					mWebView.loadUrl((String)msg.obj);
					break;
				case 99: // 외부 링크 열기
					try {
						Intent intentURL = new Intent(Intent.ACTION_VIEW, Uri.parse((String) msg.obj));
						startActivity(intentURL);
					}catch(ActivityNotFoundException e){
						e.printStackTrace();
					}
					break;
			}
		}
	 };

	private ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener = null;

	/**
	 * Main-thread dispatcher for the whole screen: worker threads and other classes post here
	 * because views and dialogs may only be touched on the main looper; the what code selects the
	 * action and obj or arg1 carry its data.
	 */
	public Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "MainActivity.msg :" + msg.what);
			switch(msg.what){
				case 100: { // 구매 정보 갱신후 화면 반영
					print_purchase_info();
					bannerAd((AdView) findViewById(R.id.adView));
					Menu menu = ((BottomNavigationView) findViewById(R.id.navigation)).getMenu();
					MenuItem menuDownload = menu.findItem(R.id.navigation_download);
					// The download and community tabs appear only when device information supplies
					// a non-empty URL for them; onCreate hides both until this message arrives.
					if(mDeviceInfo != null && mDeviceInfo.download_url != null && mDeviceInfo.download_url.length() > 0){
						menuDownload.setVisible(true);
					}
					else{
						menuDownload.setVisible(false);
					}
					MenuItem menuCommunity = menu.findItem(R.id.navigation_community);
					if(mDeviceInfo != null && mDeviceInfo.community_url != null && mDeviceInfo.community_url.length() > 0){
						menuCommunity.setVisible(true);
					}
					else{
						menuCommunity.setVisible(false);
					}
				}
				break;
				case 120:
					// Tells the user the usage period has ended.
					BKTools.AlertNoticePopup(MainActivity.this, getString(R.string.notice_usage_expired), null);
					break;
				case 220: { // 현재 탭 다시 선택
					BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
					// Selects the tab that is already selected so its view is set up again, for
					// example after logout (604).
					navigation.setSelectedItemId(navigation.getSelectedItemId());
				}
				break;
				case 300:
					// Shows the event notice over whichever activity is in front.
					popup_notice(mForgroundActivity);
					break;
				case 400: {
					// Unpacks the pose settings from msg.obj and opens the pose tracer popup with
					// the main activity as its context.
					BKVideoBaseActivity.BKVideoPoseSet poseSet = (BKVideoBaseActivity.BKVideoPoseSet) msg.obj;
					BKVideoBaseActivity.popup_makePoseTracer(g_main, poseSet.strFilename, poseSet.mMaskExclude, poseSet.nValue1, poseSet.nValue2, poseSet.nValue3, poseSet.nValue4);
				}
				break;
				case 900:
					// Opens the login page with auto-close on, so it closes after a login.
					popupMyPage(null, true);
					break;
				case 999: { // arg1: 0=알림, 1=오류
					String strMessage = (String) msg.obj;
					if(msg.arg1 == 0){
						// Any arg1 other than 0 or 1 shows nothing.
						BKTools.AlertNoticePopup(mForgroundActivity, strMessage, null);
					}
					else if(msg.arg1 == 1){
						BKTools.AlertErrorPopup(mForgroundActivity, strMessage, null);
					}
				}
				break;
				case 210:
					// 210 shows and 211 removes the reload overlay; while it is visible
					// onBackPressed ignores the back key.
					showReloadUI(true);
					break;
				case 211:
					showReloadUI(false);
					break;
				case 198:
					if(adapter != null){
						// Returns the main list to its folder view.
						adapter.setFolder();
					}
					break;
				// With a filename, switches to the home tab, opens the file's folder via
				// BKTools.getOnlyFilepath and looks the item up by name; 200 also opens its
				// property page. With no filename the list is rebuilt. Nothing happens before the
				// adapter exists.
				case 199:
				case 200: { // 200은 파일 속성창까지 띄운다
					if(adapter != null){
						if(msg.obj != null){
							String strFilename = (String) msg.obj;
							BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
							if(navigation != null){
								navigation.setSelectedItemId(R.id.navigation_home);
							}
							adapter.setPath(BKTools.getOnlyFilepath(strFilename));
							BKTools.BKMetaData item = adapter.getItemFromFilename(strFilename);
							if(msg.what == 200){
								popupFileproperty(item);
							}
						}
						else{
							initFolderList();
						}
					}
				}
				break;
				case 201: { // 현재 경로를 액션바에 표시
					if(msg.obj != null){
						ActionBar supportActionBar = getSupportActionBar();
						String strFolder = (String) msg.obj;
						// Title is the last path segment and subtitle the full path, e.g.
						// "/storage/DCIM/golf" gives title "golf"; a path such as "/root", whose
						// only slash is at index 0, keeps the whole string as title because nPos
						// is not above 0.
						int nPos = strFolder.lastIndexOf("/");
						supportActionBar.setTitle(nPos > 0 ? strFolder.substring(nPos + 1) : strFolder);
						supportActionBar.setSubtitle((String) msg.obj);
						supportActionBar.setDisplayShowHomeEnabled(true);
						supportActionBar.setDisplayHomeAsUpEnabled(true);
					}
				}
				break;
				case 202:
					if(msg.obj != null){
						// Removes the list row whose record key is the Long in msg.obj.
						adapter.deleteItemFromReckey((Long) msg.obj, true);
					}
					break;
				case 599: {
					// Starts a download without the purchase or rewarded-ad steps of 600: a price
					// of 5 or more still needs a stored user id, otherwise the regular download
					// wait time is used.
					BKJavaInterface.BKDownloadObj mObj = (BKJavaInterface.BKDownloadObj) msg.obj;
					Log.d(TAG, "mHandler:600 BKDownloadObj :" + mObj.strName + ", price:" + mObj.nPrice);
					if(mObj.nPrice >= 5 && getPrefString("user_id").length() < 1){
						BKTools.AlertConfirmPopup(mForgroundActivity, getString(R.string.error_needtologinfirst), null);
						return;
					}
					rundownload(mObj, mDeviceInfo.download_waittime);
				}
				break;
				case 600: { // 컨텐츠 다운로드 요청
					// Handles a content download request in three stages: an effective price
					// decides whether a purchase dialog is needed, then whether a rewarded ad must
					// be watched, and only then rundownload runs.
					final BKJavaInterface.BKDownloadObj mObj = (BKJavaInterface.BKDownloadObj) msg.obj;
					Log.d(TAG, "mHandler:600 BKDownloadObj :" + mObj.strName + ", price:" + mObj.nPrice);
					// nPrice is the effective price; mObj.nPrice keeps the listed price, which the
					// dialog shows and the cash check compares.
					int nPrice = mObj.nPrice;
					if(isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH) || isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR)){
						nPrice = 0; // 프로 구독자는 무료
					}
					// bGhost is true when the name contains ".big" or ".png"; it picks which
					// pro-download purchase makes the item free and which wait time applies.
					boolean bGhost = mObj.strName.contains(".big") || mObj.strName.contains(".png");
					if(bGhost ? isPurchaseReg(ITEM_PREG_USES_GHOSTPRODOWNLOAD) : isPurchaseReg(ITEM_PREG_USES_PRODOWNLOAD)){
						nPrice = 0;
					}
					if(nPrice > 0){
						// Effective prices of 5 and up need a login first; the confirm popup is
						// shown and nothing else happens.
						if(nPrice > 4 && getPrefString("user_id").length() < 1){
							BKTools.AlertConfirmPopup(mForgroundActivity, getString(R.string.error_needtologinfirst), null);
							return;
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(mForgroundActivity);
						final View dialogview = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_buycontents, null);
						// A price of 1 hides the price row and the OK button, leaving only the
						// subscribe, cancel and close buttons.
						if(nPrice == 1){
							dialogview.findViewById(R.id.layPrice).setVisibility(View.GONE);
							dialogview.findViewById(R.id.txtPriceDesc3).setVisibility(View.VISIBLE);
							dialogview.findViewById(R.id.txtPriceDesc1).setVisibility(View.GONE);
							dialogview.findViewById(R.id.btnOK).setVisibility(View.GONE);
						}
						else{
							// Effective prices 2, 3 and 4 return here with no dialog and no
							// download.
							if(nPrice == 2 || nPrice == 3 || nPrice == 4){
								return;
							}
							// Prices of 5 and up show the price and the OK button for paying with
							// cash.
							dialogview.findViewById(R.id.layPrice).setVisibility(View.VISIBLE);
							dialogview.findViewById(R.id.txtPriceDesc3).setVisibility(View.GONE);
							dialogview.findViewById(R.id.txtPriceDesc1).setVisibility(View.VISIBLE);
							dialogview.findViewById(R.id.btnOK).setVisibility(View.VISIBLE);
						}
						if(!bGhost){
							((TextView) dialogview.findViewById(R.id.txtTitle)).setText(getString(R.string.title_buycontents));
						}
						else{
							((TextView) dialogview.findViewById(R.id.txtTitle)).setText(getString(R.string.title_buycontents2));
						}
						// The cash line is filled only when a balance is known; CheckCashTask
						// below refreshes it after the dialog opens.
						TextView txtMyCash = (TextView) dialogview.findViewById(R.id.txtMyCash);
						if(mProductInfo != null && mProductInfo.cash != null){
							txtMyCash.setText(String.format(getString(R.string.desc_mycash), mProductInfo.cash));
						}
						((TextView) dialogview.findViewById(R.id.txtPrice)).setText(String.format(getString(R.string.title_buycontents_price), mObj.nPrice));
						builder.setView(dialogview);
						final AlertDialog dlgBuy = builder.create();
						dialogview.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dlgBuy.dismiss();
							}
						});
						dialogview.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dlgBuy.dismiss();
							}
						});
						dialogview.findViewById(R.id.btnSubcribe).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dlgBuy.dismiss();
								BKBillingActivity.popup_buysubscribe(mForgroundActivity, mBiltools, ITEM_PURPOSE_SWINGTRACER);
							}
						});
						dialogview.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Example: a listed price of 10 against a balance of 7 fails here,
								// and a positive answer posts 606 to open the cash item purchase.
								if(mObj.nPrice > 0 && mObj.nPrice > mProductInfo.cash.intValue()){ // 캐시 부족
									BKTools.AlertConfirmPopup(mForgroundActivity, getString(R.string.error_needscash), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											if(which == DialogInterface.BUTTON_POSITIVE){
												g_main.mHandler.sendEmptyMessage(606);
											}
										}
									});
									return;
								}
								// The server cash update runs off the main thread because it is a
								// blocking network request.
								new Thread() {
									@Override
									public void run() {
										Map<String, String> param = new HashMap<String, String>();
										param.put("cash", String.valueOf(mObj.nPrice));
										param.put("product", BKBillingActivity.ITEM_PURPOSE_POINT_BUYCONTENT);
										param.put("product_url", mObj.strURL);
										String strAuthInfo = BKURLTools.makeAuthInfo(mForgroundActivity, param);
										String strEncAuthinfo = BKTools.makeAuthString(getBaseContext(), strAuthInfo);
										String server_url = "http://player.example/player/users/user_cash_update.php";
										String strResult = BKTools.requestURL(server_url, "authinfo=" + strEncAuthinfo);
										Log.d(TAG, "LOG onPurchasesUpdated: strResult :" + strResult);
										BKProductInfo productInfo = BKTools.parseJson(BKTools.makeAuthResult(strResult), BKProductInfo.class);
										Log.d(TAG, "LOG onPurchasesUpdated: ret" + productInfo.ret);
										if(productInfo.ret == 0){
											// Re-posting with nPrice -1 means the next pass finds
											// no positive price and, because the ad branch needs
											// nPrice of 0 or more, goes straight to rundownload.
											mObj.nPrice = -1; // 결제 완료, 다시 다운로드 요청
											Message msgDown = Message.obtain();
											msgDown.what = 600;
											msgDown.obj = mObj;
											g_main.mHandler.sendMessage(msgDown);
										}
									}
								}.start();
								dlgBuy.dismiss();
							}
						});
						dlgBuy.show();
						// Started after show() so the text view it updates belongs to the
						// displayed dialog.
						new CheckCashTask(getBaseContext(), (TextView) dialogview.findViewById(R.id.txtMyCash)).start();
						return;
					}
					// Reached with an effective price of 0 or less: free, covered by a
					// subscription or purchase, or already paid (-1).
					int nWaitTime = mDeviceInfo.download_waittime;
					if(bGhost){
						nWaitTime = mDeviceInfo.ghost_download_waittime;
					}
					// A paid item (-1) and users holding the reward-ad removal skip the ad and
					// download at once.
					if(mObj.nPrice >= 0 && !isCanUses(ITEM_PREG_REMOVE_REWARDADS)){ // 리워드 광고 시청후 다운로드
						final int nWaitTimeForDownload = nWaitTime;
						BKTools.AlertConfirmPopup(mForgroundActivity, getString(R.string.notice_content_waitting), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(which == DialogInterface.BUTTON_POSITIVE){
									MainActivity.runRootProgress(mForgroundActivity, mForgroundActivity.getString(R.string.desc_showreward_waitting), true);
									// The ad is shown on load; an internal, invalid-request or
									// network error shows a download error, no fill downloads
									// without the ad, and closing the ad downloads only if
									// onRewarded fired first.
									popupReward(new RewardedVideoAdListener() {
										// Set by onRewarded and read when the ad closes, so
										// closing early without a reward cancels the download.
										boolean bRewarded = false;
										@Override
										public void onRewardedVideoAdLoaded() {
											if(rewardedVideoAd != null && rewardedVideoAd.isLoaded()){
												rewardedVideoAd.show();
											}
										}
										@Override public void onRewardedVideoAdFailedToLoad(int errorCode) {
											MainActivity.runRootProgress(mForgroundActivity, null, false);
											if(errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR || errorCode == AdRequest.ERROR_CODE_INVALID_REQUEST || errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR){
												g_main.mHandler.sendMessage(Message.obtain(g_main.mHandler, 999, 1, 0, getString(R.string.error_content_download)));
											}
											else if(errorCode == AdRequest.ERROR_CODE_NO_FILL){
												rundownload(mObj, nWaitTimeForDownload);
											}
										}
										@Override public void onRewardedVideoAdClosed() {
											MainActivity.runRootProgress(mForgroundActivity, null, false);
											if(bRewarded){
												rundownload(mObj, nWaitTimeForDownload);
											}
											else{
												g_main.mHandler.sendMessage(Message.obtain(g_main.mHandler, 999, 1, 0, getString(R.string.error_content_pricecancel)));
											}
										}
										@Override public void onRewarded(RewardItem reward) {
											bRewarded = true;
										}
										@Override public void onRewardedVideoAdLeftApplication() {}
										@Override public void onRewardedVideoAdOpened() {}
										@Override public void onRewardedVideoCompleted() {}
										@Override public void onRewardedVideoStarted() {}
									}, getString(R.string.admob_down_reward));
								}
							}
						});
						// Leaves the switch here; the download now waits on the user's answer and
						// the ad callbacks.
						break;
					}
					rundownload(mObj, nWaitTime);
				}
				break;
				case 601: { // 다운로드 완료, 재생 확인
					final String strFilename = (String) msg.obj;
					// An arg1 of 4 without the pro-download entitlement shows the subscription
					// notice instead of offering playback; rundownload sends the file type, 0, in
					// arg1.
					if(msg.arg1 == 4 && !isCanUses(ITEM_PREG_USES_PRODOWNLOAD)){
						new AlertDialog.Builder(MainActivity.this)
							.setTitle(getString(R.string.notice))
							.setMessage(getString(R.string.error_content_subscribe))
							.setCancelable(true)
							.setNeutralButton(getString(R.string.menu_purchase), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									BKBillingActivity.popup_buysubscribe(MainActivity.this, mBiltools, BKBillingActivity.ITEM_PURPOSE_SWINGTRACER);
								}
							})
							.setPositiveButton(getString(R.string.ok), null)
							.show();
						break;
					}
					BKTools.AlertConfirmPopup(MainActivity.this, getString(R.string.success_content_download), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(which == DialogInterface.BUTTON_POSITIVE){
								// On confirmation the downloaded file opens in the player.
								BKVideoBaseActivity.StartPlayer(MainActivity.this, strFilename, null, false);
							}
						}
					});
				}
				break;
				case 602: // 빅파일 리스트 갱신
					if(BKBigfileFragment.g_biglist_fragment != null){
						BKBigfileFragment.g_biglist_fragment.refresh();
					}
					break;
				case 603: { // 링크 열기
					// Routes a link: YouTube and Play Store links go to their apps, shortcut links
					// go to mShortCutHandler, and anything else opens in the main web view with
					// authentication posted.
					String strURL = (String) msg.obj;
					String strLower = strURL.toLowerCase().trim();
					// lastIndexOf(...) > 0 requires the marker after the first character, so a
					// string that starts with "youtu." does not match this test.
					if(strLower.lastIndexOf("youtu.") > 0 || strLower.lastIndexOf("youtube.") > 0){
						BKTools.openYoutube(MainActivity.this, strURL);
						break;
					}
					if(strLower.lastIndexOf("play.google.") > 0){
						BKTools.openPlaystore(MainActivity.this, strURL);
						break;
					}
					if(strLower.lastIndexOf("shortcut://") >= 0){ // shortcut://번호,파라미터
						String[] params = strURL.split(",");
						if(params.length > 0){
							Message msgShortcut = Message.obtain();
							msgShortcut.what = Integer.valueOf(params[0].substring(11).trim());
							if(params.length > 1){
								msgShortcut.obj = params[1];
							}
							if(g_main != null && g_main.mShortCutHandler != null){
								g_main.mShortCutHandler.sendMessage(msgShortcut);
							}
						}
						break;
					}
					findViewById(R.id.listview).setVisibility(View.GONE);
					findViewById(R.id.listviewLink).setVisibility(View.GONE);
					findViewById(R.id.layerAddLink).setVisibility(View.GONE);
					findViewById(R.id.webview).setVisibility(View.VISIBLE);
					WebView mWebView = (WebView) findViewById(R.id.webview);
					mWebView.clearHistory();
					String strFullURL;
					// Language and package are appended as query parameters, joined with "&" when
					// the URL already has a query and with "?" otherwise.
					if(strURL.contains("?")){
						strFullURL = strURL + String.format("&lang=%s&package=%s", getString(R.string.lang_name), BKTools.getPkgname(MainActivity.this));
					}
					else{
						strFullURL = strURL + String.format("?lang=%s&package=%s", getString(R.string.lang_name), BKTools.getPkgname(MainActivity.this));
					}
					Log.d(TAG, "COMM,WEBVIEW,handler603, OPEN :" + strFullURL);
					String strAuthInfo = BKURLTools.makeAuthInfo(MainActivity.this, null);
					// The authentication string goes in the POST body rather than in the URL.
					mWebView.postUrl(strFullURL, ("authinfo=" + BKTools.makeAuthString(MainActivity.this, strAuthInfo)).getBytes());
				}
				break;
				case 604: // 로그아웃
					// Clears the stored login, closes the top page with a back press, then
					// re-selects the current tab so it reloads for a logged-out user.
					setPrefString("user_id", "");
					setPref("user_id_type", -1);
					onBackPressed();
					MainActivity.this.mHandler.sendEmptyMessage(220);
					break;
				case 605: // 로그아웃 확인
					BKTools.AlertConfirmPopup(mForgroundActivity, getString(R.string.notice_logout_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(which == DialogInterface.BUTTON_POSITIVE){
								setPrefString("user_id", "");
								setPref("user_id_type", -1);
								onBackPressed();
								MainActivity.this.mHandler.sendEmptyMessage(220);
							}
						}
					});
					break;
				case 606:
					// Opens the cash item purchase popup; the insufficient-cash confirm in 600
					// posts this code.
					BKBillingActivity.popup_buyitem(mForgroundActivity, mBiltools);
					break;
				case 607: { // 로그인 화면의 캐시 정보 갱신
					FragmentManager fm = getSupportFragmentManager();
					// Only searched while something is on the back stack; each login page found
					// has its refresh button clicked so it reloads the cash shown.
					if(fm != null && fm.getBackStackEntryCount() > 0){
						for(Fragment fragment : fm.getFragments()){
							Log.d(TAG, "finding classs1 :" + fragment.getClass().getName());
							if(fragment instanceof BKLoginFragment){
								Log.d(TAG, "finding classs2 :" + fragment.getClass().getName());
								((Button) fragment.getView().findViewById(R.id.btnRefresh)).callOnClick();
							}
						}
					}
				}
				break;
				case 608:
					// Shows a rewarded ad that credits cash when the reward is earned.
					run_CashrewardAds();
					break;
				case 610: // png 다운로드 완료, 빅파일 처리 선택
					popupMakeNewBigfile(mForgroundActivity, (BKJavaInterface.BKDownloadObj) msg.obj);
					break;
				case 611:
					// Acts as a back press, so a web view goes back, the top page closes, or the
					// tab returns home.
					onBackPressed();
					break;
				case 612: // 기기 정보 다시 가져오기
					CHECKED_DEVICE_INFO = false;
					// The flag is cleared before CheckRegAsyncTask starts so that device
					// information is fetched again.
					MainActivity.this.new CheckRegAsyncTask().start();
					break;
				case 907: {
					FragmentManager fm = getSupportFragmentManager();
					FragmentTransaction transaction = fm.beginTransaction();
					if(fm.getBackStackEntryCount() > 0){
						// popBackStack removes the top page; the transaction begun above carries
						// no operations of its own.
						fm.popBackStack();
						transaction.commit();
					}
				}
				break;
				case 908:
					// Opens the URL in a web view page pushed onto the back stack.
					popupWebview((String) msg.obj);
					break;
				case 909: {
					String strURL = (String) msg.obj;
					WebView mWebView = (WebView) findViewById(R.id.webview);
					// The desktop user agent set here stays on the main web view's settings for
					// every later load.
					mWebView.getSettings().setUserAgentString("Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0");
					mWebView.clearHistory();
					mWebView.loadUrl(strURL);
				}
				break;
				case 910: {
					// Posts the authentication string to the URL in the main web view without
					// changing which views are visible.
					String strURL = (String) msg.obj;
					WebView mWebView = (WebView) findViewById(R.id.webview);
					mWebView.clearHistory();
					String strAuthInfo = BKURLTools.makeAuthInfo(MainActivity.this, null);
					mWebView.postUrl(strURL, ("authinfo=" + BKTools.makeAuthString(MainActivity.this, strAuthInfo)).getBytes());
				}
				break;
				case 911: {
					// Shows the main web view with a file chooser that asks for images or video;
					// the pick returns through onActivityResult under DEF_COMM_MEDIAREQ.
					findViewById(R.id.listview).setVisibility(View.GONE);
					findViewById(R.id.listviewLink).setVisibility(View.GONE);
					findViewById(R.id.webview).setVisibility(View.VISIBLE);
					findViewById(R.id.layerAddLink).setVisibility(View.GONE);
					String strURL = (String) msg.obj;
					WebView mWebView = (WebView) findViewById(R.id.webview);
					mWebView.setWebChromeClient(new WebChromeClient()
					{
						@Override
						public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
							mFilePathCallback = filePathCallback;
							Intent i = new Intent(Intent.ACTION_GET_CONTENT);
							i.setType("image/*,video/*");
							startActivityForResult(i, DEF_COMM_MEDIAREQ);
							return true;
						}
					});
					mWebView.clearHistory();
					mWebView.loadUrl(strURL);
				}
				break;
			}
		}
	};

	/**
	 * Receives each seek bar value together with the bar and whether the user moved it.
	 */
	interface BKCallback
	{
		void onEvent(int value, SeekBar obj, boolean fromUser);
	}

	/**
	 * Binds a seek bar and its value label inside DialogView to an int preference: the bar starts
	 * at the stored value and every change updates the label and is forwarded to the callback. The
	 * first callback call passes nDefValue with fromUser false.
	 */
	public static void MapBKSeekbar(final View DialogView, int nIDSeekbat, final int nIDTextview, int nDefValue, String strPrefKey, final BKCallback callback)
	{
		SeekBar mSeekbar = (SeekBar)DialogView.findViewById(nIDSeekbat);
		final TextView txtDlgValue = (TextView)DialogView.findViewById(nIDTextview);

		int sizeThreshold = nDefValue;
		// A null, empty or one-character key skips the preference and uses nDefValue.
		if(strPrefKey != null && strPrefKey.length() > 1){
			sizeThreshold = getPref(strPrefKey, nDefValue);
		}
		// A value of -1, whether as default or stored, leaves the bar and label at their layout
		// values and skips the first callback.
		if(sizeThreshold != -1){
			mSeekbar.setProgress(sizeThreshold);
			txtDlgValue.setText(String.format("%d", sizeThreshold));
			if(callback != null){
				callback.onEvent(nDefValue, mSeekbar, false);
			}
		}
		mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The label is looked up again on each change, and a missing label is skipped.
				TextView txtValue = (TextView)DialogView.findViewById(nIDTextview);
				if(txtValue != null){
					txtValue.setText(String.format("%d", progress));
				}
				if(callback != null){
					callback.onEvent(progress, seekBar, fromUser);
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}
	static InterstitialAd mAD = null;
	/**
	 * Requests a new banner only when the view exists and is not already loading.
	 */
	public static void bannerLoad(AdView mAdView){
		if(mAdView != null && !mAdView.isLoading()){
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}
	}

	static{
		// Tags are "fragtag_" plus the simple class name, e.g. "fragtag_BKBigfileFragment";
		// fragments added with a tag can be found again by popupRemoves.
		DEF_FRAGMENT_TAG_BIGFILE = "fragtag_" + BKBigfileFragment.class.getSimpleName();
		DEF_FRAGMENT_TAG_FILEPROPERTY = "fragtag_" + BKFilePropertyFragment.class.getSimpleName();
		DEF_FRAGMENT_TAG_WEBVIEW = "fragtag_" + BKWebViewFragment.class.getSimpleName();
	}
	static final String DEF_FRAGMENT_TAG_BIGFILE;
	static final String DEF_FRAGMENT_TAG_FILEPROPERTY;
	static final String DEF_FRAGMENT_TAG_WEBVIEW;

	/**
	 * Created in onCreate with ad unit ids from string resources.
	 */
	public static InterstitialAd g_ad = null;
	public static InterstitialAd g_ad2 = null;
	/**
	 * Only logs whether the banner should show.
	 */
	public void print_purchase_info()
	{
		Log.d(TAG, "COMM,REG,LOG, : ShowBanner =" + isBannerShow());
	}

	/**
	 * Holds the ad from the latest popupReward call; the listeners' onRewardedVideoAdLoaded show
	 * it through this field.
	 */
	private RewardedVideoAd rewardedVideoAd = null;
	/**
	 * Installs the listener on the shared rewarded ad instance and starts a load; because loading
	 * finishes later, the ad normally appears from the listener's onRewardedVideoAdLoaded, and the
	 * isLoaded check only covers an ad that is already ready.
	 */
	public RewardedVideoAd popupReward(RewardedVideoAdListener listener, String strUnitID){
		rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(MainActivity.mForgroundActivity);
		rewardedVideoAd.setRewardedVideoAdListener(listener);
		AdRequest adRequest = new AdRequest.Builder().build();
		rewardedVideoAd.loadAd(strUnitID, adRequest);
		if(rewardedVideoAd.isLoaded()){
			rewardedVideoAd.show();
		}
		return rewardedVideoAd;
	}
	/**
	 * Shows a progress dialog and downloads mObj.strURL on a worker thread. An mp4 is registered
	 * in the file list and offered for playback (601), a .big goes to the big-file list with a
	 * notice, and a png goes to 610 for merging. Each success posts 602 to refresh the big-file
	 * list, and each caught error posts a communication error through 999.
	 */
	public void rundownload(final BKJavaInterface.BKDownloadObj mObj, final int nWaitTimeForDownload)
	{
		// A null request shows nothing and starts no thread.
		if(mObj == null) return;
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View dialogview = mInflater.inflate(R.layout.popup_progress, null);
		TextView txtDownloadDesc2 = (TextView) dialogview.findViewById(R.id.txtDownloadDesc);
		final SeekBar mSeekbar = (SeekBar) dialogview.findViewById(R.id.mProgress);
		TextView txtFilesize2 = (TextView) dialogview.findViewById(R.id.txtFielsize);
		AdView mAdView = (AdView) dialogview.findViewById(R.id.adView);
		MainActivity.bannerLoad(mAdView);
		// The purchase that removes ads from file screens also hides the banner in this dialog.
		if(isPurchaseReg(ITEM_PREG_NOFILEINFOAD)){
			mAdView.setVisibility(View.GONE);
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.mForgroundActivity);
		builder.setView(dialogview);
		builder.setTitle(getString(R.string.title_downloading));
		// The dialog cannot be cancelled; only the worker thread dismisses it, on success or on a
		// caught exception.
		builder.setCancelable(false);
		final AlertDialog mDialog = builder.create();
		mDialog.show();
		final Handler mHanderSeekProgress = new Handler(Looper.getMainLooper());

		String filename = BKTools.getOnlyFiletitle(mObj.strName);
		// Falls back to the full name when no title can be taken from it.
		if(filename == null || filename.length() < 1){
			filename = mObj.strName;
		}
		txtFilesize2.setText(filename);
		new Thread(){
			 @Override
			 public void run(){
				String strURL = mObj.strURL;
				int nPrice = mObj.nPrice;
				 // Both target names are stored on mObj because later handlers read them:
				 // popupMakeNewBigfile uses strTempFilename and strNewFilename.
				 mObj.strNewFilename = BKTools.getDownloadFilename(dialogview.getContext(), mObj.strName);
				 mObj.strTempFilename = BKTools.getDownloadFilename(dialogview.getContext(), "pngtemp.tmp");
				 int type = 0; // 0 = mp4/big, 1 = png
				String filename = "";
				// ".big" and ".mp4" are tested before ".png", so a URL containing both kinds is
				// saved as type 0 under the final name.
				if(strURL.contains(".big") || strURL.contains(".mp4")){
					filename = mObj.strNewFilename;
					type = 0;
				}
				else if(strURL.contains(".png")){
					filename = mObj.strTempFilename;
					type = 1;
				}
				try {
					URL url = new URL(strURL);
					URLConnection conn = url.openConnection();
					// The 5-second timeouts and the content length come from conn; the data itself
					// is read through url.openStream(), which opens its own connection.
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					// getContentLength returns -1 when the server sends no length.
					int filesize = conn.getContentLength();
					int waittime = nWaitTimeForDownload;
					// 15 * 1024 * 1024 is 15728640 bytes; larger files skip the wait and use the
					// whole bar for the transfer.
					if(filesize > 15 * 1024 * 1024)
					{
						waittime = 0; // 15M 이상은 대기하지 않는다.
					}

					InputStream input =  url.openStream();
					DataInputStream  in = new DataInputStream( input );

					byte[] readbyte = new byte[1024 * 32];
					int nReadTotal = 0;
					int nRead = 0;
					Log.d(TAG, "COMM,DOWN,ASYNC,  download type :" + type + ", Src:" + strURL + ", filename :" + filename);
					FileOutputStream output = new FileOutputStream( new File(filename) );
					if(waittime > 0) {
						mSeekbar.setMax(1000); // 대기 900 + 다운로드 100, 총 1000
						// Each step sleeps 10 * waittime ms, so the wait lasts 900 * waittime ms:
						// a waittime of 5 gives 50 ms steps and 4.5 s in all, with progress rising
						// by 10 from 0 to 890.
						for(int i=0; i< 90; i++){ // 대기가 전체 프로그래스의 90%를 차지한다.
							try {
								Thread.sleep(10 * waittime);
								final int prog_value = i * 10;
								// Seek bar updates are posted to a main-looper handler because
								// views may not be changed from this thread.
								mHanderSeekProgress.post(new Runnable() {
									@Override
									public void run() {
										mSeekbar.setProgress(prog_value);
									}
								});
							}
							catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					else{
						mSeekbar.setMax(1000);
					}
					while((nRead = in.read( readbyte )) > 0){
						output.write( readbyte, 0, nRead );
						nReadTotal += nRead;
						if(waittime > 0){
							// Example: 4 MB read of 8 MB gives 0.5 * 100 + 900 = 950 on the 1000
							// scale.
							final int prog_value = (int)(((float)nReadTotal / filesize) * 100) + 900; // 전체 1000 기준
							mHanderSeekProgress.post(new Runnable() {
								@Override
								public void run() {
									mSeekbar.setProgress(prog_value);
								}
							});

						}
						else{
							// Example: 4 MB read of 8 MB gives 0.5 * 1000 = 500.
							final int prog_value = (int)(((float)nReadTotal / filesize) * 1000); // 전체 1000 기준
							mHanderSeekProgress.post(new Runnable() {
								@Override
								public void run() {
									mSeekbar.setProgress(prog_value);
								}
							});
						}
					}
					output.close();
					in.close();

					if(type == 0) {
						if(strURL.contains(".mp4")) {
							// An mp4 under "/tracer" is passed through addNewFileVideo, which
							// returns the name to use from then on, and the first download is
							// deleted.
							if(strURL.contains("/tracer")){
								String strTempFile = mObj.strNewFilename;
								mObj.strNewFilename = BKTools.addNewFileVideo(MainActivity.g_main, mObj.strNewFilename);
								BKTools.delete_file(MainActivity.g_main, strTempFile);
							}
							// Media scan and list registration make the new video visible in the
							// gallery and in the main list.
							BKTools.sendMediaScan(MainActivity.g_main, mObj.strNewFilename);

							File newfile = new File(mObj.strNewFilename);
							BKFileFinderAdaptor.addSingleItem(newfile.getParent(), mObj.strNewFilename, newfile.length(), 0);
							BKFileFinderAdaptor.updateMetaDataToDB2(BKTools.getMediadata(MainActivity.g_main, mObj.strNewFilename), "");
							// arg1 carries the type (0 here), so the subscription check in 601
							// does not trigger.
							MainActivity.g_main.mHandler.sendMessage(Message.obtain(MainActivity.g_main.mHandler, 601, type, 0, mObj.strNewFilename)); // 재생 이벤트 날리기
						}
						else if(strURL.contains(".big")) // 빅 파일 다운로드시
						{
							BKBigFileAdaptor.addSingleItem(new File(mObj.strNewFilename), 1, type, nPrice);
							MainActivity.g_main.mHandler.sendMessage(Message.obtain(MainActivity.g_main.mHandler, 999, 0, 0, getString(R.string.success_content_download_big))); // 빅파일은 재생이 되지 않으므로 적용이 되었다고 노티 준다.
						}
					}
					else if(type == 1){ // png 파일을 big에 포함시킬지 물어본다
						// The downloaded png stays at the temporary name until the user picks a
						// new or existing big file in 610.
						MainActivity.g_main.mHandler.sendMessage(Message.obtain(MainActivity.g_main.mHandler, 610, type, 0, mObj));
					}

					// Sent after every successful download so the big-file list refreshes whatever
					// was fetched.
					MainActivity.g_main.mHandler.sendMessage(Message.obtain(MainActivity.g_main.mHandler, 602, type, 0, mObj.strNewFilename)); // 리스트 갱신용
					mDialog.dismiss();
				} catch (MalformedURLException e) {
					// Each caught exception logs, posts the same error notice through 999 with
					// arg1 1, and closes the dialog.
					Log.e(TAG, "COMM,DOWN,ASYNC,  malformed url error", e);
					MainActivity.g_main.mHandler.sendMessage(Message.obtain(MainActivity.g_main.mHandler, 999, 1, 0, getString(R.string.notice_error_comm)));
					mDialog.dismiss();
				} catch (IOException e) {
					Log.e(TAG, "COMM,DOWN,ASYNC,  io error", e);
					MainActivity.g_main.mHandler.sendMessage(Message.obtain(MainActivity.g_main.mHandler, 999, 1, 0, getString(R.string.notice_error_comm)));
					mDialog.dismiss();
				} catch (SecurityException e) {
					Log.e(TAG, "COMM,DOWN,ASYNC,  security error", e);
					MainActivity.g_main.mHandler.sendMessage(Message.obtain(MainActivity.g_main.mHandler, 999, 1, 0, getString(R.string.notice_error_comm)));
					mDialog.dismiss();
				}
			 }
		}.start();
	}

	/**
	 * Requests a new banner only when the view exists and is not already loading.
	 */
	public static void popupSwingAd(AdView adView){
		if(adView != null && !adView.isLoading()){
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_layout);
		 mOnScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				WebView mTestWeb = null;

				BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
				switch(navigation.getSelectedItemId()){
					case R.id.navigation_community:
						mTestWeb = (WebView) findViewById(R.id.webview2);
						break;
					case R.id.navigation_download:
						mTestWeb = (WebView) findViewById(R.id.webview);
						break;
				}
				if(mTestWeb != null){
					if(mTestWeb == null || mTestWeb.getScrollY() == 0){
						swipeLayout.setEnabled(true);
					}
					else{
						swipeLayout.setEnabled(false);
					}
				}
				else {
					swipeLayout.setEnabled(true);
				}

			}
		};
		swipeLayout.getViewTreeObserver().addOnScrollChangedListener(mOnScrollChangedListener);
	}
	@Override
	protected void onStop() {
		((SwipeRefreshLayout)findViewById(R.id.swipe_layout)).getViewTreeObserver().removeOnScrollChangedListener(mOnScrollChangedListener);
		super.onStop();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if(requestCode == DEF_COMM_MEDIAREQ) { // webview에서 미디어 요청시
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Uri[] results = null;
				results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
				mFilePathCallback.onReceiveValue(results);
			}
			else{
				// Before Lollipop a single URI is taken from the result intent.
				Uri result = intent.getData();
				mFilePathCallback.onReceiveValue(new Uri[]{result});
			}
			mFilePathCallback = null;
		}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btnSearch: {
				EditText txtSearch = (EditText) findViewById(R.id.txtSearch);
				if (txtSearch != null) {
					final String filename = txtSearch.getText().toString();
					if (adapter != null){
						adapter.setFilelistType(1); // 검색타입으로 전환
						adapter.setPath(filename); // index db에서 리스트 찾기
					}
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
				}
				break;
			}
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Set before any preference helper runs, because those helpers return defaults while
		// g_main is null.
		g_main = this;
		mForgroundActivity = this;
		Log.d(TAG, "HASH: " + BKTools.getHashKey(this));
		String user_id = MainActivity.getPrefString("user_id");
		Log.d(TAG, "COMM,REG,AUTH, Login UserID:" + user_id);
		// Cash is fetched only when a user id is stored.
		if(user_id.length() > 0){
			CheckCashTask mCashTs = new CheckCashTask(this, null);
			mCashTs.start();
		}

		Log.d(TAG, "TEST getRootPath : " + BKTools.getRootPath(this));
		Log.d(TAG, "TEST getPrivatePath : " + BKTools.getPrivatePath(this));
		Log.d(TAG, "TEST getProswingPath : " + BKTools.getProswingPath(this));
		Log.d(TAG, "TEST getGhostPath : " + BKTools.getGhostPath(this));
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
		MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
		bannerAd((AdView)findViewById(R.id.adView));
		findViewById(R.id.layerTagSearch).setVisibility(View.GONE);
		BKTools.applyTextlimit(((EditText) findViewById(R.id.txtSearch))); // length limit
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 세로 고정
		findViewById(R.id.btnSearch).setOnClickListener(this);
		((EditText)findViewById(R.id.txtSearch)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				MainActivity.this.onClick(MainActivity.this.findViewById(R.id.btnSearch));
				return true;
			}
		});
		findViewById(R.id.layerAddLink).setVisibility(View.GONE);
		// The inherited mParentHandler is pointed at this screen's handler.
		mParentHandler = mHandler;
		g_ad = new InterstitialAd(this);
		g_ad.setAdUnitId(g_main.getString(R.string.admob_unit_popup));

		g_ad2 = new InterstitialAd(this);
		g_ad2.setAdUnitId(g_main.getString(R.string.admob_down_reward));

		BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
		Menu mMenu = navigation.getMenu();
		// Both tabs stay hidden until message 100 finds their URLs in device information.
		MenuItem menuCommunity = mMenu.findItem(R.id.navigation_download);
		menuCommunity.setVisible(false); // download url 이 있을때만 활성화 한다
		menuCommunity = mMenu.findItem(R.id.navigation_community);
		menuCommunity.setVisible(false); // community url 이 있을때만 활성화 한다
		// The first switch sets which views each tab shows; the second sets the list mode and
		// returns true to accept the tab, while an unknown item returns false and is not selected.
		navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(MenuItem item) {
				Log.d(TAG, "onNavigationItemSelected :" + item.getItemId());
				WebView mWebView = null;
				switch (item.getItemId()) {
					case R.id.navigation_download:
						findViewById(R.id.listview).setVisibility(View.GONE);
						findViewById(R.id.listviewLink).setVisibility(View.GONE);
						((Toolbar)findViewById(R.id.toolbar)).setVisibility(View.GONE);
						findViewById(R.id.webview).setVisibility(View.VISIBLE);
						findViewById(R.id.webview2).setVisibility(View.GONE);
						findViewById(R.id.layerAddLink).setVisibility(View.GONE);
						WebView mWebView_download = (WebView) findViewById(R.id.webview);
						mWebView_download.clearHistory();
						// Posts the authentication string to the download URL from device
						// information; the tab is visible only when that URL is non-empty.
						String strURL = mDeviceInfo.download_url;
						String strAuthInfo = BKURLTools.makeAuthInfo(MainActivity.this, null);
						Log.d(TAG, "LOG : purchase:" + BKBillingActivity.getPurchaseValue());
						mWebView_download.postUrl(strURL, ("authinfo=" + BKTools.makeAuthString(getBaseContext(), strAuthInfo)).getBytes());
						break;
					case R.id.navigation_url:
						findViewById(R.id.listview).setVisibility(View.GONE);
						findViewById(R.id.listviewLink).setVisibility(View.VISIBLE);
						findViewById(R.id.webview).setVisibility(View.GONE);
						findViewById(R.id.webview2).setVisibility(View.GONE);
						findViewById(R.id.layerAddLink).setVisibility(View.VISIBLE);
						((Toolbar) findViewById(R.id.toolbar)).setVisibility(View.VISIBLE);
						// The links guide shows on each visit until the user picks never show.
						if(getPref("nevershow_guide06", 0) == 0){
							mPageGuide06.setVisibility(View.VISIBLE);
						}
						break;
					case R.id.navigation_community:
						findViewById(R.id.listview).setVisibility(View.GONE);
						findViewById(R.id.listviewLink).setVisibility(View.GONE);
						findViewById(R.id.webview).setVisibility(View.GONE);
						findViewById(R.id.webview2).setVisibility(View.VISIBLE);
						findViewById(R.id.layerAddLink).setVisibility(View.GONE);
						WebView mWebView_community = (WebView) findViewById(R.id.webview2);
						mWebView_community.clearHistory();
						((Toolbar)findViewById(R.id.toolbar)).setVisibility(View.GONE);
						String community_url = null;
						if(mDeviceInfo != null && mDeviceInfo.community_url != null){
							community_url = mDeviceInfo.community_url;
						}
						// A missing or empty community URL falls back to a fixed address.
						if(community_url == null || community_url.isEmpty()){
							community_url = "http://player.example/player/community";
						}

						String strAuthInfo2 = BKURLTools.makeAuthInfo(MainActivity.this, null);
						Log.d(TAG, "LOG : purchase:" + BKBillingActivity.getPurchaseValue());

						final String strParam = "authinfo=" + BKTools.makeAuthString(getBaseContext(), strAuthInfo2);
						mWebView_community.setWebChromeClient(new WebChromeClient()
						{
							@Override
							public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
								mFilePathCallback = filePathCallback;
								Intent i = new Intent(Intent.ACTION_GET_CONTENT);
								i.addCategory(Intent.CATEGORY_OPENABLE);
								i.setType("image/*,video/*");
								startActivityForResult(i, DEF_COMM_MEDIAREQ);
								return true;
							}
						});

						// The final URL is the base plus "/golf/", the language name, and
						// "?authinfo=..." as a query string, since this tab uses loadUrl rather
						// than a POST.
						community_url = community_url + "/golf";
						community_url = community_url + "/" + getString(R.string.lang_name); // 언어추가

						Log.d(TAG, "LOG : community url : " + community_url);
						community_url = community_url + "?" + strParam;

						mWebView_community.loadUrl(community_url);
						break;
					default:
						// Home, tag and any other tab show the file list with the toolbar.
						findViewById(R.id.listview).setVisibility(View.VISIBLE);
						findViewById(R.id.listviewLink).setVisibility(View.GONE);
						findViewById(R.id.webview).setVisibility(View.GONE);
						findViewById(R.id.webview2).setVisibility(View.GONE);
						findViewById(R.id.layerAddLink).setVisibility(View.GONE);
						((Toolbar)findViewById(R.id.toolbar)).setVisibility(View.VISIBLE);
						((WebView)findViewById(R.id.webview)).clearHistory();
						break;
				}

				mWebView = (WebView) findViewById(R.id.webview);
				Log.d(TAG, "onBackPressed (changed): getSelected : " + navigation.getSelectedItemId() + ", canGoBack:" + mWebView.canGoBack());
				initActionbar();
				switch (item.getItemId()) {
					case R.id.navigation_download:
					case R.id.navigation_community:
						findViewById(R.id.layerTagSearch).setVisibility(View.GONE);
						return true;
					case R.id.navigation_home:
						// The mode is set before initFolderList because that call hands it to the
						// new adapter.
						nFilelistType = 0;
						findViewById(R.id.layerTagSearch).setVisibility(View.GONE);
						initFolderList();
						return true;
					case R.id.navigation_tag:
						nFilelistType = 1;
						findViewById(R.id.layerTagSearch).setVisibility(View.VISIBLE);
						initFolderList();
						return true;
					case R.id.navigation_url:
						findViewById(R.id.layerTagSearch).setVisibility(View.GONE);
						return true;
				}

				return false;
			}
		});

		Runtime rt = Runtime.getRuntime();
		long maxMemory = rt.maxMemory();
		long nativeHeapSize = Debug.getNativeHeapAllocatedSize();
		long usedHeapSizeInMB = (rt.totalMemory() - rt.freeMemory()) / 1048576L;
		long maxHeapSizeInMB = maxMemory / 1048576L;

		// 미디어 갱신 요청을 받기위한 브러드 케스트 설정함,
		IntentFilter filter = new IntentFilter();
		// Media broadcasts carry file: data URIs, and a filter without the file scheme would not
		// match them.
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addDataScheme("file");
		// Each scanner finish, mount or unmount reloads the list in the background; onDestroy
		// unregisters the receiver.
		this.scannerStartedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "INTENT,BCSCAN, onReceive MediaScanner");
				if(adapter != null) {
					adapter.reload_async();
				}
			}
		};
		registerReceiver(scannerStartedReceiver, filter);

		// The notice request runs at most once per calendar day: the stored day string is compared
		// with today's, and on a mismatch today is saved and the request starts.
		String strLastNoticeDate = PreferenceManager.getDefaultSharedPreferences(MainActivity.mForgroundActivity).getString("notice_req_date", "");
		Date date = Calendar.getInstance().getTime();
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
		String today = dateFormat.format(date);

		if (strLastNoticeDate.length() < 1 || !strLastNoticeDate.equals(today)) // 날짜 달라졌다.
		{
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.mForgroundActivity).edit();
			editor.putString("notice_req_date", today);
			editor.apply();

			if(!USING_LOGTESTCODE) {
				NoticeAsyncTask2 mNoticeTS = new NoticeAsyncTask2(this, "R", "");
				mNoticeTS.start();
			}
		}
		// The toolbar becomes the action bar with a title and no up arrow; handler 201 turns the
		// arrow on when a folder opens.
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		ActionBar supportActionBar = getSupportActionBar();
		supportActionBar.setDisplayShowTitleEnabled(true);
		supportActionBar.setDisplayShowHomeEnabled(false);
		supportActionBar.setDisplayHomeAsUpEnabled(false);

		initFolderList(); // listview 기본 초기화
		initLinkList();
		// The guide overlays are added to the first child of the content root, the root of this
		// activity's layout, so they cover the whole screen.
		ViewGroup contentView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
		LayoutInflater lfactivity = (LayoutInflater) MainActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mPageGuide01 = (FrameLayout) lfactivity.inflate(R.layout.viewmode_guide01, null);
		mPageGuide01.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		mPageGuide01.setVisibility(View.GONE); // 기본은 숨김
		mPageGuide01.findViewById(R.id.btnCloseGuide).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPageGuide01.setVisibility(View.GONE);
			}
		});
		mPageGuide01.findViewById(R.id.btnCloseNeverShow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPageGuide01.setVisibility(View.GONE);
				setPref("nevershow_guide01", 1);
			}
		});
		contentView.addView(mPageGuide01);

		mPageGuide06 = (FrameLayout) lfactivity.inflate(R.layout.viewmode_guide06, null);
		mPageGuide06.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		mPageGuide06.setVisibility(View.GONE); // 기본은 숨김
		mPageGuide06.findViewById(R.id.btnCloseGuide).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPageGuide06.setVisibility(View.GONE);
			}
		});
		mPageGuide06.findViewById(R.id.btnCloseNeverShow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPageGuide06.setVisibility(View.GONE);
				setPref("nevershow_guide06", 1);
			}
		});
		contentView.addView(mPageGuide06);
		if(getPref("nevershow_guide01", 0) == 0){
			mPageGuide01.setVisibility(View.VISIBLE);
		}

		findViewById(R.id.btnDeleteLink).setOnClickListener(new View.OnClickListener() {
			// Clears the link input field.
			@Override
			public void onClick(View v) {
				((TextView)findViewById(R.id.txtAddLink)).setText("");
			}
		});
		findViewById(R.id.btnAddLink).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The typed link goes to runStreamURL with the link adapter, which adds the link
				// to the list when it resolves.
				String tempLink = ((TextView)findViewById(R.id.txtAddLink)).getText().toString();
				tempLink.toLowerCase();

				runStreamURL(MainActivity.this, tempLink, mLinkAdapter);
			}
		});

		final WebView mWebView = (WebView) findViewById(R.id.webview);
		final WebView mWebView2 = (WebView) findViewById(R.id.webview2);
		// Both web views are set up once here; the tab listeners and handlers only load pages into
		// them.
		BKTools.initWebview(mWebView, null, 0);
		BKTools.initWebview(mWebView2, null, 0);
		final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_layout);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Refresh reloads the list or the visible web view, and the spinner stops at once
				// while the reload carries on by itself.
				switch(navigation.getSelectedItemId()){
					case R.id.navigation_home:
					case R.id.navigation_tag:
						if(adapter != null)
						{
							adapter.reload_async(); // adapter의 데이터 다시 로딩함.
						}
						break;
					case R.id.navigation_download:
						mWebView.reload();
						break;
					case R.id.navigation_community:
						mWebView2.reload();
						break;

				}
				swipeLayout.setRefreshing(false);
			}
		});

		String strParam = getIntent().getStringExtra(BKBillingActivity.NOTIFY_PUSH_INTENT_KEY);
		// A link passed in the start intent under the push key is opened only when isOwnLink
		// accepts it.
		if(strParam != null && strParam.length() > 0 && isOwnLink(strParam)) {
			Log.d(TAG, "INTENT, getStringExtra  : " + strParam);
			g_main.mHandler.sendMessage(Message.obtain(g_main.mHandler, 603, 0, 0, strParam));
		}

	}

	// the app's own server hosts: a link handed in with the start intent opens only on these
	static final List<String> OWN_HOSTS = Arrays.asList("player.example", "player-service.example", "media-service.example",
			"content-host.example", "ghostlist.example", "stream-parser.example", "resources.example", "vendor.example");

	// read as handler 603 reads it: YouTube and Play Store links go to their apps, and a shortcut's
	// parameter is checked only where it is a link to open (90 in the app's web view, 99 outside)
	static boolean isOwnLink(String strLink)
	{
		String strLower = strLink.toLowerCase().trim();
		// The same tests as handler 603, so every YouTube or Play Store link accepted here is
		// handed to its app there.
		if(strLower.lastIndexOf("youtu.") > 0 || strLower.lastIndexOf("youtube.") > 0 || strLower.lastIndexOf("play.google.") > 0)
			return true;
		String[] params = strLink.split(",");
		if(strLower.lastIndexOf("shortcut://") >= 0){
			String strNumber = params[0].substring(11).trim();
			if(params.length < 2 || !(strNumber.equals("90") || strNumber.equals("99"))) return true;
			strLink = params[1];
		}
		String strHost = Uri.parse(strLink.trim()).getHost();
		return strHost != null && OWN_HOSTS.contains(strHost.toLowerCase());
	}

	public void initActionbar()
	{
		ActionBar supportActionBar = getSupportActionBar();
		if(supportActionBar != null) {
			supportActionBar.setTitle(getString(R.string.app_name));
			supportActionBar.setSubtitle("");
			supportActionBar.setDisplayShowHomeEnabled(false);
			supportActionBar.setDisplayHomeAsUpEnabled(false);
		}
	}

	public void initFolderList()
	{
		RecyclerView rview = (RecyclerView) findViewById(R.id.listview);
		initActionbar();

		String strPrevPath = "";
		String strPrevPath2 = "";
		// The selection is copied from the old adapter before it is replaced.
		if(adapter != null){
			strPrevPath = adapter.strSelItem_filename;
			strPrevPath2 = adapter.strSelItem_filename2;
		}
		adapter = new BKFileFinderAdaptor(this, rview, nFilelistType, mHandler, new BKFileFinderAdaptor.OnItemClickListener(){
			@Override
			public boolean onItemClick(Object sender, int position, final BKTools.BKMetaData item) { // 파일클릭시 호출
				Log.d(TAG, "ADAPTOR,BKFILEFINDER, item click :" + position + ", item.filename:" + item.strFolder + ", type:" + item.type);
				BKFileFinderAdaptor adapter2 = (BKFileFinderAdaptor)sender;
				// An item with nEncType 4 opens only with the pro-download entitlement; otherwise
				// the subscription notice appears.
				if (item.nEncType == 4 && !isCanUses(ITEM_PREG_USES_PRODOWNLOAD)){
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setTitle(getString(R.string.notice))
						.setMessage(getString(R.string.error_content_subscribe))
						.setCancelable(true)
						.setNeutralButton(getString(R.string.menu_purchase), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								BKBillingActivity.popup_buysubscribe(MainActivity.this, mBiltools, BKBillingActivity.ITEM_PURPOSE_SWINGTRACER);
							}
						});
					builder.setPositiveButton(getString(R.string.ok), null);
					builder.show();
					return true;
				}

				// Compare mode: the first tap stores file A, tapping A again clears it, and
				// tapping another file B starts the player with A and B, then clears both.
				if(bCompareMode == true){
					if(item.type != 2){ // 링크는 아니고
						if(adapter2.strSelItem_filename.length() < 1) // 1문자도 없다면 첫 선택이다
						{
							adapter2.strSelItem_filename = item.strFilename;
						}
						else if(adapter2.strSelItem_filename.equals(item.strFilename)){ // 이미 선택된 파일을 다시 선택해서 취소임.
							adapter2.strSelItem_filename = "";
						}
						else{
							adapter2.strSelItem_filename2 = item.strFilename;
							BKVideoBaseActivity.StartPlayer(rview.getContext(), adapter2.strSelItem_filename, adapter2.strSelItem_filename2, false);
							strLastFilename = adapter2.strSelItem_filename;
							adapter2.strSelItem_filename = "";
							adapter2.strSelItem_filename2 = "";
							adapter2.notifyDataSetChanged(); // 화면 갱신
						}
					}
				}
				else if(item.type != 2){ // 링크는 아니고
					BKVideoBaseActivity.StartPlayer(rview.getContext(), item.strFilename, null, false); // 액티비티 로딩함
					strLastFilename = item.strFilename;
				}
				else{
					// A type 2 row holds a link in strFilename and is opened through handler 603.
					g_main.mHandler.sendMessage(Message.obtain(g_main.mHandler, 603, 0, 0, item.strFilename));
				}
				// Redraws the row so its selection state is shown.
				adapter2.notifyItemChanged(position);
				return true;
			}
		});
		// Only a stored selection longer than one character is carried over.
		if(strPrevPath != null && strPrevPath.length() > 1){ // 이전 선택 다시 적용함
			adapter.strSelItem_filename = strPrevPath;
			adapter.strSelItem_filename2 = strPrevPath2;
		}
		if(adapter.isIconMode()){
			rview.setLayoutManager(new GridLayoutManager(this, 2));
		}
		else {
			rview.setLayoutManager(new LinearLayoutManager(this));
		}
		rview.setAdapter(adapter);
	}

	public void initLinkList()
	{
		RecyclerView rview =  (RecyclerView)findViewById(R.id.listviewLink);
		mLinkAdapter = new BKURLLinkAdaptor(rview, new BKFileFinderAdaptor.OnItemClickListener(){
			@Override
			public boolean onItemClick(Object sender, int position, final BKTools.BKMetaData item) { // 파일클릭시 호출
				Log.d(TAG, "ADAPTOR,BKURLLINK, item click :" + position + ", item.filename:" + item.strFolder);
				return true;
			}
		});

		rview.setLayoutManager(new LinearLayoutManager(this));
		rview.setAdapter(mLinkAdapter);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		mMenuActionbar = menu;
		mMenuActionbar.findItem(R.id.action_golink).setVisible(false);
		mMenuActionbar.findItem(R.id.action_compare).setVisible(true);
		mMenuActionbar.findItem(R.id.action_debugmenu).setVisible(false);
		mMenuActionbar.findItem(R.id.action_refresh).setVisible(false);
		return true;
	}

	@Override
	public void onBackPressed() {
		WebView mTestWeb = null;
		if(mFragFilereload != null && mFragFilereload.getView() != null && mFragFilereload.getView().getVisibility() == View.VISIBLE){
			return; // 갱신중에는 취소 못한다.
		}
		BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
		switch(navigation.getSelectedItemId()){
			case R.id.navigation_community:
				mTestWeb = (WebView) findViewById(R.id.webview2);
				break;
			case R.id.navigation_download:
				mTestWeb = (WebView) findViewById(R.id.webview);
				break;
		}
		if(navigation.getSelectedItemId() == R.id.navigation_download || navigation.getSelectedItemId() == R.id.navigation_community){
			if(mTestWeb != null && mTestWeb.canGoBack()) {
				mTestWeb.goBack();
				return;
			}
		}
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// popBackStack removes the top page; the transaction begun above carries no operations.
		if(fm.getBackStackEntryCount() > 0){
			fm.popBackStack();
			transaction.commit();
			return;
		}
		// 웹뷰 탭에서는 홈 탭으로 돌아간다.
		if(findViewById(R.id.listview).getVisibility ()  == View.GONE && mTestWeb != null && mTestWeb.getVisibility() == View.VISIBLE){
			navigation.setSelectedItemId(R.id.navigation_home);
			return;
		}

		// Outside folder mode, such as in search or tag results, back rebuilds the list instead of
		// closing the activity.
		if(USING_NEW_LISTDB || (adapter != null && adapter.isFolderMode())){
			super.onBackPressed();
		}
		else{
			initFolderList();
		}
	}
	private void popupMenu(View v) {
		// Builds the overflow menu, hides the debug and test entries, adds extension entries from
		// device information, and routes each choice through onOptionsItemSelected.
		PopupMenu popup = new PopupMenu(this, v);
		popup.getMenuInflater().inflate(R.menu.main_menu, popup.getMenu());
		Menu menu = popup.getMenu();

		if(menu != null) {
			menu.findItem(R.id.menu_purchase).setVisible(true); // 기본은 구독버튼 활성화 하고, 아래의 isPurchaseReg 정보로 결정 함.
		}
		menu.findItem(R.id.menu_debugoption).setVisible(false); // 디버그 옵션 비활성화 한다 일단, 동작시키지 말자.
		menu.findItem(R.id.menu_test_buy_view).setVisible(false);
		menu.findItem(R.id.menu_show_biglist).setVisible(false);
		menu.findItem(R.id.menu_purchaseitem).setVisible(false);
		menu.findItem(R.id.menu_addnotify).setVisible(false);
		menu.findItem(R.id.menu_printdeviceinfo).setVisible(false);
		menu.findItem(R.id.menu_restore).setVisible(false);
		menu.findItem(R.id.menu_openweb).setVisible(false);
		menu.findItem(R.id.menu_opencommunity).setVisible(false);
		menu.findItem(R.id.menu_regist).setVisible(false);
		// The banner removal entry appears only while banner ads show.
		if(isBannerShow()){
			menu.findItem(R.id.menu_removeplaybanner).setVisible(true); // 배너광고가 보일때에만
		}

		String user_id = getPrefString("user_id");
		if(user_id.length() < 1){
			menu.findItem(R.id.menu_mypage).setTitle(getString(R.string.menu_mypage_login));
		}
		// DeviceInfo 의 확장 메뉴를 메뉴 아이디 2번부터 추가한다.
		if (mDeviceInfo != null && mDeviceInfo.mExtMenu != null) {
			Log.d(TAG, " EXTEND :" + mDeviceInfo.mExtMenu.size());
			// Extension entries get ids from 2 up, and onOptionsItemSelected maps ids 2 to 20 back
			// to list index id - 2, e.g. id 4 is entry 2.
			Integer item = 2;
			for (BKDeviceInfo.BKExtendMenu searchObj : mDeviceInfo.mExtMenu) {
					Log.d(TAG, " EXTEND DeviceInfo.Extend : " + searchObj.title + ", " + searchObj.link);
					menu.add(0, item++, 0, searchObj.title);
			}
		}

		// Lifetime buyers do not see the subscribe entry.
		if (isPurchaseReg(ITEM_PURPOSE_BUY_LIFETIME)){
			menu.findItem(R.id.menu_purchase).setVisible(false);
		}
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return onOptionsItemSelected(item);
			}
		});
		popup.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 확장 메뉴 (아이디 2~20)
		if(( item.getItemId() >= 2) && ( item.getItemId() < 21)){
			int nIndex = item.getItemId() - 2;
			// The index assumes mExtMenu is the same list that built the menu.
			BKDeviceInfo.BKExtendMenu menuItem = mDeviceInfo.mExtMenu.get(nIndex);
			MainActivity.g_main.mHandler.sendMessage(Message.obtain(MainActivity.g_main.mHandler, 603, 0, 0, menuItem.link));
		}
		else
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.action_refresh:
				if(adapter != null)
				{
					adapter.reload_async(); // adapter의 데이터 다시 로딩함.
				}
				break;
			case R.id.action_compare:
				if(adapter != null)
				{
					adapter.strSelItem_filename = "";
					adapter.strSelItem_filename2 = "";
				}

				// Switching compare on swaps the icon and shows the notice until never-show is
				// saved as 1; switching off restores the icon.
				if(bCompareMode == false){
					item.setIcon(R.drawable.ic_action_compare2);
					bCompareMode = true;
					if(isNeedCompareNotice()) { // 참고사항 보기
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(getString(R.string.notice_title_compare));

						final View dialogview_current = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_warnning, null);
						((TextView) dialogview_current.findViewById(R.id.txtNoticeDesc)).setText(getString(R.string.notice_compare_warnning));
						builder.setView(dialogview_current);
						builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (((CheckBox) dialogview_current.findViewById(R.id.chkShowNever)).isChecked()) {
									setNeedCompareNotice(1);
								}
							}
						});
						AlertDialog dlg = builder.create();
						dlg.show();
					}
				}
				else{
					item.setIcon(R.drawable.ic_action_compare1);
					bCompareMode = false;
				}
				// Redraws all rows so the cleared selection and new mode show.
				adapter.notifyDataSetChanged(); // 전반적으로 다시 갱신해준다.
				break;
			case R.id.action_debugmenu:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setTitle("debug");
				LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View dialogview = mInflater.inflate(R.layout.popup_debug, null);
				((TextView) dialogview.findViewById(R.id.editCorememsize)).setText(String.format("%d", BKCore.nSizeOfMemAlloc));
				builder.setView(dialogview);

				builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

					}
				});
				builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						BKCore.nSizeOfMemAlloc = Integer.valueOf(((TextView)dialogview.findViewById(R.id.editCorememsize)).getText().toString());
						if(((CheckBox)dialogview.findViewById(R.id.chkColorspace)).isChecked()){
							BKCore.bUseColorSpaceTran = true;
						}
						else{
							BKCore.bUseColorSpaceTran = false;
						}
						BKCore.nColor = Integer.valueOf(((TextView)dialogview.findViewById(R.id.txtColor)).getText().toString());
						BKCore.nColorScaleWidth = Integer.valueOf(((TextView)dialogview.findViewById(R.id.txtColorWidth)).getText().toString());
						BKCore.nColorScaleHeight = Integer.valueOf(((TextView)dialogview.findViewById(R.id.txtColorHeight)).getText().toString());
					}
				});
				AlertDialog dlg = builder.create();
				dlg.show();
			}
			break;
			case R.id.menu_purchase:
				BKBillingActivity.popup_buysubscribe(this, mBiltools, "");
				break;
			case R.id.menu_purchaseitem:
				BKBillingActivity.popup_buyitem(this, mBiltools);
				break;
			case R.id.menu_show_biglist:
			{
				new BKFileFinderAdaptor.OnItemClickListener() {
					@Override
					public boolean onItemClick(Object sender, int position, final BKTools.BKMetaData item) {
						BKImageList cplib = new BKImageList();
						try {
							BKTools.filecopy(new File(item.strFilename), new File("/sdcard/_bigfile/big.big"));
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (cplib.open(item.strFilename, "", false) == 0) {
							for(int i= 0; i< cplib.getLength(); i++) {
								byte[] img = cplib.getItemData(i); // 내부에 저장되었을때 이미지 데이터 얻어오기
								if (img != null) {
									try {
										BKTools.makeFolder("/sdcard/_bigfile");
										String strFilepPath = String.format("/sdcard/_bigfile/dump%04d.png", i);
										FileOutputStream output = new FileOutputStream(new File(strFilepPath));
										output.write(img);
										output.close();
										BKTools.sendMediaScan(MainActivity.this, strFilepPath);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
							cplib.closefiles();
						}
						return true;
					}
				};
				// Opens the big-file list page with no click listener.
				addFragment(this, new BKBigfileFragment(null, true));
			}
			break;
			case R.id.menu_printdeviceinfo:
			{
				String strPregInfo = "";
				strPregInfo += ", " + ITEM_PREG_BANNER + ":" + isPurchaseReg(ITEM_PREG_BANNER);
				strPregInfo += ", " + ITEM_PREG_DRAWPROTRACTOR + ":" + isPurchaseReg(ITEM_PREG_DRAWPROTRACTOR); // 각도기 그리기
				strPregInfo += ", " + ITEM_PREG_DRAWTEXT + ":" + isPurchaseReg(ITEM_PREG_DRAWTEXT); // 글자쓰기
				strPregInfo += "\n, " + ITEM_PREG_REMOVE_WATERMARK + ":" + isPurchaseReg(ITEM_PREG_REMOVE_WATERMARK); // 워터마크제거
				strPregInfo += ", " + ITEM_PREG_REMOVE_RECTIMELIMIT + ":" + isPurchaseReg(ITEM_PREG_REMOVE_RECTIMELIMIT);
				strPregInfo += ", " + ITEM_PREG_RECFHD + ":" + isPurchaseReg(ITEM_PREG_RECFHD); // 1080P 녹화
				strPregInfo += ", " + ITEM_PREG_SWINGTRACER + ":" + isPurchaseReg(ITEM_PREG_SWINGTRACER); // Swingtracer 프로 기능 사용
				strPregInfo += "\n, " + ITEM_PREG_NOFILEINFOAD + ":" + isPurchaseReg(ITEM_PREG_NOFILEINFOAD); // 파일정보내 광고표시 삭제
				strPregInfo += ", " + ITEM_PREG_REMOVE_REWARDADS + ":" + isPurchaseReg(ITEM_PREG_REMOVE_REWARDADS); // 리워드 광고 안보이기
				strPregInfo += ", " + ITEM_PREG_USES_PRODOWNLOAD + ":" + isPurchaseReg(ITEM_PREG_USES_PRODOWNLOAD); // 프로 컨텐츠 다운로드
				strPregInfo += ", " + ITEM_PREG_USES_GHOSTPRODOWNLOAD + ":" + isPurchaseReg(ITEM_PREG_USES_GHOSTPRODOWNLOAD); // 프로 고스트 다운로드
				strPregInfo += "\n, [SUB]" + ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH + ":" + isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH); // 1달 구독
				strPregInfo += ", [SUB]" + ITEM_PURPOSE_SUBSCRIBE_MANIA_YEAR + ":" + isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_MANIA_YEAR); // 1년 구독
				strPregInfo += ", [SUB]" + ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH + ":" + isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH); // 1달 프로구독
				strPregInfo += ", [SUB]" + ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR + ":" + isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR); // 1년 프로구독
				Log.d(TAG, "LOG : " + strPregInfo);
			}
			break;
			case R.id.menu_openweb:
			{
				// Loads a fixed page in the main web view through handler 909.
				MainActivity.g_main.mHandler.sendMessage(Message.obtain(MainActivity.g_main.mHandler, 909, 0, 0, "https://band.example/band/00000000"));
			}
			break;
			case R.id.menu_opencommunity: //  커뮤니티 주소
			{
				String strAuthInfo = BKURLTools.makeAuthInfo(MainActivity.this, null);
				String strEncAuthinfo = BKTools.makeAuthString(getBaseContext(), strAuthInfo);
				String communityurl_external = "https://bbs.ruliweb.com/";
				String communityurl = communityurl_external;
				Log.d(TAG, "OPENCOMM:" + communityurl);
				// Handler 911 opens the page in the main web view with a media file chooser.
				MainActivity.g_main.mHandler.sendMessage(Message.obtain(MainActivity.g_main.mHandler, 911, 0, 0, communityurl));
			}
			break;
			case R.id.menu_addnotify:
			{
				NotificationCompat.Builder mNBuilder = new NotificationCompat.Builder(this, "20");
				mNBuilder.setSmallIcon(R.drawable.ic_nofity);
				mNBuilder.setTicker("Test1");
				mNBuilder.setWhen(System.currentTimeMillis());
				mNBuilder.setContentTitle("고스트영상 수정 처리");
				mNBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText("고스트영상 '측면고스트1080x1080 1234567890 한글테스트'이 수정되었습니다람쥐~"));
				mNBuilder.setAutoCancel(true);
				mNBuilder.setColor(getColor(R.color.colorPrimary));
				mNBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
				Intent intent2 = new Intent();
				intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent2.setClass(this, MainActivity.class);
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent2, PendingIntent.FLAG_CANCEL_CURRENT);
				mNBuilder.setFullScreenIntent(pendingIntent, true);
				NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					NotificationChannel channel = new NotificationChannel("20", "NotifyTe22st", NotificationManager.IMPORTANCE_HIGH);
					notificationManager.createNotificationChannel(channel);
				}
				notificationManager.notify(20, mNBuilder.build());
			}
			break;
			case R.id.menu_debugoption:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setTitle("debug");
				LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View dialogview = mInflater.inflate(R.layout.popup_debug, null);
				((TextView) dialogview.findViewById(R.id.editCorememsize)).setText(String.format("%d", BKCore.nSizeOfMemAlloc));
				builder.setView(dialogview);

				builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

					}
				});
				builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						BKCore.nSizeOfMemAlloc = Integer.valueOf(((TextView)dialogview.findViewById(R.id.editCorememsize)).getText().toString());
						if(((CheckBox)dialogview.findViewById(R.id.chkColorspace)).isChecked()){
							BKCore.bUseColorSpaceTran = true;
						}
						else{
							BKCore.bUseColorSpaceTran = false;
						}
						BKCore.nColor = Integer.valueOf(((TextView)dialogview.findViewById(R.id.txtColor)).getText().toString());
						BKCore.nColorScaleWidth = Integer.valueOf(((TextView)dialogview.findViewById(R.id.txtColorWidth)).getText().toString());
						BKCore.nColorScaleHeight = Integer.valueOf(((TextView)dialogview.findViewById(R.id.txtColorHeight)).getText().toString());
						BKCore.bShowDebugInfo = ((CheckBox)dialogview.findViewById(R.id.chkDebugInfo)).isChecked();
						BKCore.bUsesSWDecode = ((CheckBox)dialogview.findViewById(R.id.chkSWDecode)).isChecked();
						BKCore.bSuperAccept = ((CheckBox)dialogview.findViewById(R.id.chkDebugAccept)).isChecked();
					}
				});
				AlertDialog dlg = builder.create();
				dlg.show();
			}
			break;
			case R.id.menu_removeplaybanner:
				popupRemovePlaybanner();
				break;

			case R.id.menu_mypage: {
				String user_name = getPrefString("user_id");
				// Opens the login page without auto-close.
				popupMyPage(null, false);
				break;
			}

			case R.id.action_menu:
				popupMenu(findViewById(R.id.action_menu));
				break;
			case R.id.menu_showguide:
			{
				setPref("nevershow_guide01", 0);
				setPref("nevershow_guide02", 0);
				setPref("nevershow_guide04", 0);
				setPref("nevershow_guide05", 0);
				setPref("nevershow_guide06", 0);
				setPref("nevershow_guide07", 0);
				setPref("nevershow_guide08", 0);
				setPref("nevershow_guide09", 0);
				setPref("nevershow_playbanner", 0); // playbanner
				setPref("compare_notice_nevershow", 0);// compare 기능 안내 보기
				setPref("notice_reclimit_nevershow", 0); // 녹화시간 제한 안내 보기
				mPageGuide01.setVisibility(View.VISIBLE);
			}
			break;
			case R.id.menu_settings:
			{
				showsettings();
			}
			break;
			case R.id.menu_shownotice:
			{
				popup_notice(this);
			}
			break;
			// 테스트 인앱 결제 연동
			case R.id.menu_test_buy1: {
				// Each test entry requests an in-app purchase of one SKU through the billing
				// tools.
				String sku_id = BKBillingActivity.ITEM_PURPOSE_NOADS;
				this.mBiltools.reqBilling("inapp", sku_id);
			}
			break;
			case R.id.menu_test_buy2: {
				String sku_id = BKBillingActivity.ITEM_PURPOSE_DRAWPROTRACTOR;
				this.mBiltools.reqBilling("inapp", sku_id);
			}
			break;
			case R.id.menu_test_buy3: { // 글자쓰기
				String sku_id = BKBillingActivity.ITEM_PURPOSE_DRAWTEXT;
				this.mBiltools.reqBilling("inapp", sku_id);
			}
			break;
			case R.id.menu_test_buy4: {
				String sku_id = BKBillingActivity.ITEM_PURPOSE_SWINGTRACER;
				this.mBiltools.reqBilling("inapp", sku_id);
			}
			break;
			case R.id.menu_test_buy5: { // 평생이용권
				String sku_id = BKBillingActivity.ITEM_PURPOSE_BUY_LIFETIME;
				this.mBiltools.reqBilling("inapp", sku_id);
			}
			break;
			case R.id.action_recordcam:
			{
				if(mFragRecordcam2 == null){
					mFragRecordcam2 = new BKNewRecordCamFragment2();
				}
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.setCustomAnimations(R.anim.recordcam_open, R.anim.recordcam_close, R.anim.recordcam_open, R.anim.recordcam_close);
				transaction.replace(R.id.fragmentContainer, mFragRecordcam2);
				transaction.addToBackStack(null);
				transaction.commit();
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	public void popupFileproperty(BKTools.BKMetaData mFileinfo)
	{
		try {
			mFragFileproperty = new BKFilePropertyFragment();
			mFragFileproperty.setItemdata(mFileinfo);
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.setCustomAnimations(R.anim.fileprop_open, R.anim.fileprop_close, R.anim.fileprop_open, R.anim.fileprop_close);
			transaction.add(R.id.fragmentContainer, mFragFileproperty, MainActivity.DEF_FRAGMENT_TAG_FILEPROPERTY);
			transaction.addToBackStack(null);
			transaction.commit();
		}
		catch (Exception e)
		{
		}
	}
	public void showReloadUI(boolean bShow)
	{
		Log.d(TAG, "showReloadUI  " + bShow);
		if(mFragFilereload == null){
			mFragFilereload = new BKFilereloadFragment();
		}
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.setCustomAnimations(R.anim.filereload_open, R.anim.filereload_close, R.anim.filereload_open, R.anim.filereload_close);
		if(bShow) {
			transaction.replace(R.id.fragmentContainer, mFragFilereload);
			transaction.addToBackStack(null);
		}
		else{
			fm.popBackStack(); // the overlay leaves with its back-stack entry
		}
		transaction.commit();
	}
	public static boolean isNeedCompareNotice()
	{
		if(g_main == null) return false;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.mForgroundActivity);
		int nshow = sp.getInt("compare_notice_nevershow", 2);
		return nshow != 1;
	}
	public static void setNeedCompareNotice(int nNeverShown)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.mForgroundActivity).edit();
		editor.putInt("compare_notice_nevershow", nNeverShown);
		editor.apply();
	}
	public static boolean isNeedReclimitNotice()
	{
		if(g_main == null) return false;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.mForgroundActivity);
		int nshow = sp.getInt("notice_reclimit_nevershow", 2);
		return nshow != 1;
	}
	public static void setNeedReclimitNotice(int nNeverShown)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.mForgroundActivity).edit();
		editor.putInt("notice_reclimit_nevershow", nNeverShown);
		editor.apply();
	}
	public static int getPref(String strkey, int defValue)
	{
		if(g_main == null) return defValue;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.mForgroundActivity);
		return sp.getInt(strkey, defValue);
	}
	public static void setPref(String strkey, int value)
	{
		if(g_main == null) return;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.mForgroundActivity).edit();
		editor.putInt(strkey, value);
		editor.apply();
	}
	public static long getPref(String strkey, long defValue)
	{
		if(g_main == null) return defValue;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.mForgroundActivity);
		return sp.getLong(strkey, defValue);
	}
	public static void setPref(String strkey, long value)
	{
		if(g_main == null) return;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.mForgroundActivity).edit();
		editor.putLong(strkey, value);
		editor.apply();
	}
	public static String getPrefString(String strkey)
	{
		if(g_main == null || strkey == null) return "";
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.mForgroundActivity);
		return sp.getString(strkey, "");
	}
	public static void setPrefString(String strkey, String strValue)
	{
		if(g_main == null || strkey == null || strValue == null) return;
		Log.d(TAG, "Preferences  set :" + strkey + ", value:" + strValue);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.mForgroundActivity).edit();
		editor.putString(strkey, strValue);
		editor.apply();
	}

	public static AlertDialog alertDialog_Biffile = null;
	public void popupFilelistClose() {
		// Dismisses whatever dialog alertDialog holds last, which may be the banner-removal dialog
		// since both share the field.
		if(alertDialog != null){
			alertDialog.dismiss();
		}	
	}
	/**
	 * Shared by popupFilelist and popupRemovePlaybanner; each new dialog replaces the previous
	 * reference.
	 */
	AlertDialog alertDialog = null;
	BKFileFinderAdaptor adapter_popup = null;
	public void popupFilelist(Context lcontext, final BKFileFinderAdaptor.OnItemClickListener listener) // 폴더/파일 선택 팝업
	{
		final Context context=lcontext;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogview = mInflater.inflate(R.layout.popup_filelist, null);
		if(USING_NEW_LISTDB){
			View mListview  = dialogview.findViewById(R.id.listviewpopup);
			mListview.setVisibility(View.GONE);
		}
		else {
			RecyclerView rview = (RecyclerView) dialogview.findViewById(R.id.listviewpopup);
			rview.setVisibility(View.VISIBLE);
			Rect rectangle = new Rect();
			Window window = getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
			// Example: a visible frame 2000 px high gives a minimum list height of 1600 px.
			rview.setMinimumHeight((int) (rectangle.height() * 0.8f));

			adapter_popup = new BKFileFinderAdaptor(context, rview, 2, mPopupEvent, listener);
			if (adapter_popup.isIconMode()) {
				rview.setLayoutManager(new GridLayoutManager(this, 2));
			} else {
				rview.setLayoutManager(new LinearLayoutManager(this));
			}
			rview.setAdapter(adapter_popup);
			// Reads the main adapter's path, so initFolderList must have run, as onCreate does.
			if (adapter.getPath().length() > 0) {
				adapter_popup.setPath(adapter.getPath()); // 현재 뷰 패스로 유지
			}
			adapter_popup.notifyDataSetChanged();
		}

		dialogview.findViewById(R.id.btnPopupBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (adapter_popup.getPath().length() < 1) { // 경로길이가 1 보다 작으면 창 닫기이다.
					if (alertDialog != null) {
						alertDialog.dismiss();
					}
				}
				else{
					// Moves up to the folder list and clears both path labels.
					adapter_popup.setFolder();
					TextView txtPathFolder = (TextView) alertDialog.findViewById(R.id.txtPopupPath);
					if(txtPathFolder != null){
						txtPathFolder.setText("");
					}
					TextView txtPathDetail = (TextView) alertDialog.findViewById(R.id.txtPopupPathDetail);
					if(txtPathDetail != null){
						txtPathDetail.setText("");
					}
				}
			}
		});
		dialogview.findViewById(R.id.btnPopupClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(alertDialog != null){
					alertDialog.dismiss();
				}	
			}
		});
		builder.setView(dialogview);
		alertDialog = builder.create();
		alertDialog.show();
	}
	/**
	 * Handles only code 201 from the popup adapter: the short label gets the last segment ("/a/b"
	 * gives "b") and the detail label the full path.
	 */
	Handler mPopupEvent = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 201){ // 경로 변경됨
				if(msg.obj != null) {
					String strFolder = (String) msg.obj;
					int nPos = strFolder.lastIndexOf("/");
					if(nPos > 0){
						strFolder = strFolder.substring(nPos + 1);
					}
					TextView txtPathFolder = (TextView) alertDialog.findViewById(R.id.txtPopupPath);
					if(txtPathFolder != null){
						txtPathFolder.setText(strFolder);
					}
					TextView txtPathDetail = (TextView) alertDialog.findViewById(R.id.txtPopupPathDetail);
					if(txtPathDetail != null){
						txtPathDetail.setText((String)msg.obj);
					}

				}
			}
		}
	};

	public static void addFragment(AppCompatActivity context, Fragment addfragment)
	{
		FragmentTransaction transaction = context.getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.fileprop_open, R.anim.fileprop_close, R.anim.fileprop_open, R.anim.fileprop_close);
		transaction.add(R.id.fragmentContainer, addfragment);
		transaction.addToBackStack( null );
		transaction.commit();
	}
	public static void removeFragment(AppCompatActivity context)
	{
		FragmentManager fm = context.getSupportFragmentManager();

		FragmentTransaction transaction = fm.beginTransaction();
		if(fm.getBackStackEntryCount() > 0){
			fm.popBackStack();
			transaction.commit();
		}
	}

	public static BKBigfileFragment popupBigFilelistss(FragmentActivity context, boolean bDirectApply, BKFileFinderAdaptor.OnItemClickListener listener)
	{
		BKBigfileFragment biglist = new BKBigfileFragment(listener, true);
		FragmentManager fm = context.getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.setCustomAnimations(R.anim.fileprop_open, R.anim.fileprop_close, R.anim.fileprop_open, R.anim.fileprop_close);

		transaction.add(R.id.fragmentContainer, biglist, MainActivity.DEF_FRAGMENT_TAG_BIGFILE);
		transaction.addToBackStack( null );
		transaction.commit();
		return biglist;
	}

	public void popupRemoves(String strTag)
	{
		FragmentManager fm = mForgroundActivity.getSupportFragmentManager();
		if(fm != null) {
			Fragment fragment = fm.findFragmentByTag(strTag);
			if(fragment != null){
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.setCustomAnimations(R.anim.fileprop_open, R.anim.fileprop_close, R.anim.fileprop_open, R.anim.fileprop_close);
				transaction.remove(fragment);
				transaction.commit();
			}
		}

	}

	public static void sendFBLog(String fieldName, Bundle bundle )
	{
		if(g_main == null) return;
		g_main.mFirebaseAnalytics.logEvent(fieldName, bundle);
	}

	public static void popup_notice(Activity context)
	{
		if(context == null) return;
		if (!context.isFinishing() && !context.isDestroyed()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(g_main.getString(R.string.notice));
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View dialogview = mInflater.inflate(R.layout.popup_eventnotice, null);
			final CheckBox chkButton = (CheckBox)dialogview.findViewById(R.id.chkCloseNeverShow);

			WebView mWebViewPlayer = (WebView) dialogview.findViewById(R.id.webview);
			BKTools.initWebview(mWebViewPlayer, null, 0);

			final String strLinkID = getPrefString("eventlink_id");
			String strLinkURL = getPrefString("eventlink_url");
			final String strURLLink = getPrefString("eventlink_link");
			String strEncAuthinfo = BKTools.makeAuthString(context, BKURLTools.makeAuthInfo(context, null));
			mWebViewPlayer.loadUrl(strLinkURL);

			// The page load above has already started, but with no event URL no dialog is shown.
			if (strLinkID == null || strURLLink == null || strLinkURL == null || strLinkURL.length() < 1) { // 리소스 없음
				return;
			}

			builder.setView(dialogview);
			builder.setPositiveButton(g_main.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if(chkButton.isChecked()){
						if(strLinkID != null && strLinkID.length() > 0){
							setPrefString("eventlink_link_readid", strLinkID); // 동일 이벤트 다시 보이지 않도록 처리
						}
					}
					else{ // 다음에 또 보여야 한다.
						setPrefString("eventlink_link_readid", "0");
					}
				}
			});
			// The go-link button appears only for a non-blank link and opens it through handler
			// 603.
			if (!(strURLLink == null || strURLLink.trim().length() <= 0)) {
				builder.setNeutralButton(g_main.getString(R.string.go_link), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (g_main != null && g_main.mHandler != null) {
							g_main.mHandler.sendMessage(Message.obtain(g_main.mHandler, 603, 0, 0, strURLLink));
						}
					}
				});
			}

			AlertDialog mDlg = builder.create();
			mDlg.show();
			Log.d(TAG, "MainActivity.popup_notice");
		}
	}

	public void showsettings()
	{
		if(isFinishing()) return;
		BKSettingsFragment mFrag = new BKSettingsFragment();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.setCustomAnimations(R.anim.fileprop_open, R.anim.fileprop_close, R.anim.fileprop_open, R.anim.fileprop_close);
		transaction.replace(R.id.fragmentContainer, mFrag);
		transaction.addToBackStack( null );
		transaction.commit();
	}
	public static boolean isFuncSupportsInfo(int nSettingID)
	{
		boolean bRet = false;
		if(nSettingID == 1 || nSettingID == 2 || nSettingID == 3){ // 1,2,3
			bRet = true;
		}
		else if(nSettingID == 18 || nSettingID == 21){ // 18,21
			bRet = true;
		}
		else if(nSettingID >= 11 && nSettingID <= 16){ // 11~16
			bRet = true;
		}
		return bRet;
	}
	public static int getSettingInfo(int nSettingID)
	{
		if(g_main == null) return 0;
		String strKey = "";

		switch(nSettingID/10){
			case 0: // gesture
				strKey = String.format("setting_gesture%02d", nSettingID % 10);
				break;
			case 1: // visible
				strKey = String.format("setting_visible%02d", nSettingID % 10);
				break;
			case 2: // record
				strKey = String.format("setting_record%02d", nSettingID % 10);
				break;
		}
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.mForgroundActivity);
		int nValue = sp.getInt(strKey, 1); // 항목들의 기본값은 on값으로 설정
		boolean bRet = isFuncSupportsInfo(nSettingID);
		nValue = (bRet == true) ? nValue : 0;
		return nValue;
	}
	public static void setSettingInfo(int nSettingID, int nValue)
	{
		if(g_main == null) return;
		String strKey = "";

		switch(nSettingID/10){
			case 0: // gesture
				strKey = String.format("setting_gesture%02d", nSettingID % 10);
				break;
			case 1: // visible
				strKey = String.format("setting_visible%02d", nSettingID % 10);
				break;
			case 2: // record
				strKey = String.format("setting_record%02d", nSettingID % 10);
				break;
		}
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.mForgroundActivity).edit();
		if(editor != null){
			editor.putInt(strKey, nValue);
			editor.apply();
		}
	}

	public void run_rewardAds(){
		// Shows a rewarded ad to hide the banner for today: an earned reward or a no-fill result
		// calls run_hidebanner_today with the current time, while other load failures only close
		// the progress dialog.
		MainActivity.runRootProgress(MainActivity.mForgroundActivity, MainActivity.mForgroundActivity.getString(R.string.desc_showreward_waitting), true);
		popupReward(new RewardedVideoAdListener() {
			boolean bRewarded = false;
			@Override
			public void onRewardedVideoAdLoaded() {
				if(rewardedVideoAd != null && rewardedVideoAd.isLoaded()){
					rewardedVideoAd.show();
				}
			}
			@Override public void onRewardedVideoStarted() {
			}
			@Override public void onRewardedVideoAdFailedToLoad(int errorCode) {
				MainActivity.runRootProgress(MainActivity.mForgroundActivity, null, false);
				if(errorCode == AdRequest.ERROR_CODE_NO_FILL) {
					run_hidebanner_today(System.currentTimeMillis());
				}
			}
			@Override public void onRewardedVideoAdLeftApplication() {}
			@Override public void onRewardedVideoAdClosed() {
				MainActivity.runRootProgress(MainActivity.mForgroundActivity, null, false);
				if(bRewarded){ // 리워드 제공시에만 등록한다
					run_hidebanner_today(System.currentTimeMillis());
				}
			}
			@Override public void onRewarded(RewardItem reward) {
				bRewarded = true;
			}
			@Override public void onRewardedVideoAdOpened() {}
			@Override public void onRewardedVideoCompleted() {}
		}, getString(R.string.admob_play_reward));

	}

	public void run_CashrewardAds(){
		// Shows a rewarded ad for cash: after an earned reward a worker thread asks the server to
		// add 1 cash and, on ret 0, posts 607 so an open login page reloads its balance.
		MainActivity.runRootProgress(MainActivity.mForgroundActivity, MainActivity.mForgroundActivity.getString(R.string.desc_showreward_waitting), true);
		popupReward(new RewardedVideoAdListener() {
			boolean bRewarded = false;
			@Override
			public void onRewardedVideoAdLoaded() {
				if(rewardedVideoAd != null && rewardedVideoAd.isLoaded()){
					rewardedVideoAd.show();
				}
			}
			@Override public void onRewardedVideoStarted() {
			}
			@Override public void onRewardedVideoAdFailedToLoad(int errorCode) {
				MainActivity.runRootProgress(MainActivity.mForgroundActivity, null, false);
			}
			@Override public void onRewardedVideoAdLeftApplication() {}
			@Override public void onRewardedVideoAdClosed() {
				MainActivity.runRootProgress(MainActivity.mForgroundActivity, null, false);
				if(bRewarded){ // 리워드 제공시에만 등록한다
					Thread req = new Thread() {
						public void run() {
							Map<String, String> param = new HashMap<String, String>();
							param.put("cash", "1");
							param.put("product", BKBillingActivity.ITEM_PURPOSE_POINT_REWARD);

							String strAuthInfo = BKURLTools.makeAuthInfo(MainActivity.this, param);
							String strEncAuthinfo = BKTools.makeAuthString(getBaseContext(), strAuthInfo);
							String server_url = "http://player.example/player/users/user_cash_update.php";
							String strReceipt = "authinfo=" + strEncAuthinfo;
							String strResult = BKTools.requestURL(server_url, strReceipt);
							Log.d(TAG, "LOG onPurchasesUpdated: strResult :" + strResult);

							BKProductInfo productInfo = BKTools.parseJson(BKTools.makeAuthResult(strResult), BKProductInfo.class);
							Log.d(TAG, "LOG onPurchasesUpdated: ret" + productInfo.ret);
							if (productInfo.ret == 0) {
								g_main.mHandler.sendEmptyMessage(607); // 캐시 정보 갱신
							}
						}
					};
					req.start();
				}
			}
			@Override public void onRewarded(RewardItem reward) {
				bRewarded = true;
			}
			@Override public void onRewardedVideoAdOpened() {}
			@Override public void onRewardedVideoCompleted() {}
		}, getString(R.string.admob_cash_reward));

	}

	public void popupRemovePlaybanner()
	{
		if(MainActivity.getPref("nevershow_playbanner", 0) == 1){ // 과거로 부터 안보이기 선택을 한경우에는 바로 광고로 진입
			this.run_rewardAds();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.menu_remove_playbanner));
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogview = mInflater.inflate(R.layout.popup_showreward, null);
		final TextView txtRemoveBanner = (TextView)dialogview.findViewById(R.id.txtDescription);

		builder.setView(dialogview);
		alertDialog = builder.create();
		alertDialog.show();
		dialogview.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.this.run_rewardAds();
				alertDialog.dismiss(); // 창닫기
			}
		});
		dialogview.findViewById(R.id.btnNeverShow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPref("nevershow_playbanner", 1);
				MainActivity.this.run_rewardAds();
				alertDialog.dismiss(); // 창닫기
			}
		});
	}
	public void popupURLInput() // 재생할 URL 입력함
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Open URL(youtube)");
		// Set up the input
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		builder.setView(input);
		ClipboardManager clipboardManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		ClipData clipData = clipboardManager.getPrimaryClip();
		if(clipData != null && clipData.getItemCount() > 0){
			String strClipboard = clipData.getItemAt(0).coerceToText(getBaseContext()).toString();
			Log.d(TAG, "CLIPBOARD2 :" + strClipboard);
			input.setText(strClipboard);
			input.selectAll();
		}
		// Set up the buttons
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String strURL = input.getText().toString();
				// 동영상 재생함수 호출함.
				BKVideoBaseActivity.StartPlayer(MainActivity.this, strURL, null, true);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		ClipboardManager clipboardManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		ClipData clipData = clipboardManager.getPrimaryClip();
		if(clipData != null && clipData.getItemCount() > 0){
			String strClipboard = clipData.getItemAt(0).coerceToText(getBaseContext()).toString();
			TextView txtURL = (TextView)findViewById(R.id.txtAddLink);
			if(txtURL != null){
				txtURL.setText(strClipboard);
			}
			Log.d(TAG, "CLIPBOARD3 :" + strClipboard);
		}
	}

	private void popupMyPage(String strParam, boolean bClose)
	{
		BKLoginFragment mFrag = new BKLoginFragment();
		mFrag.bAutoClose = bClose; // 동작후 자동으로 창닫함
		mFrag.strParam = strParam;

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.setCustomAnimations(R.anim.recordcam_open, R.anim.recordcam_close, R.anim.recordcam_open, R.anim.recordcam_close);
		transaction.replace(R.id.fragmentContainer, mFrag);
		transaction.addToBackStack( null );
		transaction.commit();
	}
	private void popupWebview(String strURL)
	{
		BKWebViewFragment mFrag = new BKWebViewFragment();
		mFrag.bShowTopHeader = false;
		mFrag.strURL = strURL;
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.setCustomAnimations(R.anim.fileprop_open, R.anim.fileprop_close, R.anim.fileprop_open, R.anim.fileprop_close);
		transaction.replace(R.id.fragmentContainer, mFrag);
		transaction.addToBackStack( null );
		transaction.commit();
	}
	/**
	 * Only one progress dialog exists at a time: runRootProgress always dismisses the current one
	 * first, and a call with false only closes it.
	 */
	public static AlertDialog g_mainProgressDlg = null;
	public static void runRootProgress(Context context, String str, boolean bRunning)
	{
		if(MainActivity.g_mainProgressDlg != null) { // progress 가 있다면 종료 먼저
			MainActivity.g_mainProgressDlg.dismiss();
			MainActivity.g_mainProgressDlg = null;
		}
		if(bRunning == true){
			MainActivity.g_mainProgressDlg = new BKProgressDlg(context).setDescription(str).setCancelable(false).show();
		}
	}

	public static StreamingData2 runStreamURL_getStreamInfo(final Context context, final String strURL, final BKURLLinkAdaptor adptor)
	{
		MainActivity.runRootProgress(context, context.getString(R.string.desc_urlparse_waitting), true);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				StreamingData2 streamdata = BKURLTools.getStreamURLFromYouTube4(context, strURL);
				int err = -1;
				if(streamdata == null){
					err= -1;
				}
				else{
					err = streamdata.nReturn;
					if(err != -999) { // -999 = 외부 컨텐츠 오류
						if (streamdata.url == null || streamdata.url.length() < 1) {
							err = -2;
						}
					}
				}
				Log.d(TAG, "MainActivity   runStreamURL_getStreamInfo:" + err);
				MainActivity.runRootProgress(context, null, false);
				if(err == -999){
					Log.e(TAG, "ERROR :" + streamdata.retDesc);
					MainActivity.g_main.mHandler.sendMessage(Message.obtain(MainActivity.g_main.mHandler, 999, 1, 0, streamdata.retDesc));
					return;
				}
				else if(err == 0) {
					// Counts successful opens for the free-use rule in runStreamURL.
					int nOpenCount = MainActivity.getPref("streamurl_opencount", 0);
					nOpenCount++;
					MainActivity.setPref("streamurl_opencount", nOpenCount);
					if(streamdata != null) {
						adptor.addLink(strURL, streamdata.title, streamdata.thumbnail);
					}
					BKVideoBaseActivity.StartPlayer(context, streamdata.url, null, true); // 액티비티 로딩함
					return;
				}
				MainActivity.g_main.mHandler.sendMessage(Message.obtain(MainActivity.g_main.mHandler, 999, 1, 0, context.getString(R.string.error_urlparse_toconnect)));
			}
		}).start();
		return null;
	}

	public static void runStreamURL(final Context context, final String strURL, final BKURLLinkAdaptor adptor)
	{
		boolean bUseReward = false;

		int nOpenCount = MainActivity.getPref("streamurl_opencount", 0);
		Log.d(TAG, "MainActivity   streamreward_freetime:" + (mDeviceInfo != null ? mDeviceInfo.streamreward_freetime : null) + ",  nURLOpenCount:" + nOpenCount);

		// 서버 설정값이 있을 때에만 리워드 광고 여부를 결정한다.
		if(mDeviceInfo != null && mDeviceInfo.streamreward_freetime != null)
		{
			bUseReward = true;
			if(mDeviceInfo.streamreward_freetime == 0){
				bUseReward = false; // 0이면 리워드 광고 없음
			}
			else if(mDeviceInfo.streamreward_freetime == 1){
				bUseReward = true; // 항상 광고 호출 하도록 함.
			}
			else{ // 2 이상이면 무료 호출 횟수를 넘었을 때만 광고 호출
				if(mDeviceInfo.streamreward_freetime - 1 > nOpenCount){
					bUseReward = false;
				}
			}
		}
		if(isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH) || // 1달 구독
			isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_MANIA_YEAR) || // 1년 구독
			isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH) || // 1달프로 구독
			isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR) || // 1년프로 구독
			isPurchaseReg(ITEM_PURPOSE_BUY_LIFETIME) || // 평생이용권
			isPurchaseReg(ITEM_PREG_REMOVE_REWARDADS))// 리워드 광고 안보이기 동작
		{
			bUseReward = false;
		}

		final boolean _bUseReward = bUseReward;
		DialogInterface.OnClickListener okclickListener =new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == DialogInterface.BUTTON_POSITIVE) {
					if (_bUseReward){ // 광고 동작시에 실행
						MainActivity.runRootProgress(context, context.getString(R.string.desc_showreward_waitting), true);
						final RewardedVideoAd mAds = MobileAds.getRewardedVideoAdInstance(context);
						mAds.setRewardedVideoAdListener(new RewardedVideoAdListener() {
							boolean bRewarded = false;
							@Override
							public void onRewardedVideoAdLoaded() {
								mAds.show();
							}
							@Override public void onRewardedVideoStarted() {}
							// No fill resets the counter and continues without an ad; any other
							// failure shows the connection error.
							@Override public void onRewardedVideoAdFailedToLoad(int errorCode) {
								MainActivity.runRootProgress(MainActivity.mForgroundActivity, null, false);
								if(errorCode != AdRequest.ERROR_CODE_NO_FILL) {
									g_main.mHandler.sendMessage(Message.obtain(MainActivity.g_main.mHandler, 999, 1, 0, context.getString(R.string.error_urlparse_toconnect)));
								}
								else{
									bRewarded = true;
									MainActivity.setPref("streamurl_opencount", 0); // 광고 호출 초기화 한다.
									MainActivity.runStreamURL_getStreamInfo(context, strURL, adptor); // 광고 없이 진행
								}
							}
							@Override public void onRewardedVideoAdLeftApplication() {}
							@Override public void onRewardedVideoAdClosed() {
								MainActivity.runRootProgress(context, null, false);
								if(bRewarded){ // 리워드 제공시에만 등록한다
									MainActivity.runStreamURL_getStreamInfo(context, strURL, adptor);
								}
								else{
									MainActivity.g_main.mHandler.sendMessage(Message.obtain(MainActivity.g_main.mHandler, 999, 1, 0, context.getString(R.string.error_urlparse_watchreward)));
								}
							}
							// Earning the reward resets the counter, so the next free opens start
							// over.
							@Override public void onRewarded(RewardItem reward) {
								bRewarded = true;
								MainActivity.setPref("streamurl_opencount", 0); // 광고 호출 초기화 한다.
							}
							@Override public void onRewardedVideoAdOpened() {}
							@Override public void onRewardedVideoCompleted() {}
						});
						AdRequest adRequest = new AdRequest.Builder().build();
						mAds.loadAd(context.getString(R.string.admob_streamurl_reward), adRequest);
					}
					else // 빠른경로로 처리함. 광고동작 없이,
					{
						MainActivity.runStreamURL_getStreamInfo(context, strURL, adptor);
					}
				}
			}
		};
		if(bUseReward){
			BKTools.AlertConfirmPopup(context, context.getString(R.string.notice_content_waitting), okclickListener);
		}
		else{
			// Calls the listener directly with no dialog; it only reads the button code.
			okclickListener.onClick(null, DialogInterface.BUTTON_POSITIVE);
		}
	}
	public static void popupMakeNewBigfile(final AppCompatActivity act, final BKJavaInterface.BKDownloadObj downitem)
	{
		BKFileFinderAdaptor.OnItemClickListener itemClickListener = new BKFileFinderAdaptor.OnItemClickListener(){
			@Override
			public boolean onItemClick(Object sender, int position, final BKTools.BKMetaData item) {
				BKImageList cplib = new BKImageList();
				// The png is appended and the temporary file deleted only when open returns 0.
				if(cplib.open(item.strFilename, "", false) == 0){
					cplib.addBody(downitem.strTempFilename);
					cplib.closefiles();
					File tempsrcfile = new File(downitem.strTempFilename);
					if(tempsrcfile.exists()){
						tempsrcfile.delete();
					}
				}
				BKTools.AlertNoticePopup(act, String.format(act.getString(R.string.notice_ghost_added), BKTools.getOnlyFiletitle(item.strFilename)), null);
				MainActivity.removeFragment(act);
				return true;
			}
		};
		final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.mForgroundActivity);
		builder.setTitle(mForgroundActivity.getString(R.string.notice))
			.setMessage(act.getString(R.string.notice_bigfile_downloadcomplete))
			.setCancelable(true);
		builder.setNeutralButton(act.getString(R.string.btn_bigfile_new), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				BKImageList bklist = new BKImageList();
				bklist.makeBig(downitem.strTempFilename, downitem.strNewFilename);
				File tempsrcfile = new File(downitem.strTempFilename);
				if(tempsrcfile.exists()){
					tempsrcfile.delete();
				}
				BKBigFileAdaptor.addSingleItem(new File(downitem.strNewFilename), 1, 0, 0);
				g_main.mHandler.sendMessage(Message.obtain(g_main.mHandler, 602, 0, 0, 0)); // 빅파일 갱신되었다고 알려준다
				BKTools.AlertNoticePopup(act, String.format(act.getString(R.string.notice_ghost_createnew), BKTools.getOnlyFiletitle(downitem.strNewFilename)), null);
			}
		});
		builder.setPositiveButton(act.getString(R.string.btn_bigfile_add), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				addFragment(act, new BKBigfileFragment(itemClickListener, false));
			}
		});
		builder.show();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mObserver != null) { // 디렉토리 관찰 종료
			mObserver.stopWatching();
		}
		mObserver = null;

		if(mServiceConn != null) {
			unbindService(mServiceConn);
		}

		if(scannerStartedReceiver != null) {
			unregisterReceiver(scannerStartedReceiver);
		}
		CHECKED_DEVICE_INFO = false; // 정보 초기화 다시 가져온다.
	}

	/**
	 * onDestroy unbinds this connection only when it is non-null.
	 */
	ServiceConnection mServiceConn = null;
}
