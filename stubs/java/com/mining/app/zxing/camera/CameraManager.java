// Stand-in for the camera driver com.mining.app.zxing.camera.CameraManager that this project
// carried from a QR scanner demo: a small wrapper over android.hardware.Camera with the members
// that MainActivity, MultimediaActivity, ChkpLocateActivity and MipcaActivityCapture use.
package com.mining.app.zxing.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

public final class CameraManager {

    private static CameraManager cameraManager;
    // The torch state wanted; applied to the camera now if open, or when it is opened.
    private static boolean torchOn;

    private Camera camera;
    private boolean previewing;

    public static void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager();
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    public static void EnableFlashLight(boolean on) {
        torchOn = on;
        if (cameraManager != null && cameraManager.camera != null) {
            cameraManager.applyTorch();
        }
    }

    // A null holder (the torch alone) opens the camera with no preview display.
    public void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("no camera");
            }
            applyTorch();
        }
        if (holder != null) {
            camera.setPreviewDisplay(holder);
        }
    }

    public void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
            previewing = false;
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
            previewing = false;
        }
    }

    // The next preview frame (NV21 at the camera's preview size) goes to callback.
    public void requestPreviewFrame(Camera.PreviewCallback callback) {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(callback);
        }
    }

    public Camera getCamera() {
        return camera;
    }

    private void applyTorch() {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }
}
