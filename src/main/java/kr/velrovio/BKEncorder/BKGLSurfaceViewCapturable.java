package kr.velrovio.BKEncorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import kr.velrovio.BKEncorder.gles.EglCore;
import kr.velrovio.BKEncorder.gles.WindowSurface;

/**
 * SurfaceView drawn by its own GL render thread, in the design of the public Grafika sample
 * (Apache-2.0): the render thread owns the EglCore and the window surface, the view is the
 * Choreographer frame callback that asks it for one frame per vsync, and a recording draws each
 * frame a second time, through onRenderDrawRecord, into the input surface of a MediaCodec H.264
 * encoder whose output goes to an MP4 MediaMuxer (with AAC microphone audio when asked for).
 * The render thread exists only while the surface exists; without it capture reports onError and
 * a recording does not start.
 */
public abstract class BKGLSurfaceViewCapturable extends SurfaceView implements SurfaceHolder.Callback, Choreographer.FrameCallback
{
	/**
	 * All render-thread work arrives as these message codes on its handler.
	 */
	private static final String TAG = "BKGLSurfaceView";

	private static final int MSG_SURFACE_CHANGED = 1;
	private static final int MSG_DO_FRAME = 2;
	private static final int MSG_SHUTDOWN = 3;

	/**
	 * The render thread while the surface exists, null otherwise. The activity posts this view to
	 * the Choreographer only while it is set.
	 */
	public RenderThread mRenderThread = null;

	/**
	 * Listener callbacks and record-time reports are posted here so they always run on the main
	 * thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private volatile OnCaptureListener mCaptureListener = null;
	/**
	 * These flags are written on the main thread and read on the render and audio threads, hence
	 * volatile.
	 */
	private volatile boolean bRecord = false;
	private volatile boolean bPauseRecord = false;
	private volatile String strLastEncodeFilename = null;

	public interface OnCaptureListener {
		void onComplete(Bitmap bitmap);
		void onError(int code);
	}

