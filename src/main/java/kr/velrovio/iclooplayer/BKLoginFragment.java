/*
 * Runs the account screen: the user signs in through Google, Facebook, Naver, Kakao or a web login
 * popup, the provider id is checked with the server, and the screen then shows a sign-up form or a
 * web "my page". Every provider path ends in handleVelrovio, which starts CheckLoginTask on its
 * own thread. The task's callback posts codes to mHandler, so all view changes happen on the main
 * looper. The type and id of the latest attempt are kept in bkType and bkID so the sign-up form
 * can send them again. CheckLoginTask also refreshes device info, banner flags, event links and
 * feature grants held in static MainActivity fields.
 */
package kr.velrovio.iclooplayer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.common.KakaoSdk;
import com.kakao.sdk.user.UserApiClient;
import com.kakao.sdk.user.model.User;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;
import com.nhn.android.naverlogin.data.OAuthLoginState;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.tools.BKDeviceInfo;
import kr.velrovio.tools.BKProductInfo;
import kr.velrovio.tools.BKSNS_NaverInfo;
import kr.velrovio.tools.BKTools;
import kr.velrovio.tools.BKURLTools;

/**
 * The fragment is its own click listener, so a single onClick handles every button and checkbox
 * registered in onViewCreated, choosing the branch by view id.
 */
public class BKLoginFragment extends Fragment implements  View.OnClickListener {
    static final String TAG = "BKLoginFragment";
    /**
     * Request codes are only compared in onActivityResult to pick the handler for a returning
     * activity. The Google and web-popup codes are passed to startActivityForResult here.
     */
    private static final int RC_GOOGLE_SIGN_IN = 9001;          //  구글 로그인
    /**
     * No startActivityForResult call here uses this value. onActivityResult only checks it before
     * handing the result to callbackManager for the Facebook SDK.
     */
    private static final int RC_FACEBOOK_SIGN_IN = 64206;       //  페이스북 로그인
    private static final int RC_VELROVIO_SIGN_IN = 20010;      //  브레인키즈 로그인
    /**
     * When non-empty, this is appended as-is as the redirect_to query value of the my-page URL.
     * For example, "abc" turns the page into "<page>?redirect_to=abc".
     */
    public String strParam = "";
    /**
     * When true, a login that returns 0 posts code 1 after 20 ms, which starts a cash check and
     * leaves the screen, instead of switching to my page (mode 2).
     */
    public boolean bAutoClose = false;

    /**
     * Stays null until signInGoogle first runs. onActivityResult uses it to sign out after each
     * Google result.
     */
    GoogleSignInClient mGoogleSignInClient = null;      //  구글 로그인
    LoginManager loginManager = null;                  //  페이스북 로그인
    /**
     * The Facebook SDK delivers login results to the callback registered on this manager, but only
     * after onActivityResult forwards them here.
     */
    CallbackManager callbackManager = null;             //  페이스북 로그인
    /**
     * Initialised with its keys in onViewCreated before any Naver login can start.
     */
    OAuthLogin mOAuthLoginModule = null;                //  네이버 아이디 로그인 클라이언트

    /**
     * Bound to the main looper, so CheckLoginTask's thread and the Naver profile thread can post
     * here and the view work still runs on the UI thread. Codes: 20 shows msg.obj as a notice, 1
     * leaves the screen, 11 opens the edit form, 2 switches to the mode in arg1, and 12 leaves and
     * then reports a login failure with its code.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 20:                                //  알림 메시지
                    BKTools.AlertNoticePopup(getActivity(), (String) msg.obj, null);
                    break;
                case 1:                                 //  닫기
                    // BKBillingActivity.CheckCashTask is started before onBackPressed takes the
                    // user off this screen. Mode switches through code 2 start the same check.
                    new BKBillingActivity.CheckCashTask( getContext(),null ).start();
                    getActivity().onBackPressed();
                    break;
                case 11:                                //  회원정보 편집 모드
                    setMode(1);
                    break;
                case 2:                                 //  모드 변경
                    {
                        new BKBillingActivity.CheckCashTask( getContext(),null ).start();
                        setMode( msg.arg1 );
                    }
                    break;
                case 12:                                //  로그인 실패
                    {
                        getActivity().onBackPressed();
                        // The failure code travels in arg1 and is appended straight after the
                        // error text. For example, arg1 -5 shows the error_fail_login string
                        // followed by "-5".
                        BKTools.AlertNoticePopup(getActivity(), getString(R.string.error_fail_login) + msg.arg1 , null);
                    }
                    break;
            }
        }
    };

    /*
        getMode : 현재 View 모드 가져오기
        @return int     View모드
     */
    int getMode() {
        // Checks the three layouts in order, so if more than one were visible the first one wins.
        // It returns -1 when there is no view yet or none of the layouts is visible.
        int nMode = -1;
        View   v = getView();
        if( v == null ) return nMode;
        if( v.findViewById(R.id.layLogin).getVisibility() == View.VISIBLE ) nMode = 0;
        else if( v.findViewById(R.id.layLogin2).getVisibility() == View.VISIBLE ) nMode = 1;
        else if( v.findViewById(R.id.layWebview).getVisibility() == View.VISIBLE ) nMode = 2;
        return nMode;
    }

