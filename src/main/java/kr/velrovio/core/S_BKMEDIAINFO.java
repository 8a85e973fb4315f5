package kr.velrovio.core;

/**
 * Plain holder of media properties as public fields, with no logic and no range checks.
 */
public class S_BKMEDIAINFO {
    public String strFormatName;
    public int width;
    public int height;
    public int rotation;
    public int nb_stream;
    public float fps;
    public long duration;
    public int bitrate;
    public int enctype;
    public int ghosttype;
}
