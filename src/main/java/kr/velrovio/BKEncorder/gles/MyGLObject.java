package kr.velrovio.BKEncorder.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws one triangle spinning about the z axis with its own GLES 2.0 program. A GL context must be
 * current on the calling thread for setMatrix and draw.
 */
public class MyGLObject {

    private FloatBuffer triangleVB;
    private int muMVPMatrixHandle, maPositionHandle = -1;
    private final String vertexShaderCode, fragmentShaderCode;

    private int mProgram = -1;

    public MyGLObject() {
        vertexShaderCode =
                "uniform mat4 uMVPMatrix;   \n"
                        + "attribute vec4 vPosition;  \n"
                        + "void main(){               \n"
                        + " gl_Position = uMVPMatrix * vPosition; \n"
                        + "}  \n";

        fragmentShaderCode =
                "precision mediump float;  \n"
                        + "void main(){              \n"
                        + " gl_FragColor = vec4 (0.63671875, 0.76953125, 0.22265625, 1.0); \n"
                        + "}                         \n";

    }

    public void initShapes(){
        // Three vertices of three floats each (x, y, z), all at z = 0.
        float triangleCoords[] = {
                // In counterclockwise order:
                -0.5f, -0.25f, 0.0f,
                0.5f, -0.25f, 0.0f,
                0.0f, 0.559016994f, 0.0f
        };


        // initialize vertex byte buffer for shape coordinates
        ByteBuffer bb = ByteBuffer.allocateDirect(
                // (# of coordinate values * 4 bytes per float)
                triangleCoords.length * 4);
        // GL reads this direct buffer as raw memory, so it must use the platform's native byte
        // order.
        bb.order(ByteOrder.nativeOrder());

        triangleVB = bb.asFloatBuffer();
        triangleVB.put(triangleCoords);
        // Rewind after put so GL starts reading at the first vertex rather than past the last one.
        triangleVB.position(0);
    }

    private int loadShader(int type, String shaderCode){

        // create a vertex shader type (GLES20.GL_VERTEX_SHADER)
        // or a fragment shader type (GLES20.GL_FRAGMENT_SHADER)
        int shader = GLES20.glCreateShader(type);

        // add the source code to the shader and compile it
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);

        return shader;
    }

    /**
     * Must run before draw, because the projection and view arrays start as all zeros. Height must
     * be nonzero, since the ratio divides by it.
     */
    public void setMatrix(int width, int height){
        float ratio = 0;

        GLES20.glViewport(0, 0, width, height);
        ratio = (float) width / height;
        // The frustum is widened by the aspect ratio. For example, 1280x720 gives ratio 1.777…, so
        // x spans -1.78 to 1.78 at the near plane (3) and y spans -1 to 1.
        Matrix.frustumM(mProjMatrix, 0, -ratio, ratio, -1, 1, 3, 7);
        Matrix.setLookAtM(mVMatrix, 0, 0, 0, -3, 0f, 0f, 0f, 0f, 1.0f, 0.0f);
    }
    public float[] mMVPMatrix = new float[16];
    public float[] mMMatrix = new float[16];
    public float[] mVMatrix = new float[16];
    public float[] mProjMatrix = new float[16];
    private float[] mVMMatrix = new float[16];

    /**
     * Requires initShapes to have filled triangleVB. The program is built once, on the first call,
     * inside whichever context is current then. A negative texName skips texture binding.
     */
    public void draw(int texName) {
        // Add program to OpenGL environment

        if(mProgram == -1) {
            int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
            int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);

            mProgram = GLES20.glCreateProgram();
            GLES20.glAttachShader(mProgram, vertexShader);
            GLES20.glAttachShader(mProgram, fragmentShader);

            GLES20.glLinkProgram(mProgram);
        }
        GLES20.glUseProgram(mProgram);
        if(texName >= 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texName);
        }

        muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");

        Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mVMatrix, 0);

        // 0.09 degrees per ms over a 4000 ms cycle gives 0 to 359.91 degrees, one turn every 4 s.
        // For example, 1000 ms gives 90 degrees.
        long time = SystemClock.uptimeMillis() % 4000L;
        float angle = 0.090f * ((int) time);
        Matrix.setRotateM(mMMatrix, 0, angle, 0f, 0f, 1.0f);

        // Combined as Proj * View * Model, so the rotation is applied to vertices first. Swapping
        // the factors changes the result. View * Model goes to its own array, since multiplyMM's
        // result must not overlap its inputs.
        Matrix.multiplyMM(mVMMatrix, 0, mVMatrix, 0, mMMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mVMMatrix, 0);
        GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, mMVPMatrix, 0);

        // get handle to vertex shader's vPosition member
        maPositionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition");

        // Prepare the triangle coordinate data
        GLES20.glVertexAttribPointer(maPositionHandle, 3, GLES20.GL_FLOAT, false, 12, triangleVB);
        GLES20.glEnableVertexAttribArray(maPositionHandle);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 3);

        // Unbinds only what was bound above.
        if(texName >= 0)
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

}
