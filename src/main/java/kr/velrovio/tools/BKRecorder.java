package kr.velrovio.tools;

import android.media.MediaRecorder;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;

/**
 * Records a Surface (a persistent input surface, MediaCodec.createPersistentInputSurface) to an
 * MPEG-4 file, stopping itself after ten seconds.
 */
public class BKRecorder implements MediaRecorder.OnInfoListener {


    static final String TAG = BKRecorder.class.getSimpleName();


    MediaRecorder mMediaRecorder = null;

    public void start(Surface surface, String path) throws IOException {

        Log.d( TAG, "start record...");

        // MediaRecorder setters must run in this order: sources, then output format, then encoders
        // and parameters, then prepare and start.
        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.setVideoSource( MediaRecorder.VideoSource.SURFACE );
        mMediaRecorder.setOutputFormat( MediaRecorder.OutputFormat.MPEG_4 );
        mMediaRecorder.setInputSurface( surface );
        mMediaRecorder.setAudioChannels( 2 ); // stereo

        // No audio source is set, so these audio settings add no audio track.
        mMediaRecorder.setAudioSamplingRate( 48000 ); // sound quality
        mMediaRecorder.setAudioEncodingBitRate( 1024 * 256 ); // sound quality

        mMediaRecorder.setOutputFile( path );
        mMediaRecorder.setVideoEncodingBitRate( 100 * 1000 * 1000 ); // video quality
        mMediaRecorder.setVideoFrameRate( 30 );

        mMediaRecorder.setVideoEncoder( MediaRecorder.VideoEncoder.H264 );

        // Ten seconds in milliseconds; when reached, onInfo calls stop.
        mMediaRecorder.setMaxDuration( 1000 * 10 );
        mMediaRecorder.setOnInfoListener( this );

        try {
            mMediaRecorder.prepare();
        } catch (IOException e) {
            // A recorder that cannot be prepared is released before the failure is passed on.
            mMediaRecorder.release();
            mMediaRecorder = null;
            throw e;
        }
        mMediaRecorder.start();

        Log.d( TAG, "start record...[started]");
    }


    public void stop() {

        if( mMediaRecorder == null )
            return;

        Log.d( TAG, "stop record...[try]");

        try {
            // stop throws if no valid data was recorded; the recorder is still released and
            // dropped below so a later start begins fresh.
            mMediaRecorder.stop();
            mMediaRecorder.reset();

            Log.d( TAG, "stop record...[stopped]");

        } catch (Exception e) {
            // failures while stopping are ignored
        }

        mMediaRecorder.release();
        mMediaRecorder = null;
    }


    @Override
    public void onInfo(android.media.MediaRecorder mr, int what, int extra) {
        if( mMediaRecorder != null && what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            Log.d( TAG, "reached max duration ..");
            stop();
        }
    }



}
