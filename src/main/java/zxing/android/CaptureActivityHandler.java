package zxing.android;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;

import java.util.Collection;
import java.util.Map;

import android.widget.Toast;

import at.obvenor.LCustomClass.ToastUtil;
import zxing.camera.CameraManager;

/**
 * The scanner's main-thread handler. CaptureActivity's timer sends SCAN (1) every second; each
 * one hands the next preview frame to the decode thread unless a frame is still being decoded
 * or a code has already been read. SHOW_MESSAGE (2) shows the text in obj and goes back to
 * scanning. The decode thread answers with DECODE_SUCCEEDED or DECODE_FAILED.
 */
public final class CaptureActivityHandler extends Handler {

    static final int SCAN = 1;
    static final int SHOW_MESSAGE = 2;
    static final int DECODE_SUCCEEDED = 3;
    static final int DECODE_FAILED = 4;

    static final String BARCODE_BITMAP = "barcode_bitmap";

    private enum State {
        PREVIEW,
        DECODING,
        DONE
    }

    private final CaptureActivity activity;
    private final DecodeThread decodeThread;
    private final CameraManager cameraManager;
    private State state;

    CaptureActivityHandler(CaptureActivity activity, Collection<BarcodeFormat> decodeFormats,
                           Map<DecodeHintType, ?> baseHints, String characterSet, CameraManager cameraManager) {
        this.activity = activity;
        this.cameraManager = cameraManager;
        decodeThread = new DecodeThread(activity, decodeFormats, baseHints, characterSet);
        decodeThread.start();
        state = State.PREVIEW;
        activity.clearViewfinder();
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case SCAN:
                if (state == State.PREVIEW) {
                    state = State.DECODING;
                    cameraManager.requestPreviewFrame(decodeThread.getHandler(), DecodeHandler.DECODE);
                }
                break;
            case SHOW_MESSAGE:
                if (message.obj != null) {
                    ToastUtil.showToast(activity, (String) message.obj, Toast.LENGTH_SHORT);
                }
                state = State.PREVIEW;
                activity.clearViewfinder();
                break;
            case DECODE_SUCCEEDED:
                state = State.DONE;
                Bundle bundle = message.getData();
                Bitmap barcode = bundle == null ? null : (Bitmap) bundle.getParcelable(BARCODE_BITMAP);
                activity.onBarcodeDecoded((Result) message.obj, barcode);
                break;
            case DECODE_FAILED:
                if (state == State.DECODING) {
                    state = State.PREVIEW;
                }
                break;
            default:
                break;
        }
    }

    /** Stops the decode thread and drops pending results; the activity closes the camera after. */
    public void quit() {
        state = State.DONE;
        Message quit = Message.obtain(decodeThread.getHandler(), DecodeHandler.QUIT);
        quit.sendToTarget();
        try {
            // Waits at most half a second for the decode thread to finish its frame.
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }
        removeMessages(SCAN);
        removeMessages(SHOW_MESSAGE);
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }
}
