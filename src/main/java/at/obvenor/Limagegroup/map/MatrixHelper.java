/*
 * Holds shared OpenGL matrices in static arrays. setLookAt resets the view matrix, rotate composes
 * further rotations onto it, and setFrustum sets the projection. getMvpMatrix multiplies
 * projection by view into one shared array. So callers must set the view before rotating, and must
 * take the returned array as overwritten by the next call.
 */
package at.obvenor.Limagegroup.map;

import android.opengl.Matrix;

/**
 * 保存OpenGL使用的矩阵
 * projection  表示透视投影
 * view        表示相机视角
 * model       表示模型矩阵
 */
public class MatrixHelper {

    private static float[] projectionMatrix = new float[16];
    private static float[] viewMatrix = new float[16];
    private static float[] modelMatrix = new float[16];
    static float[] mvpMatrix = new float[16];

    public static void setLookAt(float eyeX, float eyeY, float eyeZ, float centerX, float centerY,
                                 float centerZ, float upX, float upY, float upZ) {
        //设置相机视角
        Matrix.setLookAtM(viewMatrix, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
    }

    /**
     * Multiplies the rotation into viewMatrix in place. Calls accumulate until setLookAt replaces
     * the matrix.
     */
    public static void rotate(int degree, float x, float y, float z) {
        //Rotate  旋转
        Matrix.rotateM(viewMatrix, 0, degree, x, y, z);
    }

    public static void setFrustum(float left, float right, float bottom, float top, float near,
                                  float far) {
        //设置透视投影
        Matrix.frustumM(projectionMatrix, 0, left, right, bottom, top, near, far);
    }

    /**
     * 将投影矩阵和观察矩阵相乘，结果存放在 mvpMatrix 中
     */
    public static float[] getMvpMatrix() {
        // The product is projection x view in column-major order, so the view transform is applied
        // to vertices first.
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
        return mvpMatrix;
    }
}
