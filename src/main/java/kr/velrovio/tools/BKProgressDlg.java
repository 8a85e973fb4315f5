/*
 * An AlertDialog builder whose content is an inflated progress layout; callers chain
 * setDescription to fill its message text and then call show. The inflated view is kept in a
 * field, so the text can still be changed after the dialog is shown.
 */
package kr.velrovio.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import kr.velrovio.iclooplayer.R;

public class BKProgressDlg extends AlertDialog.Builder {

    public static final String TAG = "BKProgressDlg";


    public BKProgressDlg( Context context ) {
        super(context);

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // A null parent is passed because setView attaches the view to the dialog later.
        dialogview = inflater.inflate( R.layout.bkdialog_progress, null );
        setView(dialogview);
    }


    public BKProgressDlg( Context context, int themeResId ) {
        super(context, themeResId);

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        dialogview = inflater.inflate( R.layout.bkdialog_progress, null );
        setView(dialogview);
    }

    public AlertDialog.Builder setDescription(String description) {
        if( dialogview == null )
            return this;

        // A layout without msgDescription is tolerated: the text is simply not set.
        TextView v = (TextView) dialogview.findViewById( R.id.msgDescription );
        if( v != null )
            v.setText( description );

        return this;
    }

    public int getProgress() { return 0;}
    public int getMax() { return 0; }
    public void setMax( int m ) { }
    public void setProgress( int p ) { }




    @Override
    public AlertDialog show() {
        create();
        return super.show();
    }

    /**
     * Its null initializer runs before the constructor body, so the inflated view assigned there
     * is kept.
     */
    View dialogview = null;



}
