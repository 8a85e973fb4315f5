/*
 * Holds the media-stream volume and window brightness as ratios from 0 to 1 in static fields
 * shared by all callers. Getters query the system only on first use. Setters clamp the value,
 * apply it, and update the cache, so changes made outside these setters are not seen after the
 * first read.
 */
package kr.velrovio.tools;

import android.content.Context;
import android.media.AudioManager;
import android.view.Window;
import android.view.WindowManager;

public class BKSystemControl
{
    /**
     * -1 means "not read yet".
     */
    static float fCurVolumn = -1;
    static float fCurBright = -1;
    static int AudioType = AudioManager.STREAM_MUSIC;

    public static float getVolumn(Context context)
    {
        if (fCurVolumn < 0)
        {
            AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            float curVolume = am.getStreamVolume(AudioType);
            float maxVolume = am.getStreamMaxVolume(AudioType);
            // For example, a stream volume of 6 with a maximum of 15 gives 0.4.
            fCurVolumn = curVolume / maxVolume;
        }

        return fCurVolumn;
    }
    public static void setVolumn(Context context, float ratio)
    {
        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = am.getStreamMaxVolume(AudioType);


        ratio = Math.min(ratio, 1);
        ratio = Math.max(ratio, 0);
        // The cast truncates. With ratio 0.5 and a maximum of 15, the new volume is 7.
        int newVolume = (int)(maxVolume * ratio);

        // The system is skipped when the cached ratio already equals the request.
        if (getVolumn(context) != ratio)
            am.setStreamVolume(AudioType, newVolume, 0);

        fCurVolumn = ratio;
    }

    public static float getBrightness(Window window)
    {
        // A negative screenBrightness means the window follows the system setting, so 0.5 is used
        // instead.
        if (fCurBright <= 0)
        {
            WindowManager.LayoutParams lp = window.getAttributes();
            fCurBright = lp.screenBrightness;

            if (fCurBright <= 0)
                fCurBright = 0.5f;
        }

        return fCurBright;
    }
    public static void setBrightness(Window window, float ratio)
    {
        WindowManager.LayoutParams lp = window.getAttributes();

        ratio = Math.min(ratio, 1);
        ratio = Math.max(ratio, 0.001f);    // 완전 블랙 되는 것 방지

        // Compares against the window's current value rather than the cache, which avoids a
        // redundant setAttributes.
        if (ratio != lp.screenBrightness)
        {
            lp.screenBrightness = ratio;
            window.setAttributes(lp);
        }

        fCurBright = ratio;
    }
}
