/*
 * A page whose image spins about its own center, one full turn per second and repeating forever,
 * while it is shown.
 */
package kr.velrovio.iclooplayer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

public class BKFilereloadFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reloadlist, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ImageView imgList = view.findViewById(R.id.imgListreload);
        RotateAnimation rotAnim = new RotateAnimation(0, 360,
                                                        RotateAnimation.RELATIVE_TO_SELF,0.5F,
                                                        RotateAnimation.RELATIVE_TO_SELF,0.5F);
        rotAnim.setDuration(1000);
        rotAnim.setRepeatCount(Animation.INFINITE);
        // The animation is attached to the image rather than started directly, so it runs once the
        // image is drawn.
        imgList.setAnimation(rotAnim);
    }
}