    /*
        setMode : View를 변경한다.
        @param  mode    0==로그인, 1==회원정보편집, 2==마이페이지(결제,구매리스트)

     */
    void setMode( int mode ) {
        // Modes 0 to 2 leave exactly one layout visible. Any other value hides all three and
        // leaves the title unchanged, because the switch below has no matching case.
        View    v = getView();
        if( v == null ) return;
        v.findViewById(R.id.layLogin).setVisibility( mode == 0 ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.layLogin2).setVisibility( mode == 1 ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.layWebview).setVisibility( mode == 2 ? View.VISIBLE : View.GONE);

        // Every call with mode 2 sets up the web view again and posts a fresh request. The page
        // therefore reloads even when my page was already showing, for example on each code-2
        // message.
        if( mode == 2 ) {
            WebView         webview = v.findViewById(R.id.webview);
            BKTools.initWebview(webview, null, 1);

            String  strPageName = "https://player-service.example/player/users/my_page.php";
            // A non-empty mypage_url from the shared device info replaces the built-in page
            // address. When mDeviceInfo is null or the field is empty, the default is kept.
            if( MainActivity.mDeviceInfo != null &&
                    MainActivity.mDeviceInfo.mypage_url != null && MainActivity.mDeviceInfo.mypage_url.length() > 0 ) {
                strPageName = MainActivity.mDeviceInfo.mypage_url;
            }
            if( strParam != null && strParam.length() > 0 ) {
                strPageName += ("?redirect_to=" + strParam);
            }
            // Page alerts and confirms are shown as native popups. Returning true tells the
            // WebView the dialog is handled, so every path must call confirm or cancel on result,
            // or the page's script stays blocked waiting for an answer.
            webview.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView view, String url, String message,
                                         final JsResult result) {
                    BKTools.AlertNoticePopup(getView().getContext(), message, null);
                    result.confirm();
                    return true;
                }

                @Override
                public boolean onJsConfirm(WebView view, String url, String message,
                                           final JsResult result) {
                    // The popup shows the notice_quit_user string, not the page's message. The
                    // first listener confirms the page's dialog and the second cancels it.
                    BKTools.AlertConfirmPopup(getView().getContext(), getString(R.string.notice_quit_user), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    result.cancel();
                                }
                            });
                    return true;
                }
            });

            // The page is opened with a POST whose authinfo field is built the same way
            // CheckLoginTask builds its requests: makeAuthInfo without extra data, then
            // makeAuthString.
            String  strAuthInfo = BKURLTools.makeAuthInfo( getContext(), null);
            Log.d(TAG, "LOG : strAuthInfo:" + strAuthInfo + ", purchase:" + getContext()  );
            String  postData = "authinfo=" + BKTools.makeAuthString(getContext(), strAuthInfo );
            webview.postUrl(strPageName, postData.getBytes());
        }

        // The title follows the mode. For any value outside 0 to 2 the previous title remains.
        TextView    txtTitle = v.findViewById(R.id.txtTitle);
        switch( mode ) {
            case 0:     txtTitle.setText(getString(R.string.menu_mypage_login));                    break;
            case 1:     txtTitle.setText(getString(R.string.menu_mypage_newuser_regist));           break;
            case 2:     txtTitle.setText(getString(R.string.menu_mypage));                          break;
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");

        //  페이스북
        if( callbackManager == null ) callbackManager = CallbackManager.Factory.create();
        // Both are created only when still null, so a recreated view keeps the callback manager
        // that signInFacebook registers its callback on.
        if( loginManager == null ) loginManager = LoginManager.getInstance();

        //  카카오로그인
        KakaoSdk.init( getContext(), getString(R.string.kakao_app_key));

        //  네이버로그인
        mOAuthLoginModule =  OAuthLogin.getInstance();
        // The Naver module is initialised on every view creation with the client id, secret and
        // app name from string resources. This must happen before signInNaver calls getState or
        // starts the login.
        mOAuthLoginModule.init(getContext(), getString(R.string.naver_oauth_clientid), getString(R.string.naver_oauth_secret),
                getString(R.string.app_name));

        // Listener 등록
        view.findViewById(R.id.btnSign01).setOnClickListener(this);
        view.findViewById(R.id.btnSign02).setOnClickListener(this);
        view.findViewById(R.id.btnSign03).setOnClickListener(this);
        view.findViewById(R.id.btnSign04).setOnClickListener(this);
        view.findViewById(R.id.btnSign05).setOnClickListener(this);
        view.findViewById(R.id.btnBack).setOnClickListener(this);
        view.findViewById(R.id.btnRefresh).setOnClickListener(this);
        view.findViewById(R.id.btnOK).setOnClickListener(this);
        view.findViewById(R.id.btnCancel).setOnClickListener(this);

        view.findViewById(R.id.chkAgreeAll).setOnClickListener(this);       //  약관 체크 All
        view.findViewById(R.id.chkAgreeinfo).setOnClickListener(this);       //  약관 체크
        view.findViewById(R.id.chkAgreeinfo2).setOnClickListener(this);       //  약관 체크
        view.findViewById(R.id.chkAgreeinfo3).setOnClickListener(this);       //  약관 체크
        view.findViewById(R.id.btnAgreeinfo1).setOnClickListener(this);       //  약관 상세
        view.findViewById(R.id.btnAgreeinfo2).setOnClickListener(this);       //  약관 상세
        view.findViewById(R.id.btnAgreeinfo3).setOnClickListener(this);       //  약관 상세

        // When the lang_name resource is anything other than "ko", the first and third agreement
        // rows, the agree-all box and the Naver and Kakao buttons are hidden. btnOK decides
        // whether the first agreement is required from the device locale instead of this resource.
        if( !MainActivity.g_main.getString(R.string.lang_name).equals("ko") ) {
            view.findViewById(R.id.layAgreeinfo1).setVisibility(View.GONE);     //  약관 주석
            view.findViewById(R.id.layAgreeinfo3).setVisibility(View.GONE);     //  약관 주석
            view.findViewById(R.id.chkAgreeAll).setVisibility(View.GONE);       //  약관 체크 All
            view.findViewById(R.id.btnSign03).setVisibility(View.GONE);         //  네이버 로그인
            view.findViewById(R.id.btnSign04).setVisibility(View.GONE);         //  카카오 로그인
        }

        // The three agreement detail buttons get underlined text. Their clicks are handled in
        // onClick, where they send policy addresses to MainActivity's handler.
        Button      btnAgreeinfo = view.findViewById(R.id.btnAgreeinfo1);
        btnAgreeinfo.setPaintFlags(btnAgreeinfo.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
        btnAgreeinfo = view.findViewById(R.id.btnAgreeinfo2);
        btnAgreeinfo.setPaintFlags(btnAgreeinfo.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
        btnAgreeinfo = view.findViewById(R.id.btnAgreeinfo3);
        btnAgreeinfo.setPaintFlags(btnAgreeinfo.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);

        // The pro-player row is hidden here, but btnOK still reads chkProplayer and sends "1" only
        // if that box is checked.
        view.findViewById(R.id.layProplayer).setVisibility(View.GONE);
        // A non-empty stored user_id opens my page (mode 2). A missing or empty id opens the login
        // buttons (mode 0). In this file the id is stored only after the server answers 0.
        String strID = MainActivity.getPrefString("user_id");
        if( strID == null || strID.length() < 1 ) {
            setMode(0);
        }
        else setMode(2);
    }

    /**
     * Asks Kakao for the signed-in user after either Kakao login route. The numeric id is turned
     * into a decimal string and sent as login type 3. A null user is only logged, so a failed
     * lookup leaves the screen as it was.
     */
    private void getKaKaoProfile() {
        UserApiClient.getInstance().me(new Function2<User, Throwable, Unit>() {
            @Override
            public Unit invoke(User user, Throwable throwable) {
                if( user != null ) {
                    Log.d(TAG, "Kakao id =" + user.getId() + ",  :" + user + ", signup:" + user.getHasSignedUp());
                    handleVelrovio(3, Long.toString(user.getId()));          //  카카오
                }
                else Log.d(TAG, "Kakao id =  FAILED");
                if( throwable != null ) {
                    Log.d(TAG, "invoke: " + throwable.getLocalizedMessage());
                }
                return null;
            }
        });
    }

    /*
        signInGoogle : 구글 로그인 창 띄우기
     */
    private void signInGoogle() {
        //  구글 로그인
        Log.d(TAG, "signIn google ");
        // Builds new options that request email and replaces mGoogleSignInClient on each press.
        // The sign-in activity's result returns through onActivityResult under RC_GOOGLE_SIGN_IN.
        GoogleSignInOptions gso = new  GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        //  구글 로그인
        mGoogleSignInClient = GoogleSignIn.getClient(getContext(), gso);
        Intent intent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(intent, RC_GOOGLE_SIGN_IN);
    }

    /**
     * Registers the callback again on each press, then starts a login asking for public_profile
     * and email. On success the Facebook user id is sent as login type 1, and the SDK is logged
     * out right away, so no Facebook session is kept after the id has been read.
     */
    private void signInFacebook() {
        Log.d(TAG, "signIn facebook ");
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(TAG, "onSuccess :" + loginResult);
                handleVelrovio( 1, loginResult.getAccessToken().getUserId() );      //  페이스북
                LoginManager.getInstance().logOut();
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "onCancel");
            }

            @Override
            public void onError(FacebookException error) {
                Log.d(TAG, "onError" + error );
            }
        });
        // Passing the fragment routes the login activity's result to this fragment's
        // onActivityResult. That method must forward it to callbackManager, or the callback above
        // never runs.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    /**
     * Starts the Naver OAuth activity. On success it reads the access token, logs the module out,
     * and fetches the profile on a new thread. On failure it only logs the module's last error
     * code and description.
     */
    private void signInNaver() {
        OAuthLoginState getState = mOAuthLoginModule.getState(getContext());
        Log.d(TAG, " OAUTH getState : " + getState );

        mOAuthLoginModule.startOauthLoginActivity(getActivity(), new OAuthLoginHandler() {
            @Override
            public void run(boolean success) {
                if (success) {
                    long expiresAt = mOAuthLoginModule.getExpiresAt(getContext());
                    String tokenType = mOAuthLoginModule.getTokenType(getContext());
                    Log.d(TAG, " QAUTH LOGIN  success: " + expiresAt + ", " + tokenType );
                    // The token is copied into a final local before logout, because the profile
                    // thread reads it after this handler has returned.
                    final String accessToken = mOAuthLoginModule.getAccessToken(getContext());
                    mOAuthLoginModule.logout(getContext());
                    //  네이버 회원 프로필 조회
                    new Thread() {
                        @Override
                        public void run() {
                            // The profile request carries the access token as a Bearer value in
                            // the Authorization header. The raw answer is parsed into
                            // BKSNS_NaverInfo.
                            String strHeader = "Bearer " + accessToken;
                            Map<String,String> headers = new HashMap<>();
                            headers.put("Authorization", strHeader);
                            String strResult = BKURLTools.requestURL("https://openapi.naver.com/v1/nid/me", headers);
                            Log.d(TAG, " QAUTH LOGIN  result :" + strResult );
                            BKSNS_NaverInfo naverInfo = BKTools.parseJson(strResult, BKSNS_NaverInfo.class);
                            // When parsing gives no object, the thread ends without posting
                            // anything, so the screen does not change.
                            if( naverInfo == null )
                                return;                             //  no profile: the request failed
                            Log.d(TAG, " QAUTH LOGIN  resultcode:" + naverInfo.resultcode.intValue() + ", id:" + naverInfo.response.id );
                            // Only a resultcode of 0 sends the profile id as login type 2. Any
                            // other code is only logged.
                            if( naverInfo.resultcode.intValue() == 0 ) {
                                handleVelrovio( 2, naverInfo.response.id );       //  네이버
                            }
                        }
                    }.start();
                }
                else {
                    // A failed or cancelled Naver login is only logged. No message reaches the
                    // user and the login buttons stay visible.
                    String errorCode = mOAuthLoginModule.getLastErrorCode(getContext()).getCode();
                    String errorDesc = mOAuthLoginModule.getLastErrorDesc(getContext());
                    Log.d(TAG, " QAUTH LOGIN  ERROR: " + errorCode + ", " + errorDesc );
                }
            }
        });
    }

    private void signInVelrovio( View v ) {
        Log.d(TAG, "signInVelrovio");
        // Opens BKWebViewPopup for the web login. Its result comes back in onActivityResult under
        // RC_VELROVIO_SIGN_IN as the extras ret, strUserID and strEmail.
        Intent intent = new Intent( getContext(), BKWebViewPopup.class );                       //  브레인키즈 로그인
        startActivityForResult(intent, RC_VELROVIO_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult :" + requestCode );
        super.onActivityResult(requestCode, resultCode, data);
        // Dispatches on the request code. A code matching none of the three branches is passed
        // only to super.
        if (requestCode == RC_GOOGLE_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            if( task != null ) {

                try {
                    // getResult throws ApiException when the Google sign-in failed or was
                    // cancelled. In that case no login request is sent; on success the Google
                    // account id goes out as login type 0.
                    GoogleSignInAccount account = task.getResult( ApiException.class );
                    handleVelrovio( 0, account.getId() );              //  구글
                } catch (ApiException e) {

                }
                handleSignInResult(task);
                // handleSignInResult reads the same task again only to log a failure code. signOut
                // then drops the Google session so none is kept between attempts.
                mGoogleSignInClient.signOut();
            }
        }
        else if (requestCode == RC_FACEBOOK_SIGN_IN ) {
            // The Facebook SDK needs the raw activity result. This call runs the onSuccess,
            // onCancel or onError registered in signInFacebook.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        else if (requestCode == RC_VELROVIO_SIGN_IN ) {
            // A null result intent sends nothing. The extras are copied into a BKLoginInfo and
            // logged.
            if( data != null ) {
                BKWebViewPopup.BKLoginInfo info = new BKWebViewPopup.BKLoginInfo();
                info.ret = data.getExtras().getInt( "BKLoginInfo.ret" );
                info.strUserID = data.getExtras().getString( "BKLoginInfo.strUserID" );
                info.strEmail = data.getExtras().getString( "BKLoginInfo.strEmail" );
                Log.d(TAG, "LOGIN RESULT : " + info.ret + ", " + info.strUserID  + ",  " + info.strEmail );
                // Only a ret of 0 passes strUserID to handleVelrovio as login type 4. strEmail is
                // only logged.
                if( info.ret == 0 )                                     //  the page's failure: no login
                    handleVelrovio( 4, info.strUserID );               //  브레인키즈
            }
        }
    }

    /**
     * Only logs the ApiException status code and message when the task failed. The login request
     * itself was already sent by onActivityResult.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            printInfo( account );
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode() + ",  :" + e.getMessage() );
        }
    }

    void    printInfo( GoogleSignInAccount account ) {
        if( account != null ) {
            String personName = account.getDisplayName();
            String personGivenName = account.getGivenName();
            String personFamilyName = account.getFamilyName();
            String personEmail = account.getEmail();
            String personId = account.getId();
            Uri personPhoto = account.getPhotoUrl();
        }

    }

    void    getInfo() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getActivity());
        if( account != null ) {
            String personName = account.getDisplayName();
            String personGivenName = account.getGivenName();
            String personFamilyName = account.getFamilyName();
            String personEmail = account.getEmail();
            String personId = account.getId();
            Uri personPhoto = account.getPhotoUrl();
        }
    }

    /**
     * Stores the attempt in bkType and bkID, then runs CheckLoginTask with login_type and user_id.
     * CheckLoginTask prefers a stored user_id and a non-negative stored type over these values, so
     * they take effect only while no id is stored. The callback runs on the task's thread, so each
     * outcome is posted to mHandler.
     */
    void    handleVelrovio( int type, String strID ) {
        Log.d(TAG, "handleVelrovio  :" + type + ", :" + strID );
        final int       nTYPE = type;
        final String    strID2 = strID;
        bkType = type;
        bkID = strID2;
        Log.d(TAG, "handleVelrovio 2  :" + nTYPE + ", :" + strID2 );
        // addData goes to CheckLoginTask, which also adds push_token and then purchase to the same
        // map before its two requests.
        Map<String,String> addData = new HashMap();
        addData.put("login_type", Integer.toString(type) );
        addData.put("user_id", strID2 );

        new CheckLoginTask( getContext(), addData, new CheckLoginTaskCallback() {
            @Override
            public void onProcess(int mRet, BKProductInfo strResult) {
                Log.d(TAG,"handleVelrovio 3  login.php ret :" + mRet );
                // getString below throws once the fragment is detached, so a late answer is
                // dropped here.
                if( !isAdded() )                                        //  the login screen was left before the answer
                    return;

                // -20 opens the sign-up form through code 2 with arg1 1. The form's OK button then
                // sends the same bkType and bkID with the entered details.
                if( mRet == -20 ) {                                     //  신규 회원 : 회원정보 편집으로
                    if( mHandler != null )
                        mHandler.sendMessage(Message.obtain(mHandler, 2, 1, 0));
                }
                else if( mRet == -28 )                                  //  등록 기간 오류
                {
                    if( mHandler != null )
                        mHandler.sendMessage(Message.obtain(mHandler, 20, 0, 0, getString(R.string.error_register_period_error)));
                }
                else if( mRet == 0 ) {
                    // The id and type are stored only when the answer is 0. That stored id is what
                    // makes onViewCreated open my page next time.
                    MainActivity.setPrefString("user_id", strID2);
                    MainActivity.setPref( "user_id_type", nTYPE);
                    // With auto-close, code 1 leaves the screen after 20 ms. Otherwise code 2 with
                    // arg1 2 shows my page.
                    if( bAutoClose )        //  자동이면 종료
                        mHandler.sendEmptyMessageDelayed(1, 20);
                    else {
                        if( mHandler != null )
                            mHandler.sendMessage(Message.obtain(mHandler, 2, 2, 0));
                    }
                    MainActivity.g_main.mHandler.sendEmptyMessageDelayed( 220, 30 );  //  UI갱신하고
                } else {
                    // Any other code becomes part of the message. For example, -3 gives the
                    // error_fail_login text followed by " (-3)".
                    String  str = getString(R.string.error_fail_login) + String.format( " (%d)", mRet);
                    if( mHandler != null )
                        mHandler.sendMessage(Message.obtain(mHandler, 20, 0, 0, str));
                }
            }
        }).start();
    }

    /*
        onClick : Click Event Listener

     */
    @Override
    public void onClick(View view) {
        // Each case reads its widgets from getView() at click time and has no cached references.
        switch( view.getId() ) {
            case R.id.btnBack:                      //  BACK
                // In the sign-up form, back closes the screen at once. Otherwise the web view's
                // history is walked back one page, and only when it has no history left does code
                // 1 close the screen.
                if( getMode() == 1 ) {              //  사용자 정보 창
                    mHandler.sendEmptyMessage( 1 );
                    break;
                }

                {
                    WebView     webView = getView().findViewById( R.id.webview );
                    if( webView != null && webView.canGoBack() )
                        webView.goBack();
                    else
                        mHandler.sendEmptyMessage( 1 );
                }
                break;
            case R.id.btnRefresh:
                {
                    WebView     webView = getView().findViewById( R.id.webview );
                    // Reloads the current page through a javascript: URL. The web view is looked
                    // up from the current view.
                    webView.loadUrl("javascript:window.location.reload( true )");
                }
                break;
            case R.id.btnSign01:
                signInGoogle();
                break;
            case R.id.btnSign02:
                signInFacebook();
                break;
            case R.id.btnSign03:
                signInNaver();
                break;
            case R.id.btnSign04:
                {
                    // Both Kakao login routes share this callback. It calls getKaKaoProfile
                    // whether or not login raised a throwable, and that lookup only logs when it
                    // gets no user.
                    Function2<OAuthToken, Throwable, Unit> kakaoCallback = new Function2<OAuthToken, Throwable, Unit>() {
                        @Override
                        public Unit invoke(OAuthToken oAuthToken, Throwable throwable) {
                            if( throwable != null )
                                Log.d(TAG, "Message : " + throwable.getLocalizedMessage());

                            getKaKaoProfile();
                            return null;
                        }
                    };

                    // Uses the KakaoTalk app login when the SDK reports it is available, otherwise
                    // the Kakao account login.
                    if (UserApiClient.getInstance().isKakaoTalkLoginAvailable( getContext() )) {
                        UserApiClient.getInstance().loginWithKakaoTalk(getContext(), kakaoCallback );
                    } else {
                        UserApiClient.getInstance().loginWithKakaoAccount(getContext(), kakaoCallback);
                    }
                }
                break;
            case R.id.btnSign05:
                signInVelrovio( getView() );
                break;
            case R.id.chkAgreeAll:                      //  약관 전체 체크
                {
                    CheckBox check1 = getView().findViewById(R.id.chkAgreeAll);
                    CheckBox check2 = getView().findViewById(R.id.chkAgreeinfo);
                    CheckBox check3 = getView().findViewById(R.id.chkAgreeinfo2);
                    CheckBox check4 = getView().findViewById(R.id.chkAgreeinfo3);
                    // The choice depends on the three single boxes, not on the new state of the
                    // clicked box. If all three were checked, all four are cleared; otherwise all
                    // four are checked. For example, two of three checked means a click checks
                    // everything.
                    if( check2.isChecked() && check3.isChecked() && check4.isChecked() ) {      //  전체 해제
                        check1.setChecked( false );
                        check2.setChecked( false );
                        check3.setChecked( false );
                        check4.setChecked( false );
                    } else {                                                                    //  전체 선택
                        check1.setChecked( true );
                        check2.setChecked( true );
                        check3.setChecked( true );
                        check4.setChecked( true );
                    }
                }
                break;
            case R.id.chkAgreeinfo:                     //  약관 선택
            case R.id.chkAgreeinfo2:
            case R.id.chkAgreeinfo3:
                {
                    CheckBox check1 = getView().findViewById(R.id.chkAgreeAll);
                    CheckBox check2 = getView().findViewById(R.id.chkAgreeinfo);
                    CheckBox check3 = getView().findViewById(R.id.chkAgreeinfo2);
                    CheckBox check4 = getView().findViewById(R.id.chkAgreeinfo3);
                    // Keeps the agree-all box in step: it is checked only while all three single
                    // boxes are checked.
                    if( check2.isChecked() && check3.isChecked() && check4.isChecked() ) {      //  전체 선택
                        check1.setChecked( true );
                    } else {                                                                    //  전체 해제
                        check1.setChecked( false );
                    }
                }
                break;
            case R.id.btnAgreeinfo1:                     //  약관 상세
                MainActivity.g_main.mHandler.sendMessage(Message.obtain( MainActivity.g_main.mHandler, 603, 0, 0, "shortcut://99,http://player-service.example/player/policy/terms_ko.html"));
                break;
            case R.id.btnAgreeinfo2:                     //  약관 상세
            {
                // The privacy page depends on the lang_name resource: Korean for "ko", English for
                // anything else. The marketing button below always sends the Korean page.
                String  strURL = MainActivity.g_main.getString(R.string.lang_name).equals("ko") ?
                        "shortcut://99,http://player-service.example/player/policy/privacy_ko.html" : "shortcut://99,http://player-service.example/player/policy/privacy_en.html";
                MainActivity.g_main.mHandler.sendMessage(Message.obtain( MainActivity.g_main.mHandler, 603, 0, 0, strURL));
            }
            break;
            case R.id.btnAgreeinfo3:                     //  약관 상세
                MainActivity.g_main.mHandler.sendMessage(Message.obtain( MainActivity.g_main.mHandler, 603, 0, 0, "shortcut://99,http://player-service.example/player/policy/marketing_ko.html"));
                break;
            case R.id.btnOK:
                {
                    boolean bAlert = false;
                    EditText    mEditName = getView().findViewById(R.id.editName);
                    // Name and purpose must be non-empty. A missing field counts as empty, so the
                    // alert flag is set.
                    if( mEditName == null || mEditName.getText().length() < 1 ) {
                        bAlert = true;
                    }

                    EditText    mEditPurpose = getView().findViewById(R.id.editPurpose);
                    if( mEditPurpose == null || mEditPurpose.getText().length() < 1 ) {
                        bAlert = true;
                    }

                    String      strDisplayLang = Locale.getDefault().getLanguage().trim().toLowerCase();          //  현재 언어
                    CheckBox    mChk = getView().findViewById(R.id.chkAgreeinfo);      //  약관 선택 체크
                    // The first agreement is required only when the device locale language is
                    // "ko". The second agreement below is always required, and a missing checkbox
                    // fails either check.
                    if( mChk == null || ( strDisplayLang.equals("ko") && !mChk.isChecked() ) ) {
                        bAlert = true;
                    }
                    mChk = getView().findViewById(R.id.chkAgreeinfo2);      //  약관 선택 체크
                    if( mChk == null || ( !mChk.isChecked() ) ) {
                        bAlert = true;
                    }

                    if( bAlert ) {
                        // This overload of obtain puts the text in msg.obj for code 20. The break
                        // skips the request thread, so nothing is sent while any required item is
                        // missing.
                        mHandler.sendMessage(Message.obtain(mHandler, 20, getString(R.string.error_criticalitems2)));
                        break;
                    }
                }
                // The form is read on a new thread, and CheckLoginTask then runs its own thread.
                // Its callback posts results back to mHandler, because neither thread may change
                // the views directly.
                new Thread() {
                    @Override
                    public void run() {
                        Map<String,String> addData = new HashMap();
                        // Only non-empty text fields are added to the map. push_token is also set
                        // again by CheckLoginTask before it sends.
                        addData.put("push_token", MainActivity.getPrefString( "fcm_token" ) );

                        EditText    mEdit = getView().findViewById(R.id.editName);
                        if( mEdit != null && mEdit.getText().length() > 0 ) {
                            addData.put("name", mEdit.getText().toString() );
                        }
                        mEdit = getView().findViewById(R.id.editPurpose);
                        if( mEdit != null && mEdit.getText().length() > 0 ) {
                            addData.put("wheretouse", mEdit.getText().toString() );
                        }
                        mEdit = getView().findViewById(R.id.editPhone);
                        if( mEdit != null && mEdit.getText().length() > 0 ) {
                            addData.put("phone", mEdit.getText().toString() );
                        }
                        mEdit = getView().findViewById(R.id.editEmail);
                        if( mEdit != null && mEdit.getText().length() > 0 ) {
                            addData.put("email", mEdit.getText().toString() );
                        }
                        mEdit = getView().findViewById(R.id.editknownfrom);
                        if( mEdit != null && mEdit.getText().length() > 0 ) {
                            addData.put("knownfrom", mEdit.getText().toString() );
                        }
                        mEdit = getView().findViewById(R.id.editRecommender);
                        if( mEdit != null && mEdit.getText().length() > 0 ) {
                            addData.put("recommender", mEdit.getText().toString() );
                        }

                        //  약관 확인 체크
                        addData.put("agreeterm", "1" );

                        addData.put("agreeprivate", "1" );

                        // agreeterm and agreeprivate are always sent as "1". Only the marketing
                        // and pro-player boxes decide their own "1" or "0" values.
                        CheckBox mChk = getView().findViewById(R.id.chkAgreeinfo3);
                        if( mChk.isChecked() ) {
                            addData.put("agreemarketing", "1" );
                        }
                        else addData.put("agreemarketing", "0" );

                        //  PROPLAYER
                        mChk = getView().findViewById(R.id.chkProplayer);
                        if( mChk != null && mChk.isChecked() ) {
                            addData.put("proplayer", "1" );
                        }
                        else addData.put("proplayer", "0" );

                        // Taken from the last handleVelrovio call. Both keep their initial -1 and
                        // empty values until a provider login has reached handleVelrovio.
                        addData.put("login_type", Integer.toString(bkType) );
                        addData.put("user_id", bkID );

                        new CheckLoginTask( getContext(), addData, new CheckLoginTaskCallback() {
                            @Override
                            public void onProcess(int mRet, BKProductInfo strResult) {
                                // A non-zero answer posts code 12, which leaves the screen and
                                // reports the code. Zero stores the type and id and shows my page.
                                if( mRet != 0 ) {
                                    mHandler.sendMessage(Message.obtain(mHandler, 12, mRet, 0));
                                } else {
                                    MainActivity.setPref( "user_id_type", bkType);
                                    MainActivity.setPrefString("user_id", bkID);
                                    mHandler.sendMessage(Message.obtain(mHandler, 2, 2, 0));
                                }
                            }
                        }).start();
                    }
                }.start();
                break;
            case R.id.btnCancel:
                mHandler.sendEmptyMessage( 1 );
                break;
        }
    }

    /**
     * Login type of the last attempt (0 Google, 1 Facebook, 2 Naver, 3 Kakao, 4 web popup) and its
     * provider id. They are written by handleVelrovio and sent again by the sign-up form.
     */
    private int bkType = -1;
    private String bkID = "";
    /**
     * 로그인 확인 후 기기정보를 서버에서 가져오기
     * addData에 요청에 필요한 모든 값을 담아서 던진다.
     */
    public static class CheckLoginTask extends Thread {
        /**
         * May be null. run then replaces it with an empty map, and it is filled in place with the
         * values sent to the server.
         */
        Map<String,String> mAddData = null;
        Context             mContext = null;
        CheckLoginTaskCallback mCallback = null;

        public CheckLoginTask( Context context, Map<String,String> addData, CheckLoginTaskCallback callback ) {
            super();
            mAddData = addData;
            mContext = context;
            mCallback = callback;
        }
        @Override
        public void run() {
            int         mRet = -1;
            String      strPageName = "https://player-service.example/player/users/login.php";
            // The stored id and type take priority over the values in mAddData. A stored type of
            // -1 is what lets login_type from the map be used.
            String      strID = MainActivity.getPrefString( "user_id" );
            int         nIDType = MainActivity.getPref( "user_id_type", -1 );

            if( mAddData == null ) {
                mAddData = new HashMap();
            }

            //  회원정보가 추가 정보로 전달된 경우
            if( strID == null || strID.length() < 1 ) {
                // The map's user_id fills in only when no id is stored. It may itself be null or
                // empty, which leads to the no-login branch below.
                strID = mAddData.get("user_id");
            }
            if( nIDType < 0 ) {
                String  strType = mAddData.get("login_type");
                // A missing login_type becomes -1. A non-numeric string makes Integer.valueOf
                // throw NumberFormatException, which ends this thread.
                nIDType = Integer.valueOf( strType == null ? "-1" : strType );
            }

            if( strID != null && strID.length() > 0 ) {
                mAddData.put("push_token", MainActivity.getPrefString( "fcm_token" ) );
                mAddData.put("login_type", Integer.toString(nIDType) );
                mAddData.put("user_id", strID );

                String strAuthInfo = BKURLTools.makeAuthInfo( mContext, mAddData);
                String strEncAuthinfo = BKTools.makeAuthString(mContext, strAuthInfo );
                String strResult = BKTools.requestURL( strPageName, "authinfo=" + strEncAuthinfo );
                Log.d(TAG, "login.php_ (decode):" + BKTools.makeAuthResult( strResult ) );

                // The answer is decoded with makeAuthResult before it is parsed. A failed parse or
                // a missing ret field gives -1, and the callback still receives the parsed object,
                // which may be null.
                BKProductInfo   mUserInfo = BKTools.parseJson( BKTools.makeAuthResult( strResult ), BKProductInfo.class );
                if( mUserInfo != null && mUserInfo.ret != null )  {
                    mRet = mUserInfo.ret;
                } else {
                    mRet = -1;
                }
                if( mCallback != null )
                    mCallback.onProcess( mRet, mUserInfo );
            } else {
                // With no id at all, the callback is told 0 with a null result.
                if( mCallback != null )
                    mCallback.onProcess( 0, null );
                // Setting 0 here lets the device-info refresh below run even for a device that has
                // no login.
                mRet = 0;                           //  LOGIN 안됨..
            }

            // Reuses the same map, with push_token refreshed and the current purchase value added,
            // for the device-info request.
            if( mRet == 0 ) {
                mAddData.put("push_token", MainActivity.getPrefString( "fcm_token" ) );
                mAddData.put("purchase", Integer.toString(BKBillingActivity.getPurchaseValue()) );
                String  strAuthInfo = BKURLTools.makeAuthInfo( mContext, mAddData);
                String  strEncAuthinfo = BKTools.makeAuthString(mContext, strAuthInfo );
                Log.d(TAG, "LOG : strEncAuthinfo:" + strEncAuthinfo  );
                String  strData = "authinfo=" + strEncAuthinfo;
                strData = BKTools.requestURL( "https://player-service.example/player/get_device_info3.php", strData );
                strData = BKTools.makeAuthResult( strData );
                Log.d(TAG, "LOG : strDecAuthinfo:" + strData  );
                // An empty decoded answer falls back to the cached check_regstrings text. A
                // non-empty answer replaces the cache and sets CHECKED_DEVICE_INFO.
                if( strData.length() < 1 ) {                    //  값을 가져오기가 실패했을때...
                    strData = MainActivity.getPrefString( "check_regstrings" );
                } else {
                    MainActivity.CHECKED_DEVICE_INFO = true;
                    MainActivity.setPrefString("check_regstrings", strData);
                }

                // The parsed result replaces the shared device info. When login.php answered
                // anything other than 0, this step is skipped and the previous mDeviceInfo stays
                // in place.
                MainActivity.mDeviceInfo = BKTools.parseJson(strData, BKDeviceInfo.class);
                if( MainActivity.mDeviceInfo != null )              //  null: no answer and nothing cached
                    MainActivity.mDeviceInfo.community_url = "";      // 커뮤니티 url 없애기
            }

            //  리스트 배너이벤트
            synchronized (MainActivity.mDataEventitem) {
                // The list is cleared and rebuilt under its own lock. Readers that lock the same
                // list see it either before the clear or after the rebuild.
                MainActivity.mDataEventitem.clear();
                BKTools.BKMetaData  metaData = new BKTools.BKMetaData();
                metaData.type = 2;
                metaData.rec_key = 0L;
                // Defaults before the device info is applied: player banner off, list banner on.
                // With no device info the list stays empty and these defaults remain.
                MainActivity.bShowPlayerBanner = false;
                MainActivity.bShowListBanner = true;
                // The event item is added only when eventitem_url is non-empty. The title,
                // subtitle and thumbnail are copied only when present. A uses_eventitem of "0"
                // then empties the list again.
                if( MainActivity.mDeviceInfo != null ) {
                    String      str = MainActivity.mDeviceInfo.eventitem_main_title;
                    if( str != null && str.length() > 0 ) metaData.strFolder = str;             // 메타타이틀 없는 경우 예전타이틀로

                    str = MainActivity.mDeviceInfo.eventitem_sub_title;
                    if (str != null && str.length() > 0) metaData.strSubFolder = str;

                    str = MainActivity.mDeviceInfo.eventitem_thumb;
                    if (str != null && str.length() > 0) metaData.strThumb = str;

                    str = MainActivity.mDeviceInfo.eventitem_url;
                    if (str != null && str.length() > 0) {
                        metaData.strFilename = str;
                        MainActivity.mDataEventitem.add(metaData);
                    }

                    if( MainActivity.mDeviceInfo.uses_eventitem != null ) {
                        if( MainActivity.mDeviceInfo.uses_eventitem.equals("0") ) MainActivity.mDataEventitem.clear();
                    }
                    // The player banner is on unless uses_video_banner is exactly 0. A null value
                    // also turns it on.
                    if( MainActivity.mDeviceInfo.uses_video_banner != null && MainActivity.mDeviceInfo.uses_video_banner == 0 )
                        MainActivity.bShowPlayerBanner = false;
                    else
                        MainActivity.bShowPlayerBanner = true;
                }
            }

            //  배너를 숨긴 지 1일이 지나지 않았으면 배너 끄기
            long      lastTime = MainActivity.getPref("hide_playbanner_date2", -1L);
            Log.d(TAG,"BKPREF_PLAYBANNER_HIDE_DATE :" + lastTime + ", " + System.currentTimeMillis() + ",  Diff:" + (System.currentTimeMillis() - lastTime) + ",  banner:" + (Math.abs(System.currentTimeMillis() - lastTime) < ( 24 * 60 * 60 * 1000) ) );
            // A hide time within one day turns off both banners, whatever the server said:
            // 24*60*60*1000 = 86,400,000 ms. For example, hidden 3 hours ago gives 10,800,000,
            // which is below the limit. Because of abs, a stored time up to a day in the future
            // also counts, and -1 (never hidden) fails the lastTime > 0 check.
            if( lastTime > 0 && Math.abs(System.currentTimeMillis() - lastTime) < ( 24 * 60 * 60 * 1000)  ) {   // 파일 열고 플레이버너/리스트 버너가 없어지는 최대 시간  1일
                MainActivity.bShowPlayerBanner = false;     //  무조건 끄기
                MainActivity.bShowListBanner = false;
            }

            //  이벤트링크 체크
            boolean bTransEventlink = false;
            // An event link is passed on only when uses_eventitem is present, uses_eventlink is 1,
            // and the id is non-empty.
            if( MainActivity.mDeviceInfo != null && MainActivity.mDeviceInfo.uses_eventitem != null ) {
                if( MainActivity.mDeviceInfo.uses_eventlink != null && MainActivity.mDeviceInfo.uses_eventlink == 1 ) {      //  이벤트링크사용하는경우
                    if( MainActivity.mDeviceInfo.eventlink_id != null && MainActivity.mDeviceInfo.eventlink_id.length() > 0 ) {                 // 아이디가 있는 경우
                        // The link is passed on only when its id differs from the stored
                        // eventlink_link_readid. An id that was already read does not post code
                        // 300 again.
                        if( !MainActivity.getPrefString("eventlink_link_readid").equals(MainActivity.mDeviceInfo.eventlink_id) ) {
                            MainActivity.setPrefString( "eventlink_id", MainActivity.mDeviceInfo.eventlink_id );
                            // A null or empty url or link is stored as an empty string.
                            MainActivity.setPrefString( "eventlink_url", MainActivity.mDeviceInfo.eventlink_url == null || MainActivity.mDeviceInfo.eventlink_url.length() < 1 ? "" : MainActivity.mDeviceInfo.eventlink_url);
                            MainActivity.setPrefString( "eventlink_link", MainActivity.mDeviceInfo.eventlink_link == null || MainActivity.mDeviceInfo.eventlink_link.length() < 1 ? "" : MainActivity.mDeviceInfo.eventlink_link);
                            bTransEventlink = true;
                        }
                    }

                }
            }
            if( bTransEventlink && MainActivity.g_main != null && MainActivity.g_main.mHandler != null )
                MainActivity.g_main.mHandler.sendEmptyMessageDelayed(300, 10);

            // Feature grants are rebuilt only when feature_info is present. Otherwise the purchase
            // flags keep their earlier values.
            if( MainActivity.mDeviceInfo != null ) {
                if( MainActivity.mDeviceInfo.feature_info != null ) {

                    // Every registered product key is reset to 0 first, so a feature whose date no
                    // longer passes checkExpireDate loses its grant. Each passing feature below is
                    // set back to 1.
                    for( String strKey : BKBillingActivity.strRegProductArray ) {       //  모든 값 초기화
                        MainActivity.setPurchaseReg(strKey, 0);
                    }

                    if( BKTools.checkExpireDate(MainActivity.mDeviceInfo.feature_info.no_banner_ad) )
                        MainActivity.setPurchaseReg(BKBillingActivity.ITEM_PREG_BANNER, 1);             // 배너
                    if( BKTools.checkExpireDate(MainActivity.mDeviceInfo.feature_info.protractor) )
                        MainActivity.setPurchaseReg(BKBillingActivity.ITEM_PREG_DRAWPROTRACTOR, 1);    // 각도
                    if( BKTools.checkExpireDate(MainActivity.mDeviceInfo.feature_info.text_effect) )
                        MainActivity.setPurchaseReg(BKBillingActivity.ITEM_PREG_DRAWTEXT, 1);           // 캡션
                    if( BKTools.checkExpireDate(MainActivity.mDeviceInfo.feature_info.no_watermark) )
                        MainActivity.setPurchaseReg(BKBillingActivity.ITEM_PREG_REMOVE_WATERMARK, 1);  //  워터마크
                    if( BKTools.checkExpireDate(MainActivity.mDeviceInfo.feature_info.unlimited_rectime) )
                        MainActivity.setPurchaseReg(BKBillingActivity.ITEM_PREG_REMOVE_RECTIMELIMIT, 1); //  소요시간
                    if( BKTools.checkExpireDate(MainActivity.mDeviceInfo.feature_info.fhd_record) )
                        MainActivity.setPurchaseReg(BKBillingActivity.ITEM_PREG_RECFHD, 1);             //  FHD
                    if( BKTools.checkExpireDate(MainActivity.mDeviceInfo.feature_info.swing_trace) )
                        MainActivity.setPurchaseReg(BKBillingActivity.ITEM_PREG_SWINGTRACER, 1);        //  스윙트레이서
                    if( BKTools.checkExpireDate(MainActivity.mDeviceInfo.feature_info.no_fileinfo_ad) )
                        MainActivity.setPurchaseReg(BKBillingActivity.ITEM_PREG_NOFILEINFOAD, 1);       //  파일정보 광고 안보이기
                    if( BKTools.checkExpireDate(MainActivity.mDeviceInfo.feature_info.no_reward_ad) )
                        MainActivity.setPurchaseReg(BKBillingActivity.ITEM_PREG_REMOVE_REWARDADS, 1);   //  보상형광고
                    if( BKTools.checkExpireDate(MainActivity.mDeviceInfo.feature_info.download) )
                        MainActivity.setPurchaseReg(BKBillingActivity.ITEM_PREG_USES_PRODOWNLOAD, 1);   //  고품질다운로드
                    if( BKTools.checkExpireDate(MainActivity.mDeviceInfo.feature_info.ghost_download) )
                        MainActivity.setPurchaseReg(BKBillingActivity.ITEM_PREG_USES_GHOSTPRODOWNLOAD, 1);   //  고스트 고품질다운로드
                }
            }

            //  the store's purchases grant again on top of the server's grants
            if( MainActivity.g_main != null && MainActivity.mBiltools != null )
                MainActivity.g_main.runOnUiThread(MainActivity.mBiltools::restorePurchases);

            // Posted after the feature and banner state above has been written, including when
            // login.php failed and the device info was not refreshed.
            if( MainActivity.g_main != null && MainActivity.g_main.mHandler != null )
                MainActivity.g_main.mHandler.sendEmptyMessageDelayed(100, 10);
        }
    };

    /**
     * Non-static inner class, so callers need a BKLoginFragment instance to create one. onProcess
     * is called on CheckLoginTask's thread, which is why overrides here post to mHandler instead
     * of touching views.
     */
    public class CheckLoginTaskCallback {
        /**
         * Does nothing by default. mRet is the server's ret (-1 when unreadable, 0 when there is
         * no id), and strResult is the parsed answer or null.
         */
        public void onProcess( int mRet, BKProductInfo strResult ) {
        }
    }
}