	public BKGLSurfaceViewCapturable(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public BKGLSurfaceViewCapturable(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	///////////////////////////////////////////////////////////////////////
	// Called on the render thread with the GL context current.

	public abstract void onRenderCreate();
	public abstract void onRenderChanged(int width, int height);
	public abstract void onRenderDraw(int width, int height);
	/**
	 * Draws the frame for the encoder or a capture, at the given size.
	 */
	public abstract int onRenderDrawRecord(int width, int height);
	/**
	 * The GL context is still current, so textures can be deleted here.
	 */
	public abstract void onRenderDestroyed();

	/**
	 * Called on the main thread with the recorded time, whenever it reaches a new second.
	 * type is 0 while recording.
	 */
	public abstract void onRecordTimeChanged(long ms, int type);

	///////////////////////////////////////////////////////////////////////
	// SurfaceHolder.Callback, main thread

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// This blocks the main thread until EGL setup ends. mRenderThread is set only on success;
		// on failure the thread has already ended without looping.
		RenderThread thread = new RenderThread(holder);
		thread.start();
		if (thread.waitUntilReady()) {
			mRenderThread = thread;
			Choreographer.getInstance().postFrameCallback(this);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		RenderThread thread = mRenderThread;
		if (thread != null) {
			// The new size travels in arg1 and arg2 and becomes the size used for every later
			// frame.
			thread.mHandler.obtainMessage(MSG_SURFACE_CHANGED, width, height).sendToTarget();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		RenderThread thread = mRenderThread;
		if (thread == null)
			return;
		// Cleared first so that a doFrame already queued returns without reposting or sending work
		// to the ending thread.
		mRenderThread = null;
		Choreographer.getInstance().removeFrameCallback(this);
		// The thread ends a running recording before it releases EGL; the surface must stay
		// valid until then, so this waits.
		thread.mHandler.sendEmptyMessage(MSG_SHUTDOWN);
		try {
			thread.join();
		} catch (InterruptedException e) {
			Log.w(TAG, "join interrupted", e);
		}
	}

	/**
	 * Choreographer.FrameCallback: asks the render thread for a frame and reposts itself. A
	 * second post of this callback is merged into one.
	 */
	@Override
	public void doFrame(long frameTimeNanos) {
		RenderThread thread = mRenderThread;
		if (thread == null)
			return;
		Choreographer.getInstance().removeFrameCallback(this);
		Choreographer.getInstance().postFrameCallback(this);
		// A frame still waiting is replaced, so a slow frame does not queue more behind it.
		thread.mHandler.removeMessages(MSG_DO_FRAME);
		thread.mHandler.sendEmptyMessage(MSG_DO_FRAME);
	}

	///////////////////////////////////////////////////////////////////////
	// Capture and record, main thread

	/**
	 * The next frame is drawn through onRenderDrawRecord at the view size and read back; the
	 * listener gets the bitmap on the main thread.
	 */
	public void setCapture(OnCaptureListener listener) {
		// Without a render thread the listener is called at once, on the calling thread.
		if (mRenderThread == null) {
			listener.onError(-1);
			return;
		}
		// Only one capture waits at a time; a second call before the next frame replaces the first
		// listener, which is then never called.
		mCaptureListener = listener;
	}

	public boolean isRecord() {
		return bRecord;
	}

	public boolean isPauseRecord() {
		// The pause flag counts only while a recording runs.
		return bRecord && bPauseRecord;
	}

	public void pauseRecord(boolean bPause) {
		// Takes effect at the next frame or audio chunk, when recordTimeNanos next reads it.
		bPauseRecord = bPause;
	}

	/**
	 * The file of the last recording that was finished, or null when there is none or the last
	 * one failed.
	 */
	public String getLastEncodeFilename() {
		return strLastEncodeFilename;
	}

	/**
	 * Starts recording width x height frames to strFilename (MP4). Returns false, and records
	 * nothing, when there is no render thread or the encoder cannot be set up.
	 */
	public boolean startRecord(final String strFilename, final int width, final int height, final boolean bWithAudio) {
		final RenderThread thread = mRenderThread;
		if (thread == null || bRecord) {
			Log.w(TAG, "startRecord: no render thread or already recording");
			return false;
		}
		// A new recording always starts unpaused.
		bPauseRecord = false;
		// Blocks the main thread up to 3 seconds; a timeout or exception counts as failure.
		bRecord = thread.call(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return thread.startEncoder(strFilename, width, height, bWithAudio);
			}
		});
		return bRecord;
	}

	/**
	 * Ends the recording and waits until the file is complete.
	 */
	public void stopRecord() {
		final RenderThread thread = mRenderThread;
		// Cleared before the call, so isRecord is false at once even while the file is still being
		// finished.
		bRecord = false;
		bPauseRecord = false;
		if (thread != null) {
			// call returns after at most 3 seconds. getLastEncodeFilename changes only when
			// stopEncoder has run on the render thread.
			thread.call(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					thread.stopEncoder();
					return true;
				}
			});
		}
	}

	///////////////////////////////////////////////////////////////////////

	public class RenderThread extends Thread
	{
		private final SurfaceHolder mSurfaceHolder;
		private final Object mReadyLock = new Object();
		private boolean bReady = false;
		/**
		 * Set before bReady under mReadyLock, so waitUntilReady sees it. It stays null when setup
		 * fails.
		 */
		Handler mHandler = null;

		private EglCore mEglCore = null;
		private WindowSurface mWindowSurface = null;
		private int nWidth = 0, nHeight = 0;
		private Encoder mEncoder = null;

		RenderThread(SurfaceHolder holder) {
			super("BKRenderThread");
			mSurfaceHolder = holder;
		}

		@Override
		public void run() {
			// The looper must exist before the Handler below is bound to it.
			Looper.prepare();
			boolean bOK = false;
			try {
				// Recordable, so the same context can also draw into the encoder's input surface.
				mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
				mWindowSurface = new WindowSurface(mEglCore, mSurfaceHolder.getSurface(), false);
				mWindowSurface.makeCurrent();
				// The size of the enclosing view. MSG_SURFACE_CHANGED replaces it later.
				nWidth = getWidth();
				nHeight = getHeight();
				onRenderCreate();
				bOK = true;
			} catch (RuntimeException e) {
				Log.e(TAG, "EGL/render setup failed, nothing will be drawn", e);
				// After a failure bReady is still set while mHandler stays null, so waitUntilReady
				// returns false and the thread ends without looping.
				releaseGL();
			}
			if (bOK) {
				mHandler = new Handler(Looper.myLooper()) {
					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
							case MSG_SURFACE_CHANGED:
								nWidth = msg.arg1;
								nHeight = msg.arg2;
								onRenderChanged(nWidth, nHeight);
								break;
							case MSG_DO_FRAME:
								drawFrame();
								break;
							case MSG_SHUTDOWN:
								// The recording is finished first, while mEglCore still exists,
								// because the encoder's input surface belongs to it.
								if (mEncoder != null) {
									bRecord = false;
									stopEncoder();
								}
								// Called before releaseGL so GL objects are deleted while the
								// context is current.
								onRenderDestroyed();
								releaseGL();
								Looper.myLooper().quit();
								break;
						}
					}
				};
			}
			// Set even after a failure, so waitUntilReady never waits forever.
			synchronized (mReadyLock) {
				bReady = true;
				mReadyLock.notifyAll();
			}
			if (bOK)
				Looper.loop();
			Log.d(TAG, "render thread ended");
		}

		/**
		 * Waits until the thread has set up EGL; false when that failed.
		 */
		boolean waitUntilReady() {
			synchronized (mReadyLock) {
				while (!bReady) {
					try {
						mReadyLock.wait();
					} catch (InterruptedException ie) {
						return false;
					}
				}
			}
			return mHandler != null;
		}

		/**
		 * Runs the task on this thread and waits for its result; false when it fails or does not
		 * run within 3 seconds.
		 */
		boolean call(Callable<Boolean> task) {
			FutureTask<Boolean> future = new FutureTask<>(task);
			// post returns false once the looper has quit.
			if (!mHandler.post(future))
				return false;
			try {
				// A task's exception arrives here as an ExecutionException and yields false.
				return future.get(3, TimeUnit.SECONDS);
			} catch (Exception e) {
				Log.e(TAG, "render thread task failed", e);
				return false;
			}
		}

		private void releaseGL() {
			if (mWindowSurface != null) {
				mWindowSurface.release();
				mWindowSurface = null;
			}
			if (mEglCore != null) {
				mEglCore.release();
				mEglCore = null;
			}
		}

		private void drawFrame() {
			// Capture and the normal draw both target the window surface.
			mWindowSurface.makeCurrent();

			OnCaptureListener listener = mCaptureListener;
			if (listener != null) {
				// Cleared before capturing, so each listener gets exactly one frame.
				mCaptureListener = null;
				capture(listener);
			}

			GLES20.glViewport(0, 0, nWidth, nHeight);
			onRenderDraw(nWidth, nHeight);
			mWindowSurface.swapBuffers();

			// The encoder draws after the swap on its own surface, so the window surface is made
			// current again for the next message.
			if (mEncoder != null) {
				mEncoder.frame();
				mWindowSurface.makeCurrent();
			}
		}

		/**
		 * Draws the record pass at the view size into the back buffer and reads it back; the
		 * normal draw that follows overwrites it before the swap.
		 */
		private void capture(final OnCaptureListener listener) {
			GLES20.glViewport(0, 0, nWidth, nHeight);
			onRenderDrawRecord(nWidth, nHeight);

			// Four bytes per RGBA pixel, e.g. 1080 x 1920 gives 8,294,400 bytes.
			ByteBuffer buf = ByteBuffer.allocateDirect(nWidth * nHeight * 4);
			buf.order(ByteOrder.LITTLE_ENDIAN);
			GLES20.glReadPixels(0, 0, nWidth, nHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
			final int nError = GLES20.glGetError();
			Bitmap bitmap = null;
			if (nError == GLES20.GL_NO_ERROR) {
				buf.rewind();
				Bitmap bmp = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
				// ARGB_8888 is stored as R, G, B, A bytes, the order GL_RGBA reads, so the bytes
				// are copied as they are.
				bmp.copyPixelsFromBuffer(buf);
				// GL rows start at the bottom
				Matrix flip = new Matrix();
				flip.preScale(1.0f, -1.0f);
				bitmap = Bitmap.createBitmap(bmp, 0, 0, nWidth, nHeight, flip, false);
				bmp.recycle();
			}
			final Bitmap result = bitmap;
			// On a GL error the listener gets that GL error code instead of a bitmap.
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (result != null)
						listener.onComplete(result);
					else
						listener.onError(nError);
				}
			});
		}

		boolean startEncoder(String strFilename, int width, int height, boolean bWithAudio) {
			// Runs on the render thread because the input surface is created on this thread's
			// mEglCore.
			Encoder encoder = new Encoder(strFilename, width, height);
			try {
				encoder.prepare(mEglCore, bWithAudio);
			} catch (IOException | RuntimeException e) {
				Log.e(TAG, "encoder setup failed: " + strFilename, e);
				encoder.release(false);
				mWindowSurface.makeCurrent();
				return false;
			}
			// The last file name is cleared only when a new recording really starts.
			strLastEncodeFilename = null;
			mEncoder = encoder;
			mWindowSurface.makeCurrent();
			return true;
		}

		void stopEncoder() {
			if (mEncoder == null)
				return;
			// Null when finish deleted the file.
			strLastEncodeFilename = mEncoder.finish();
			mEncoder = null;
			mWindowSurface.makeCurrent();
		}
	}

	/**
	 * H.264 (and AAC) encoders feeding one MP4 muxer. The video side runs on the render thread,
	 * the audio side on its own thread. Time stamps leave out the paused time.
	 */
	private class Encoder
	{
		private static final String VIDEO_MIME = "video/avc";
		private static final String AUDIO_MIME = "audio/mp4a-latm";
		/**
		 * Only a hint to the encoder; presentation times come from recordTimeNanos.
		 */
		private static final int FRAME_RATE = 30;
		private static final int SAMPLE_RATE = 44100;
		/**
		 * Bytes per audio read: 2048 bytes are 1024 mono 16-bit samples, about 23 ms at 44100 Hz.
		 */
		private static final int AUDIO_CHUNK = 2048;

		final String strFilename;
		final int nWidth, nHeight;

		MediaCodec mVideoCodec = null, mAudioCodec = null;
		WindowSurface mInputSurface = null;
		MediaMuxer mMuxer = null;
		AudioRecord mAudioRecord = null;
		Thread mAudioThread = null;
		volatile boolean bAudioRun = false;

		/**
		 * The muxer starts only once nTracksAdded reaches nTracks. nTracks becomes 2 only when
		 * audio is running.
		 */
		int nTracks = 1, nTracksAdded = 0;
		int nVideoTrack = -1, nAudioTrack = -1;
		boolean bMuxerStarted = false, bKeyFrameWritten = false;
		/**
		 * -1 means not set yet.
		 */
		long nStartNanos = -1, nPausedNanos = 0, nPauseBeginNanos = -1;
		long nLastReportSec = -1;

		Encoder(String filename, int width, int height) {
			strFilename = filename;
			nWidth = width;
			nHeight = height;
		}

		void prepare(EglCore eglCore, boolean bWithAudio) throws IOException {
			MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME, nWidth, nHeight);
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
			// Bit rate is 6 bits per pixel, e.g. 1280 x 720 gives 5,529,600 bit/s.
			format.setInteger(MediaFormat.KEY_BIT_RATE, nWidth * nHeight * 6);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
			// A key frame every second bounds how long the video waits for one after the muxer
			// starts.
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
			mVideoCodec = MediaCodec.createEncoderByType(VIDEO_MIME);
			mVideoCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			mInputSurface = new WindowSurface(eglCore, mVideoCodec.createInputSurface(), true);
			mVideoCodec.start();

			mMuxer = new MediaMuxer(strFilename, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

			if (bWithAudio)
				prepareAudio();
		}

		/**
		 * Without a usable microphone (no permission, busy) the recording goes on without sound.
		 */
		private void prepareAudio() {
			try {
				int nMinBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
				mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, Math.max(nMinBuf, AUDIO_CHUNK) * 4);
				if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED)
					throw new IllegalStateException("AudioRecord not initialized");

				MediaFormat format = MediaFormat.createAudioFormat(AUDIO_MIME, SAMPLE_RATE, 1);
				format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
				format.setInteger(MediaFormat.KEY_BIT_RATE, 96000);
				mAudioCodec = MediaCodec.createEncoderByType(AUDIO_MIME);
				mAudioCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				mAudioCodec.start();
				mAudioRecord.startRecording();
			} catch (IOException | RuntimeException e) {
				Log.w(TAG, "no audio for this recording", e);
				releaseAudio();
				return;
			}
			// Set only once audio runs; otherwise the muxer would wait for an audio track that
			// never comes.
			nTracks = 2;
			bAudioRun = true;
			mAudioThread = new Thread("BKAudioEncoder") {
				@Override
				public void run() {
					audioLoop();
				}
			};
			mAudioThread.start();
		}

		/**
		 * Recording time in nanoseconds without the paused time, or -1 while paused. Both threads
		 * read the clock inside the lock, so each sees growing times.
		 */
		synchronized long recordTimeNanos() {
			// The first call fixes the start, so time 0 is the first frame or chunk, not the
			// startRecord call.
			long now = System.nanoTime();
			if (nStartNanos < 0)
				nStartNanos = now;
			if (bPauseRecord) {
				if (nPauseBeginNanos < 0)
					nPauseBeginNanos = now;
				return -1;
			}
			// E.g. paused from 5 s to 8 s: a frame at 10 s after start gets 7 s.
			if (nPauseBeginNanos >= 0) {
				nPausedNanos += now - nPauseBeginNanos;
				nPauseBeginNanos = -1;
			}
			return now - nStartNanos - nPausedNanos;
		}

		/**
		 * Render thread: encodes the current frame through onRenderDrawRecord.
		 */
		void frame() {
			// Takes output that is already ready, without waiting, before a new frame goes in.
			drain(mVideoCodec, false, false);
			long nTime = recordTimeNanos();
			if (nTime < 0)
				return;
			mInputSurface.makeCurrent();
			GLES20.glViewport(0, 0, nWidth, nHeight);
			onRenderDrawRecord(nWidth, nHeight);
			mInputSurface.setPresentationTime(nTime);
			mInputSurface.swapBuffers();

			// Whole seconds: 2.4e9 ns becomes 2, reported as 2000 ms.
			final long nSec = nTime / 1000000000L;
			if (nSec != nLastReportSec) {
				nLastReportSec = nSec;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						onRecordTimeChanged(nSec * 1000, 0);
					}
				});
			}
		}

		private void audioLoop() {
			ByteBuffer pcm = ByteBuffer.allocateDirect(AUDIO_CHUNK);
			try {
				while (bAudioRun) {
					pcm.clear();
					int nRead = mAudioRecord.read(pcm, AUDIO_CHUNK);
					long nTime = recordTimeNanos();
					// Chunks read during a pause are dropped.
					if (nRead > 0 && nTime >= 0) {
						// Waits up to 10 ms; without a free input buffer the chunk is dropped.
						int index = mAudioCodec.dequeueInputBuffer(10000);
						if (index >= 0) {
							ByteBuffer in = mAudioCodec.getInputBuffer(index);
							in.clear();
							// A chunk larger than the input buffer is cut to fit.
							pcm.limit(Math.min(nRead, in.remaining()));
							in.put(pcm);
							// MediaCodec takes presentation times in microseconds.
							mAudioCodec.queueInputBuffer(index, 0, pcm.limit(), nTime / 1000, 0);
						}
					}
					drain(mAudioCodec, true, false);
				}
				// End of stream waits up to 100 ms for an input buffer; without one, audio ends
				// without the flag.
				int index = mAudioCodec.dequeueInputBuffer(100000);
				if (index >= 0) {
					// recordTimeNanos gives -1 while paused, and a stamp must not be negative.
					long nTime = Math.max(0, recordTimeNanos());
					mAudioCodec.queueInputBuffer(index, 0, 0, nTime / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					drain(mAudioCodec, true, true);
				}
			} catch (RuntimeException e) {
				Log.e(TAG, "audio encoding stopped", e);
			}
		}

		/**
		 * Moves the encoded output of one codec into the muxer. With bEndOfStream it waits for the
		 * end of the stream. Output that comes before the muxer has all its tracks is dropped;
		 * the video then restarts at a key frame.
		 */
		private void drain(MediaCodec codec, boolean bAudio, boolean bEndOfStream) {
			// Video input is a surface, so its end is signalled here; audio sends the flag in an
			// input buffer instead.
			if (bEndOfStream && !bAudio)
				codec.signalEndOfInputStream();
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			int nWaits = 0;
			while (true) {
				int index = codec.dequeueOutputBuffer(info, bEndOfStream ? 10000 : 0);
				if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
					// At end of stream, it gives up after 100 empty waits of 10 ms, about one
					// second.
					if (!bEndOfStream || ++nWaits > 100)
						break;
				} else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					// Both threads add tracks and write samples, so muxer access is locked on the
					// Encoder.
					synchronized (this) {
						int track = mMuxer.addTrack(codec.getOutputFormat());
						if (bAudio) nAudioTrack = track; else nVideoTrack = track;
						if (++nTracksAdded == nTracks) {
							mMuxer.start();
							bMuxerStarted = true;
							// Video output before the start was dropped, so a key frame is asked
							// for at once instead of waiting up to a second.
							if (nTracks > 1) {
								Bundle param = new Bundle();
								param.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
								mVideoCodec.setParameters(param);
							}
						}
					}
				} else if (index >= 0) {
					ByteBuffer data = codec.getOutputBuffer(index);
					// Codec config data is already in the format given to addTrack and is not
					// written as a sample.
					if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
						info.size = 0;
					if (info.size > 0) {
						synchronized (this) {
							// Video is written only from the first key frame after the muxer
							// started; audio as soon as it started.
							if (!bAudio && !bKeyFrameWritten && bMuxerStarted)
								bKeyFrameWritten = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
							if (bMuxerStarted && (bAudio || bKeyFrameWritten)) {
								// Only the valid bytes of the output buffer go to the muxer.
								data.position(info.offset);
								data.limit(info.offset + info.size);
								mMuxer.writeSampleData(bAudio ? nAudioTrack : nVideoTrack, data, info);
							}
						}
					}
					codec.releaseOutputBuffer(index, false);
					if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
						break;
				}
			}
		}

		/**
		 * Render thread: ends both streams and closes the file. Returns the file name, or null
		 * (and deletes the file) when nothing could be written.
		 */
		String finish() {
			// Audio is stopped first; the join waits up to 3 seconds for its end of stream.
			bAudioRun = false;
			if (mAudioThread != null) {
				try {
					mAudioThread.join(3000);
				} catch (InterruptedException e) {
					Log.w(TAG, "audio join interrupted", e);
				}
			}
			boolean bWritten = false;
			try {
				drain(mVideoCodec, false, true);
				synchronized (this) {
					// The file counts as written only if at least one video key frame reached the
					// muxer.
					bWritten = bMuxerStarted && bKeyFrameWritten;
				}
			} catch (RuntimeException e) {
				Log.e(TAG, "finishing the recording failed", e);
			}
			// From here, bWritten means the muxer also stopped without error.
			bWritten = release(bWritten);
			if (!bWritten) {
				// A file that cannot be used is removed.
				new File(strFilename).delete();
				return null;
			}
			return strFilename;
		}

		/**
		 * Releases everything; returns whether the muxer stopped with a complete file.
		 */
		boolean release(boolean bStopMuxer) {
			// The muxer is released last, after both codecs have stopped writing.
			releaseAudio();
			if (mVideoCodec != null) {
				try {
					mVideoCodec.stop();
				} catch (RuntimeException e) {
					Log.w(TAG, "video codec stop", e);
				}
				mVideoCodec.release();
				mVideoCodec = null;
			}
			if (mInputSurface != null) {
				mInputSurface.release();
				mInputSurface = null;
			}
			boolean bStopped = false;
			if (mMuxer != null) {
				try {
					// The muxer is stopped only when asked; otherwise it is just released.
					if (bStopMuxer) {
						mMuxer.stop();
						bStopped = true;
					}
				} catch (RuntimeException e) {
					Log.e(TAG, "muxer stop failed", e);
				}
				mMuxer.release();
				mMuxer = null;
			}
			return bStopped;
		}

		private void releaseAudio() {
			if (mAudioRecord != null) {
				try {
					mAudioRecord.stop();
				} catch (IllegalStateException e) {
					Log.w(TAG, "AudioRecord stop", e);
				}
				mAudioRecord.release();
				mAudioRecord = null;
			}
			if (mAudioCodec != null) {
				try {
					mAudioCodec.stop();
				} catch (RuntimeException e) {
					Log.w(TAG, "audio codec stop", e);
				}
				mAudioCodec.release();
				mAudioCodec = null;
			}
		}
	}
}
