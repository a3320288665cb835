/*
 * Maps touch points on the camera preview to metering rectangles in sensor active-array
 * coordinates. The constructor builds one matrix that mirrors horizontally for a front lens,
 * rotates by the negative sensor orientation, and then stretches the rotated preview bounds onto
 * the active array. computeMeteringRectangle cuts a square around the touch and keeps it inside
 * the preview. It then passes the square through that matrix, rounds it into the shared
 * meteringRect and returns it with maximum weight.
 */
package at.obvenor.camera2;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.MeteringRectangle;

public class MeteringRegionMapper {

    private RectF previewRectF;
    private Rect previewRect;
    private final Matrix transform;
    private RectF sensorRect;
    private Rect meteringRect;

    /**
     * @param characteristics 摄像头特性
     * @param previewRect     预览区域大小
     */
    public MeteringRegionMapper(CameraCharacteristics characteristics, Rect previewRect) {
        this.previewRect = previewRect;
        previewRectF = new RectF(previewRect);
        if (!isValidRect(previewRectF)) {
            throw new IllegalArgumentException("previewRect");
        }
        Rect sensorArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        Integer orientationInt = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        int sensorOrientation = orientationInt == null ? 90 : orientationInt;

        // Must be set before createTransform, which reads sensorRect as the target of the fill
        // mapping.
        sensorRect = new RectF(sensorArraySize);
        Integer lensFacingInt = characteristics.get(CameraCharacteristics.LENS_FACING);
        boolean isFrontFacing = lensFacingInt != null && lensFacingInt == CameraCharacteristics.LENS_FACING_FRONT;

        transform = createTransform(isFrontFacing, sensorOrientation, previewRectF);
        meteringRect = new Rect();
    }

    /**
     * @param rect        页面上相对于预览的
     * @return 相对于传感器的矩形区域的映射
     */
    public RectF mapRect(RectF rect) {
        RectF mRect = new RectF();
        transform.mapRect(mRect, rect);
        return mRect;
    }


    public MeteringRectangle computeMeteringRectangle(float x, float y,boolean small) {
        int rectWidth;
        if (small) {
            rectWidth = previewRect.width() / 5;
        } else {
            rectWidth = previewRect.width() / 4;
        }
        // Example: preview 0,0,1000,1500 with small true gives side 200. x 50 gives left
        // clamp(-50, 0, 800) = 0, and y 1450 gives top clamp(1350, 0, 1300) = 1300, so the square
        // rests on the preview edge instead of crossing it.
        int left = clamp((int) x - (rectWidth / 2), previewRect.left, previewRect.right - rectWidth);
        int top = clamp((int) y - (rectWidth / 2), previewRect.top, previewRect.bottom - rectWidth);
        RectF rect = mapRect(new RectF(left, top, left + rectWidth, top + rectWidth));
        setMeteringRect(rect);
        return new MeteringRectangle(meteringRect, MeteringRectangle.METERING_WEIGHT_MAX);
    }

    /**
     * Rewrites the single meteringRect instance on every call instead of allocating a new Rect.
     */
    private void setMeteringRect(RectF rect) {
        meteringRect.left = Math.round(rect.left);
        meteringRect.top = Math.round(rect.top);
        meteringRect.right = Math.round(rect.right);
        meteringRect.bottom = Math.round(rect.bottom);
    }

    /**
     * @param isFrontFacing   是否前置镜头
     * @param sensorOrientation 传感器方向
     * @param previewRect     预览区域大小
     * @return 预览坐标到传感器坐标的变换矩阵
     */
    private Matrix createTransform(boolean isFrontFacing, int sensorOrientation, RectF previewRect) {
        Matrix transform = new Matrix();
        // assumes device orientation and preview view orientation is the same
        float scaleX = isFrontFacing ? -1 : 1;
        transform.setScale(scaleX, 1);// 镜像
        transform.postRotate(-sensorOrientation);// 逆时针旋转sensorOrientation度
        // Maps previewRect in place to the bounding box of the rotated preview, which also changes
        // the previewRectF field. For a back lens, 0,0,1080,1920 at 90 degrees becomes x 0..1920,
        // y -1080..0, and the fill below maps that box onto the sensor array.
        transform.mapRect(previewRect);

        Matrix fill = new Matrix();
        fill.setRectToRect(previewRect, sensorRect, Matrix.ScaleToFit.FILL);
        // setConcat(fill, transform) sends a point through the mirror and rotation first and
        // through fill second.
        transform.setConcat(fill, transform);
        return transform;
    }

    private boolean isValidRect(RectF rect) {
        // Rejects a zero width or height, which would give setRectToRect nothing to scale from.
        return !(rect.width() == 0 || rect.height() == 0);
    }

    private int clamp(int x, int min, int max) {
        if (x > max) return max;
        if (x < min) return min;
        return x;
    }
}
