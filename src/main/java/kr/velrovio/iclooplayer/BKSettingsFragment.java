/*
 * Builds the settings screen: it inflates the layout, fills each control from values read through
 * MainActivity's getPref and getSettingInfo, and writes every change back through setPref or
 * setSettingInfo. One shared click listener routes checkbox and radio clicks by view id. Gesture
 * checkboxes map to setting keys 1 to 3, icon checkboxes to 11 to 19 and the record checkbox to
 * 21. Changes to list layout and sorting are followed by message 200 to the main activity's
 * handler, and updateSelectAll keeps the two select-all boxes in step after each change. A
 * main-thread handler opens the hidden-folder screen on message 1, and a dialog edits the seek
 * step.
 */
package kr.velrovio.iclooplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class BKSettingsFragment extends Fragment {
    final static String TAG = "BKSettingsFragment";

    /**
     * Bound to the main looper, so the fragment transaction below runs on the UI thread. The
     * handler is also given to the hidden-folder screen, which posts 1 back to it to be opened
     * again.
     */
    public Handler mHandler = new Handler( Looper.getMainLooper() )
    {
        @Override
        public void handleMessage(@NonNull Message msg)
        {
            switch (msg.what)
            {
                case 1:
                    // The new fragment receives this same handler. Replacing the container and
                    // adding the transaction to the back stack lets back navigation return to this
                    // screen. The four animations cover enter, exit, pop-enter and pop-exit.
                    BKSettingsHidefolderFragment fragment = new BKSettingsHidefolderFragment(mHandler);
                    final FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.fileprop_open, R.anim.fileprop_close, R.anim.fileprop_open, R.anim.fileprop_close);
                    ft.replace(R.id.fragmentContainer, fragment);
                    ft.addToBackStack(null);
                    ft.commit();
                    break;
            }
        }
    };

    public BKSettingsFragment() {}

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    /**
     * Shared by the two pairs of radio buttons, the seek row and every checkbox wired in
     * updateSettingInfo. The branch is chosen by the clicked view's id.
     */
    View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            boolean fChecked = false;
            View root = getView();

            // Looks the clicked view up again under the fragment root by its id, so the checked
            // state read below comes from the view in this layout.
            View targetview = root.findViewById(view.getId());

            // Only checkboxes give a state here. A RadioButton is not a CheckBox, so for the radio
            // buttons the cast throws, the trace is printed and fChecked stays false; the branches
            // for those views never read it.
            try {
                fChecked = ((CheckBox)targetview).isChecked();
            }catch (Exception e)
            {
                e.printStackTrace();
            }

            switch (view.getId())
            {
                case R.id.setting_playseeking:
                    popup_seektimer(view.getContext());
                    break;

                // The list layout is stored as 0 for the first radio button and 1 for the second.
                // Each view-preference change then posts message 200 to the main activity's
                // handler.
                case R.id.btnFileviewList:
                    MainActivity.setPref("view_option", 0);
                    MainActivity.g_main.mHandler.sendEmptyMessage(200);
                    break;

                case R.id.btnFileviewList2:
                    MainActivity.setPref("view_option", 1);
                    MainActivity.g_main.mHandler.sendEmptyMessage(200);
                    break;

                case R.id.btnFileviewSort:
                    MainActivity.setPref("view_sortcolumn", 0);
                    MainActivity.g_main.mHandler.sendEmptyMessage(200);
                    break;
                case R.id.btnFileviewSort2:
                    MainActivity.setPref("view_sortcolumn", 1);
                    MainActivity.g_main.mHandler.sendEmptyMessage(200);
                    break;

                // Sort direction is stored as 1 when the box is checked and 0 otherwise.
                case R.id.setting_sort:
                    MainActivity.setPref("view_sortasc", fChecked ? 1:0);
                    MainActivity.g_main.mHandler.sendEmptyMessage(200);
                    break;


                case R.id.setting_gesture01:
                case R.id.setting_gesture02:
                case R.id.setting_gesture03:
                    // The key comes from the id offset, which assumes the three gesture ids are
                    // generated consecutively and in order. With that, setting_gesture02 gives 1 +
                    // 1 = 2. After storing, the select-all boxes are recomputed from the current
                    // view.
                    int k = 1 + (view.getId() - R.id.setting_gesture01);
                    MainActivity.setSettingInfo(k, fChecked ? 1 : 0);
                    updateSelectAll(null);
                    break;

                case R.id.setting_icon01:
                case R.id.setting_icon02:
                case R.id.setting_icon03:
                case R.id.setting_icon04:
                case R.id.setting_icon05:
                case R.id.setting_icon06:
                case R.id.setting_icon07:
                case R.id.setting_icon08:
                case R.id.setting_icon09:
                    // Icon keys start at 11 under the same offset rule: setting_icon05 gives 11 +
                    // 4 = 15. This matches the 11 to 19 range tested with isFuncSupportsInfo.
                    int j = 11 + (view.getId() - R.id.setting_icon01);
                    MainActivity.setSettingInfo(j, fChecked ? 1 : 0);
                    updateSelectAll(null);
                    break;

                case R.id.setting_record01:
                    // Only record01 reaches this case, so the offset is 0 and the key is 21. No
                    // select-all box covers it, so updateSelectAll is not called.
                    int i = 21 + (view.getId() - R.id.setting_record01);
                    MainActivity.setSettingInfo(i, fChecked ? 1 : 0);
                    break;
            }

        }
    };

    /**
     * Hides btnid when the view checkedid is not VISIBLE; it never makes anything visible.
     * onViewCreated calls it after removing unsupported icon checkboxes, so their matching buttons
     * disappear too.
     */
    void updateIconShowHide(View root, int checkedid, int btnid)
    {
        if(root.findViewById(checkedid).getVisibility() != View.VISIBLE)
        {
            root.findViewById(btnid).setVisibility(View.GONE);
        }
    }

    /**
     * Recomputes both select-all boxes from the individual checkboxes without writing any setting.
     * A null argument means the fragment's current root is used.
     */
    void updateSelectAll(View view)
    {
        View root = view != null ? view : getView();
        CheckBox checkbox = (CheckBox) root.findViewById(R.id.setting_gesture_selectall);
        // The gesture select-all box is checked only when all three gesture boxes are checked.
        if(((CheckBox)root.findViewById(R.id.setting_gesture01)).isChecked()
                && ((CheckBox)root.findViewById(R.id.setting_gesture02)).isChecked()
                && ((CheckBox)root.findViewById(R.id.setting_gesture03)).isChecked()
        )
        {
            checkbox.setChecked(true);
        }else{
            checkbox.setChecked(false);
        }

        checkbox = (CheckBox) root.findViewById(R.id.setting_icon_selectall);

        // The icon select-all box ignores icons whose function isFuncSupportsInfo rejects. It is
        // cleared as soon as one supported icon is unchecked. For example, if only 11 and 12 are
        // supported and both are checked, it is checked whatever icon03 to icon09 show.
        if((MainActivity.isFuncSupportsInfo(11) && !((CheckBox)root.findViewById(R.id.setting_icon01)).isChecked())
                || (MainActivity.isFuncSupportsInfo(12) && !((CheckBox)root.findViewById(R.id.setting_icon02)).isChecked())
                || (MainActivity.isFuncSupportsInfo(13) && !((CheckBox)root.findViewById(R.id.setting_icon03)).isChecked())
                || (MainActivity.isFuncSupportsInfo(14) && !((CheckBox)root.findViewById(R.id.setting_icon04)).isChecked())
                || (MainActivity.isFuncSupportsInfo(15) && !((CheckBox)root.findViewById(R.id.setting_icon05)).isChecked())
                || (MainActivity.isFuncSupportsInfo(16) && !((CheckBox)root.findViewById(R.id.setting_icon06)).isChecked())
                || (MainActivity.isFuncSupportsInfo(17) && !((CheckBox)root.findViewById(R.id.setting_icon07)).isChecked())
                || (MainActivity.isFuncSupportsInfo(18) && !((CheckBox)root.findViewById(R.id.setting_icon08)).isChecked())
                || (MainActivity.isFuncSupportsInfo(19) && !((CheckBox)root.findViewById(R.id.setting_icon09)).isChecked())
        )
        {
            checkbox.setChecked(false);
        }else
        {
            checkbox.setChecked(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        View btnBack = view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        // The label is "v" plus the package's versionName. If the package manager cannot find this
        // package, it falls back to v0.0.
        String appVersion = "";
        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            appVersion="v"+packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appVersion = "v0.0";
        }

        ((TextView)view.findViewById(R.id.btnVersion)).setText(appVersion);

        RadioButton btn1 = (RadioButton)view.findViewById(R.id.btnFileviewList);
        RadioButton btn2 = (RadioButton)view.findViewById(R.id.btnFileviewList2);
        // A missing view_option reads as 2, which is not 0, so the second list button is checked
        // by default. Only a stored 0 selects the first.
        if(MainActivity.getPref("view_option", 2) == 0)
        {
            btn1.setChecked(true);
            btn2.setChecked(false);
        }else
        {
            btn1.setChecked(false);
            btn2.setChecked(true);
        }
        btn1.setOnClickListener(mClickListener);
        btn2.setOnClickListener(mClickListener);


        btn1 = (RadioButton)view.findViewById(R.id.btnFileviewSort);
        btn2 = (RadioButton)view.findViewById(R.id.btnFileviewSort2);
        // The sort column defaults to 0, so the first sort button is checked when nothing is
        // stored.
        if(MainActivity.getPref("view_sortcolumn", 0) == 0)
        {
            btn1.setChecked(true);
            btn2.setChecked(false);
        }else
        {
            btn1.setChecked(false);
            btn2.setChecked(true);
        }
        btn1.setOnClickListener(mClickListener);
        btn2.setOnClickListener(mClickListener);

        // The box's new state is copied to the three gesture checkboxes and to keys 1 to 3.
        // updateSelectAll then re-derives the box from its children.
        view.findViewById(R.id.setting_gesture_selectall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkbox = (CheckBox) view.findViewById(R.id.setting_gesture_selectall);
                if(checkbox.isChecked())
                {
                    ((CheckBox)view.findViewById(R.id.setting_gesture01)).setChecked(true);
                    ((CheckBox)view.findViewById(R.id.setting_gesture02)).setChecked(true);
                    ((CheckBox)view.findViewById(R.id.setting_gesture03)).setChecked(true);
                    // setChecked does not fire click listeners, so mClickListener never sees these
                    // changes and the keys must be written here.
                    for(int i=1;i<4;i++)
                        MainActivity.setSettingInfo(i, 1);
                }else
                {
                    ((CheckBox)view.findViewById(R.id.setting_gesture01)).setChecked(false);
                    ((CheckBox)view.findViewById(R.id.setting_gesture02)).setChecked(false);
                    ((CheckBox)view.findViewById(R.id.setting_gesture03)).setChecked(false);
                    for(int i=1;i<4;i++)
                        MainActivity.setSettingInfo(i, 0);
                }
                updateSelectAll(view);
            }
        });

        // Icon select-all sets all nine boxes and keys 11 to 19, including icons hidden as
        // unsupported.
        view.findViewById(R.id.setting_icon_selectall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkbox = (CheckBox) view.findViewById(R.id.setting_icon_selectall);
                if(checkbox.isChecked())
                {
                    ((CheckBox)view.findViewById(R.id.setting_icon01)).setChecked(true);
                    ((CheckBox)view.findViewById(R.id.setting_icon02)).setChecked(true);
                    ((CheckBox)view.findViewById(R.id.setting_icon03)).setChecked(true);
                    ((CheckBox)view.findViewById(R.id.setting_icon04)).setChecked(true);
                    ((CheckBox)view.findViewById(R.id.setting_icon05)).setChecked(true);
                    ((CheckBox)view.findViewById(R.id.setting_icon06)).setChecked(true);
                    ((CheckBox)view.findViewById(R.id.setting_icon07)).setChecked(true);
                    ((CheckBox)view.findViewById(R.id.setting_icon08)).setChecked(true);
                    ((CheckBox)view.findViewById(R.id.setting_icon09)).setChecked(true);
                    for(int i=11;i<20;i++)
                        MainActivity.setSettingInfo(i, 1);
                }else
                {
                    ((CheckBox)view.findViewById(R.id.setting_icon01)).setChecked(false);
                    ((CheckBox)view.findViewById(R.id.setting_icon02)).setChecked(false);
                    ((CheckBox)view.findViewById(R.id.setting_icon03)).setChecked(false);
                    ((CheckBox)view.findViewById(R.id.setting_icon04)).setChecked(false);
                    ((CheckBox)view.findViewById(R.id.setting_icon05)).setChecked(false);
                    ((CheckBox)view.findViewById(R.id.setting_icon06)).setChecked(false);
                    ((CheckBox)view.findViewById(R.id.setting_icon07)).setChecked(false);
                    ((CheckBox)view.findViewById(R.id.setting_icon08)).setChecked(false);
                    ((CheckBox)view.findViewById(R.id.setting_icon09)).setChecked(false);

                    for(int i=11;i<20;i++)
                        MainActivity.setSettingInfo(i, 0);
                }
                updateSelectAll(view);
            }
        });

        // Goes through mHandler rather than opening the screen directly, the same path used when
        // that screen asks to be reopened.
        view.findViewById(R.id.setting_hidefolder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandler.sendEmptyMessage(1);
            }
        });

        // Each call attaches mClickListener and restores the box's stored state. These calls must
        // come before the final updateSelectAll, which reads the restored states.
        updateSettingInfo(R.id.setting_sort);

        updateSettingInfo(R.id.setting_gesture01);
        updateSettingInfo(R.id.setting_gesture02);
        updateSettingInfo(R.id.setting_gesture03);

        updateSettingInfo(R.id.setting_icon01);
        updateSettingInfo(R.id.setting_icon02);
        updateSettingInfo(R.id.setting_icon03);
        updateSettingInfo(R.id.setting_icon04);
        updateSettingInfo(R.id.setting_icon05);
        updateSettingInfo(R.id.setting_icon06);
        updateSettingInfo(R.id.setting_icon07);
        updateSettingInfo(R.id.setting_icon08);
        updateSettingInfo(R.id.setting_icon09);

        updateSettingInfo(R.id.setting_record01);

        view.findViewById(R.id.setting_playseeking).setOnClickListener(mClickListener);
        // An unset seek value defaults to 10 and is shown as a plain decimal. Clicking the row
        // opens popup_seektimer through the shared listener.
        int nSeekTime = MainActivity.getPref("setting_playseeking", 10);
        TextView tvSeekTime =  getView().findViewById(R.id.setting_playseeking_value);
        if(tvSeekTime!=null)
        {
            tvSeekTime.setText(String.format("%d", nSeekTime));
        }


        // Icon checkboxes whose function 11 to 19 is not supported are set GONE. The
        // updateIconShowHide calls below use that state to hide each matching btnsetting_icon
        // view.
        if(!MainActivity.isFuncSupportsInfo(11))
            view.findViewById(R.id.setting_icon01).setVisibility(View.GONE);

        if(!MainActivity.isFuncSupportsInfo(12))
            view.findViewById(R.id.setting_icon02).setVisibility(View.GONE);

        if(!MainActivity.isFuncSupportsInfo(13))
            view.findViewById(R.id.setting_icon03).setVisibility(View.GONE);

        if(!MainActivity.isFuncSupportsInfo(14))
            view.findViewById(R.id.setting_icon04).setVisibility(View.GONE);

        if(!MainActivity.isFuncSupportsInfo(15))
            view.findViewById(R.id.setting_icon05).setVisibility(View.GONE);

        if(!MainActivity.isFuncSupportsInfo(16))
            view.findViewById(R.id.setting_icon06).setVisibility(View.GONE);

        if(!MainActivity.isFuncSupportsInfo(17))
            view.findViewById(R.id.setting_icon07).setVisibility(View.GONE);

        if(!MainActivity.isFuncSupportsInfo(18))
            view.findViewById(R.id.setting_icon08).setVisibility(View.GONE);

        if(!MainActivity.isFuncSupportsInfo(19))
            view.findViewById(R.id.setting_icon09).setVisibility(View.GONE);

        updateIconShowHide(view, R.id.setting_icon01, R.id.btnsetting_icon01);
        updateIconShowHide(view, R.id.setting_icon02, R.id.btnsetting_icon02);
        updateIconShowHide(view, R.id.setting_icon03, R.id.btnsetting_icon03);
        updateIconShowHide(view, R.id.setting_icon04, R.id.btnsetting_icon04);
        updateIconShowHide(view, R.id.setting_icon05, R.id.btnsetting_icon05);
        updateIconShowHide(view, R.id.setting_icon06, R.id.btnsetting_icon06);
        updateIconShowHide(view, R.id.setting_icon07, R.id.btnsetting_icon07);
        updateIconShowHide(view, R.id.setting_icon08, R.id.btnsetting_icon08);
        updateIconShowHide(view, R.id.setting_icon09, R.id.btnsetting_icon09);

        updateIconShowHide(view, R.id.setting_gesture01, R.id.setting_gesture01);
        updateIconShowHide(view, R.id.setting_gesture02, R.id.setting_gesture02);
        updateIconShowHide(view, R.id.setting_gesture03, R.id.setting_gesture03);

        // Runs last, so both select-all boxes reflect the restored states and any hidden icons.
        updateSelectAll(getView());

        view.findViewById(R.id.setting_prvacypolicy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url="";
                // Picks the Korean page when the lang_name string resource equals ko, and the
                // English page for anything else. The address is sent as the obj of message 603,
                // with both args 0, to the main activity's handler.
                if(MainActivity.g_main.getString(R.string.lang_name).equals("ko"))
                    url = "shortcut://99,http://vendor.example/player/policy/privacy_ko.html";
                else
                    url = "shortcut://99,http://vendor.example/player/policy/privacy_en.html";

                MainActivity.g_main.mHandler.sendMessage(Message.obtain(MainActivity.g_main.mHandler, 603, 0, 0, url));
            }
        });



    }

    /**
     * Wires one checkbox to mClickListener and restores its state. getView() must already return
     * the inflated root, which holds from onViewCreated onward.
     */
    private void updateSettingInfo(int CheckboxID)
    {
        CheckBox checkbox = (CheckBox) getView().findViewById(CheckboxID);
        if(checkbox!=null)
        {
            checkbox.setOnClickListener(mClickListener);
        }

        int nValue;
        switch (CheckboxID)
        {
            case R.id.setting_gesture01:
            case R.id.setting_gesture02:
            case R.id.setting_gesture03:
                // Uses the same offset mapping as mClickListener, so reading and writing use
                // identical keys.
                int k = 1 + (CheckboxID - R.id.setting_gesture01);
                nValue = MainActivity.getSettingInfo(k);
                break;

            case R.id.setting_icon01:
            case R.id.setting_icon02:
            case R.id.setting_icon03:
            case R.id.setting_icon04:
            case R.id.setting_icon05:
            case R.id.setting_icon06:
            case R.id.setting_icon07:
            case R.id.setting_icon08:
            case R.id.setting_icon09:
                int j = 11 + (CheckboxID - R.id.setting_icon01);
                nValue = MainActivity.getSettingInfo(j);
                break;

            case R.id.setting_record01:
                int i = 21 + (CheckboxID - R.id.setting_record01);
                nValue = MainActivity.getSettingInfo(i);
                break;

            case R.id.setting_sort:
                // Sort direction comes from preferences rather than setting info, with a default
                // of 0.
                nValue = MainActivity.getPref("view_sortasc", 0);
                break;
            default:
                // Ids with no stored value leave the box unchecked.
                nValue = 0;
                break;
        }

        // Only a stored 1 checks the box; 0 or any other value clears it.
        checkbox.setChecked(nValue==1);
    }

    /**
     * Shows a choice of seek steps 1, 5, 10, 30 or 60, preselected from setting_playseeking. Apply
     * stores the choice and refreshes the label on this screen, and Cancel changes nothing.
     */
    void popup_seektimer(Context context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(context.getString(R.string.setting_playseeking));

        int nValue = MainActivity.getPref("setting_playseeking", 10);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.popup_seektime, null);

        // An unset value, which reads as the default 10, or any value outside the five choices,
        // such as 20, preselects the third option (10).
        switch (nValue)
        {
            case 1:
                ((RadioButton)dialogView.findViewById(R.id.chkSeekTime01)).setChecked(true);
                break;
            case 5:
                ((RadioButton)dialogView.findViewById(R.id.chkSeekTime02)).setChecked(true);
                break;
            case 10:
                ((RadioButton)dialogView.findViewById(R.id.chkSeekTime03)).setChecked(true);
                break;
            case 30:
                ((RadioButton)dialogView.findViewById(R.id.chkSeekTime04)).setChecked(true);
                break;
            case 60:
                ((RadioButton)dialogView.findViewById(R.id.chkSeekTime05)).setChecked(true);
                break;
            default:
                ((RadioButton)dialogView.findViewById(R.id.chkSeekTime03)).setChecked(true);
                break;
        }

        builder.setView(dialogView);

        builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        builder.setPositiveButton(context.getString(R.string.apply), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Starts at 10, so 10 is saved if no radio button reports checked. The buttons are
                // tested in order, so the first checked one wins.
                int nSeekTime = 10;

                if (((RadioButton) dialogView.findViewById(R.id.chkSeekTime01)).isChecked())
                    nSeekTime = 1;
                else if (((RadioButton) dialogView.findViewById(R.id.chkSeekTime02)).isChecked())
                    nSeekTime = 5;
                else if (((RadioButton) dialogView.findViewById(R.id.chkSeekTime03)).isChecked())
                    nSeekTime = 10;
                else if (((RadioButton) dialogView.findViewById(R.id.chkSeekTime04)).isChecked())
                    nSeekTime = 30;
                else if (((RadioButton) dialogView.findViewById(R.id.chkSeekTime05)).isChecked())
                    nSeekTime = 60;

                MainActivity.setPref("setting_playseeking", nSeekTime);

                // The label is found again under the fragment's root and written in the same
                // decimal format that onViewCreated uses.
                TextView tvSeekTime = (TextView) getView().findViewById(R.id.setting_playseeking_value);
                if (tvSeekTime != null) {
                    tvSeekTime.setText(String.format("%d", nSeekTime));
                }

            }
        });
        builder.show();
    }
}
