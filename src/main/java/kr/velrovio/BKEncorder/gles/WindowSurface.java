package kr.velrovio.BKEncorder.gles;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * WindowSurface 클래스
 * <p>
 * Android OS에서 MediaCodec 컴포넌트는 EGLSurface를 인코딩 통로로 설정하는게 가능하기 때문에
 * 이 서비스에서는 디스플레이 EGLSurface 대신에 EGLSurface를 사용한다.
 * </p>
 */
public class WindowSurface extends EglSurfaceBase {
    /**
     * Set only by the Surface constructor. It stays null when built from a SurfaceTexture, which
     * is why recreate throws for that case.
     */
    private Surface mSurface;
    private boolean mReleaseSurface;

    /**
     * EGL 인코딩 서페이스를 위한 생성자
     * Android의 ind 미디어 코덱의 Surface 클래스를 기반 클래스에 엮은다(바인드).
     * @param eglCore 지속 컨텍스트
     * @param surface 인코딩 입력을 위한 서페이스
     * @param releaseSurface 참이면 Surface를 해제한다.
     */
    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        super(eglCore);

        createWindowSurface(surface);

        mSurface = surface;
        // When false, release leaves the Surface for its owner to release.
        mReleaseSurface = releaseSurface;
    }

    /**
     * EGL 디스플레이 서페이스를 위한 생성자
     * 기본 클래스에 SurfaceTexture를 엮는다. SurfaceTexture도 대기열(queue) 버퍼링을 사용한다.
     */
    public WindowSurface(EglCore eglCore, SurfaceTexture surfaceTexture) {
        super(eglCore);

        createWindowSurface(surfaceTexture);
    }

    /**
     * 현재 surface 와 해당 surface 를 가진 객체를 모두 릴리스 한다.
     */
    public void release() {
        // The EGL surface is released before the Surface it was created on.
        releaseEglSurface();

        if(mSurface != null) {
            if(mReleaseSurface)
                mSurface.release();
            mSurface = null;
        }
    }

    /**
     * surface가 재생성됨에 따라 호출한다.
     * 새로운 EglCore을 다른 컨텍스트에서 사용할 수 있다.
     */
    public void recreate(EglCore newEglCore) {
        if(mSurface == null)
            throw new RuntimeException("not yet implemented for SurfaceTexture");
        // Assigned before createWindowSurface so that the call runs against the new core.
        mEglCore = newEglCore; // refresh EglCore
        createWindowSurface(mSurface);
    }
}
