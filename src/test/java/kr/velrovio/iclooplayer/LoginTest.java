package kr.velrovio.iclooplayer;

import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kr.velrovio.host.Pump;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void anUnknownAccountIsAskedToRegister() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.mHandler.sendEmptyMessage(900); // the page's "login" (BKJavaInterface.onclickLogin)
        Pump.until(() -> false, 200);
        BKLoginFragment login = (BKLoginFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        login.handleVelrovio(1, "fb-new-" + System.nanoTime()); // a sign-in the server has never seen: -20
        assertTrue(Pump.until(() -> login.getMode() == 1, 10000));
        assertEquals(a.getString(R.string.menu_mypage_newuser_regist),
                ((TextView) login.getView().findViewById(R.id.txtTitle)).getText().toString());
    }
}
