/*
 * Scans barcodes from the back camera's preview and returns the first decoded text to the caller.
 * The camera opens once the activity is resumed and the preview surface exists, from onResume or
 * surfaceCreated, and it closes in onPause together with the decode thread. Each preview frame
 * arrives in onPreviewFrame and, if no frame is in flight, is posted to the decode HandlerThread.
 * There it is decoded with the shared MultiFormatReader, and a hit goes back to the main thread
 * into handleDecode, which sets the result once and finishes. The decoding and finished flags
 * allow one preview frame in flight at a time and one returned result.
 */
package com.dalvetra.salesassistant.zxing;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.activity.BaseActivity;
import com.dalvetra.salesassistant.util.BaseTools;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

/**
 * 扫一扫：相机预览显示在 SurfaceView 上，预览帧在后台线程用 zxing 识别条码/二维码。
 * 识别出结果后以 RESULT_OK 返回，结果文字放在 "code" 中；调用方传入的 "index" 原样带回。
 * 相机权限由调用方在打开本页前申请。
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback,
        Camera.PreviewCallback, Camera.AutoFocusCallback {
    /**
     * 只支持单次对焦的相机每隔这么久重新对焦一次（毫秒）
     */
    private static final long AUTO_FOCUS_INTERVAL = 2000;

    private SurfaceView surfaceView;
    private Camera camera;
    /**
     * Tracks whether the preview surface exists right now, because onResume can run while the
     * surface is still alive from before the pause.
     */
    private boolean hasSurface;
    /**
     * The actual preview size, read after the parameters are applied, and used as the frame size
     * for every decode.
     */
    private int previewWidth;
    private int previewHeight;

    /**
     * One reader shared by the decode thread and decodeFrame; every use goes through the
     * synchronized decode(LuminanceSource).
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private HandlerThread decodeThread;
    /**
     * Handler on decodeThread's looper; it is null while paused, and onPreviewFrame checks for
     * that.
     */
    private Handler decodeHandler;
    /**
     * A frame is being decoded; frames arriving meanwhile are skipped.
     */
    private volatile boolean decoding;
    /**
     * The result was returned; later frames are ignored.
     */
    private boolean finished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);

        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        surfaceView = (SurfaceView) findViewById(R.id.capture_preview);

        tv_title.setText("扫一扫");
        ibtn_back.setOnClickListener(this);

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Makes the reader treat text in codes as UTF-8.
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        reader.setHints(hints);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new thread is started on every resume, because onPause quits the previous one.
        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());

        SurfaceHolder holder = surfaceView.getHolder();
        if (hasSurface) {
            // The surface survived the pause, so no surfaceCreated will come, and the camera is
            // opened here.
            openCamera(holder);
        } else {
            // 预览画面准备好后在 surfaceCreated 里打开相机
            holder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        closeCamera();
        // If the surface never came, the waiting callback is removed so it cannot open the camera
        // while paused.
        if (!hasSurface) {
            surfaceView.getHolder().removeCallback(this);
        }
        decodeThread.quit();
        decodeThread = null;
        decodeHandler = null;
        // Cleared so that the first frame after resume is accepted, even if a decode was running
        // when the thread quit.
        decoding = false;
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.common_ibtn_back) {
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag makes sure the camera is opened only once for each surface.
        if (!hasSurface) {
            hasSurface = true;
            openCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag changes here; the camera itself is closed in onPause.
        hasSurface = false;
    }

    /**
     * 打开后置相机并开始预览，预览帧交给 onPreviewFrame
     */
    private void openCamera(SurfaceHolder holder) {
        // If the camera is already open, a second call returns and leaves it as it is.
        if (camera != null) {
            return;
        }
        try {
            // Camera 0 is used if no back-facing camera is found.
            int cameraId = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = i;
                    break;
                }
            }
            camera = Camera.open(cameraId);
            if (camera == null) {
                throw new RuntimeException("no camera");
            }
            // The info is filled again for the chosen id, because the loop may have left it
            // describing a different camera, the last one checked.
            Camera.getCameraInfo(cameraId, info);
            camera.setDisplayOrientation(getDisplayOrientation(info));

            Camera.Parameters parameters = camera.getParameters();
            boolean autoFocus = false;
            if (parameters.getSupportedFocusModes() != null) {
                // Continuous-picture mode focuses on its own; auto mode focuses only when asked,
                // so autoFocus starts a refocus loop below.
                if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    autoFocus = true;
                }
            }
            camera.setParameters(parameters);
            // Read after setParameters, so this is the size the camera will actually deliver
            // frames in.
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;

            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
            if (autoFocus) {
                camera.autoFocus(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including Camera.open throwing when the camera is busy, releases
            // whatever was opened and shows a toast; the page then stays without a preview.
            closeCamera();
            BaseTools.showToast(getApplicationContext(), getString(R.string.open_camera_unsuccess), Toast.LENGTH_SHORT);
        }
    }

    private void closeCamera() {
        // Cancels a refocus that onAutoFocus has already scheduled, so it cannot run on a released
        // camera.
        surfaceView.removeCallbacks(autoFocusTask);
        if (camera != null) {
            // The frame callback is cleared before stopping, so no frame is delivered while the
            // camera is being released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * 预览画面要转的角度，使画面与屏幕方向一致
     */
    private int getDisplayOrientation(Camera.CameraInfo info) {
        int degrees = 0;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        // A sensor mounted at 90 degrees gives 90 with the screen upright, 0 at ROTATION_90 and
        // (90 - 270 + 360) % 360 = 180 at ROTATION_270.
        return (info.orientation - degrees + 360) % 360;
    }

    private final Runnable autoFocusTask = new Runnable() {
        @Override
        public void run() {
            if (camera != null) {
                try {
                    // autoFocus can throw a RuntimeException; it is only logged, and no new
                    // attempt is scheduled after it.
                    camera.autoFocus(CaptureActivity.this);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // Each finished focus attempt schedules another one 2 s later, so auto-mode cameras keep
        // refocusing until closeCamera removes the task.
        surfaceView.postDelayed(autoFocusTask, AUTO_FOCUS_INTERVAL);
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // A frame is skipped while another is decoding, once a result has been returned, or while
        // paused.
        if (decoding || finished || decodeHandler == null) {
            return;
        }
        decoding = true;
        // The size is copied now, so the decode thread works with the dimensions that belong to
        // this frame.
        final int width = previewWidth;
        final int height = previewHeight;
        decodeHandler.post(new Runnable() {
            @Override
            public void run() {
                final Result result = decode(data, width, height);
                if (result == null) {
                    // A miss clears the flag so the next preview frame is taken; a hit leaves it
                    // set, so no more frames are decoded.
                    decoding = false;
                    return;
                }
                // handleDecode sets the result and finishes the activity, so it runs on the main
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleDecode(result.getText());
                    }
                });
            }
        });
    }

    /**
     * 识别一帧预览数据（NV21 格式，宽 width、高 height），识别出结果时返回给调用方并关闭本页。
     * 在主线程调用。
     *
     * @return 识别出结果时为 true
     */
    public boolean decodeFrame(byte[] data, int width, int height) {
        // Decodes on the calling thread; it shares the reader through the synchronized decode and
        // the single-result guard in handleDecode.
        Result result = decode(data, width, height);
        if (result == null) {
            return false;
        }
        handleDecode(result.getText());
        return true;
    }

    /**
     * 识别一帧的亮度数据；竖屏拿手机时一维条码在相机画面中是竖的，识别不出时转 90 度再试。
     */
    private Result decode(byte[] data, int width, int height) {
        // Only the first width * height bytes, the luminance plane of the NV21 frame, are read.
        Result result = decode(new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false));
        if (result == null) {
            byte[] rotated = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Rotates the luminance plane 90 degrees clockwise: with width 4 and height 3,
                    // the pixel at x 0, y 0 moves to index 0 * 3 + 3 - 1 - 0 = 2, the top-right
                    // corner of the 3-wide result.
                    rotated[x * height + height - 1 - y] = data[y * width + x];
                }
            }
            // Width and height are swapped to describe the rotated buffer.
            result = decode(new PlanarYUVLuminanceSource(rotated, height, width, 0, 0, height, width, false));
        }
        return result;
    }

    private synchronized Result decode(LuminanceSource source) {
        try {
            // decodeWithState keeps the UTF-8 hint that was set once in onCreate.
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            // reset runs after every attempt, hit or miss, so the next frame starts from a fresh
            // reader state.
            reader.reset();
        }
    }

    /**
     * 返回扫描结果
     */
    private void handleDecode(String code) {
        // The guard stops a second hit, from a later frame or from decodeFrame, from setting the
        // result again.
        if (finished) {
            return;
        }
        finished = true;
        Intent data = new Intent();
        data.putExtra("code", code);
        // 调用方用 index 区分是哪一行发起的扫描
        if (getIntent().hasExtra("index")) {
            // The row index from the caller goes back unchanged, and only when the caller sent
            // one.
            data.putExtra("index", getIntent().getIntExtra("index", -1));
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
