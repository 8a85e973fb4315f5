package kr.velrovio.host;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import kr.velrovio.iclooplayer.BKLoginFragment;
import kr.velrovio.iclooplayer.MainActivity;

/** Accounts on the stand-in server, made through the app's own registration call. */
public final class Accounts {
    private Accounts() {}

    /** A new own-type account on the server (not kept as the app's login); returns its id. */
    public static String register(Context ctx) throws Exception {
        // nanoTime makes each id unique, so every call registers a fresh account.
        String id = "golfer" + System.nanoTime();
        Map<String, String> data = new HashMap<>();
        // login_type 4 matches the user_id_type 4 that logIn stores.
        data.put("login_type", "4");
        data.put("user_id", id);
        data.put("name", "Tester");
        data.put("wheretouse", "practice");
        data.put("agreeterm", "1");
        data.put("agreeprivate", "1");
        BKLoginFragment.CheckLoginTask task = new BKLoginFragment.CheckLoginTask(ctx, data, null);
        task.start();
        // Waits up to 10 s. The id is returned even if the registration has not finished by then.
        task.join(10000);
        return id;
    }

    /** A new account, kept as the app's login. */
    public static void logIn(Context ctx) throws Exception {
        String id = register(ctx);
        MainActivity.setPref("user_id_type", 4);
        MainActivity.setPrefString("user_id", id);
    }
}
