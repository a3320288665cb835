package at.obvenor.Limagegroup.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import at.obvenor.Lvideo.OverlayRenderer2;

/**
 * Draws the photo of LMapLocationActivity as a card standing over the map (GLES 2, on the
 * GLSurfaceView's thread). The card is turned the way the phone was held when the photo was taken
 * (heading Z, tilts X and Y, in degrees; the activity has already brought iOS values into the
 * Android frame), and the view follows the map's heading (rotate) and tilt (overlook), so the
 * card keeps its place as the map turns. For Android photos the "orientation" value is the
 * screen rotation in degrees (0, 90, 180, 270) and turns the picture within the card.
 */
class GlRenderer {

    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;" +
            "attribute vec4 vPosition;" +
            "attribute vec2 vCoordinate;" +
            "varying vec2 aCoordinate;" +
            "void main() {" +
            "  gl_Position = uMVPMatrix * vPosition;" +
            "  aCoordinate = vCoordinate;" +
            "}";

    private static final String FRAGMENT_SHADER =
            "precision mediump float;" +
            "uniform sampler2D vTexture;" +
            "varying vec2 aCoordinate;" +
            "void main() {" +
            "  gl_FragColor = texture2D(vTexture, aCoordinate);" +
            "}";

    private final String corType;
    private final String orientation;

    private final float[] modelMatrix = new float[16];
    private final float[] viewMatrix = new float[16];
    private final float[] projectionMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    private final float[] tempMatrix = new float[16];

    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private int program = 0;
    private int positionHandle;
    private int texCoordHandle;
    private int textureHandle;
    private int mvpMatrixHandle;
    private int textureId = 0;
    private Bitmap textureBitmap;
    private boolean verticalReverse = true;

    GlRenderer(Context context, String corType, String orientation) {
        this.corType = corType == null ? "android" : corType;
        this.orientation = orientation == null ? "" : orientation;
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.setIdentityM(projectionMatrix, 0);
    }

    /** Builds the shader program; the texture is uploaded again at the next frame. */
    void surfaceCreated() {
        int vertexShader = OverlayRenderer2.loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = OverlayRenderer2.loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program, "vCoordinate");
        textureHandle = GLES20.glGetUniformLocation(program, "vTexture");
        mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        textureId = 0;
        textureBitmap = null;
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * Sets the viewport and the perspective, and turns the card by the photo's rotations.
     * verticalReverse flips the texture rows: a bitmap is stored top row first, so true shows the
     * picture upright on the card.
     */
    void surfaceChanged(int width, int height, double rotationZ, double rotationX, double rotationY,
                        boolean verticalReverse) {
        GLES20.glViewport(0, 0, width, height);
        float aspect = height == 0 ? 1f : (float) width / height;
        Matrix.perspectiveM(projectionMatrix, 0, 45f, aspect, 1f, 20f);

        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.rotateM(modelMatrix, 0, (float) -rotationZ, 0f, 0f, 1f);
        Matrix.rotateM(modelMatrix, 0, (float) rotationX, 1f, 0f, 0f);
        Matrix.rotateM(modelMatrix, 0, (float) rotationY, 0f, 1f, 0f);
        if (corType.equals("android")) {
            try {
                Matrix.rotateM(modelMatrix, 0, -Integer.parseInt(orientation.trim()), 0f, 0f, 1f);
            } catch (NumberFormatException e) {
                // no orientation recorded: the picture stays upright on the card
            }
        }
        this.verticalReverse = verticalReverse;
        texCoordBuffer = null;
    }

    /**
     * Draws the card for the map's current heading and tilt (degrees). Nothing is drawn before a
     * photo is there.
     */
    void drawFrame(float mapRotate, float mapOverlook, Bitmap photo) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        if (program == 0 || photo == null || photo.isRecycled()) {
            return;
        }
        if (textureId == 0 || photo != textureBitmap) {
            uploadTexture(photo);
            vertexBuffer = null;
        }
        if (textureId == 0) {
            return;
        }
        if (vertexBuffer == null) {
            vertexBuffer = createFloatBuffer(quadFor(photo.getWidth(), photo.getHeight()));
        }
        if (texCoordBuffer == null) {
            texCoordBuffer = createFloatBuffer(verticalReverse
                    ? new float[]{0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f}
                    : new float[]{0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f});
        }

        Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, 4f, 0f, 0f, 0f, 0f, 1f, 0f);
        Matrix.rotateM(viewMatrix, 0, mapOverlook, 1f, 0f, 0f);
        Matrix.rotateM(viewMatrix, 0, mapRotate, 0f, 0f, 1f);
        Matrix.multiplyMM(tempMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, tempMatrix, 0);

        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(textureHandle, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /** After a pause the GL context may be new, so the texture is uploaded again. */
    void resume() {
        textureId = 0;
        textureBitmap = null;
    }

    private void uploadTexture(Bitmap photo) {
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        if (textures[0] == 0) {
            return;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, photo, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        textureId = textures[0];
        textureBitmap = photo;
    }

    /** A card one unit high (or wide, for a tall picture) in the picture's proportions. */
    private static float[] quadFor(int width, int height) {
        float w = 1f;
        float h = 1f;
        if (width > 0 && height > 0) {
            if (width >= height) {
                h = (float) height / width;
            } else {
                w = (float) width / height;
            }
        }
        return new float[]{
                -w, -h, 0f,
                w, -h, 0f,
                -w, h, 0f,
                w, h, 0f};
    }

    private static FloatBuffer createFloatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        buffer.position(0);
        return buffer;
    }
}
