package kr.velrovio.iclooplayer;

/**
 * The player for two files side by side, started by BKVideoBaseActivity.StartPlayer when a
 * second file is given. BKVideoBaseActivity tells this mode apart with instanceof (two cores,
 * compare tools, orientation); here only the jog stream check boxes differ from BKVideoActivity.
 */
public class BKVideoCompareActivity extends BKVideoActivity
{
    /**
     * Two streams: both boxes stay (shown and checked), so the jog and the flip act on both
     * streams until one box is unchecked.
     */
    @Override
    void initJogCheck()
    {
    }
}
