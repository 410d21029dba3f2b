package com.belsarel.crewbob;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;

import java.io.IOException;

/**
 * The Class TorchController.
 */
public class TorchController {

    /** The App context. */
    Context context;

    /** The torch on. */
    boolean torchOn = false;

    /** The camera manager */
    CameraManager cameraManager;
    /**
     * Id of the first camera listed; stays null if the list cannot be read.
     */
    String cameraId = null;

    /** The preview texture */
    SurfaceTexture previewTexture;

    /** The Handler. */
    Handler handler;

    /* Only one shared Camera Object possible at a time */
    static Camera sharedCamera = null;

    /**
     * Instantiates a new torch controller.
     *
     * @param context the app context.
     */
    public TorchController(Context context) {
        this.context = context;

        cameraManager = (CameraManager) this.context.getSystemService(Context.CAMERA_SERVICE);

        // Instead of checking for availability we just try to use the first accessible camera
        try {
            cameraId = cameraManager.getCameraIdList()[0];
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        // Bound to the constructing thread's looper, so the blink runnable runs on that thread.
        handler = new Handler();
    }

    /**
     * Turn the torch on.
     */
    public void turnOn(){
        /* prepare torch control for older devices */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Check if permissions are given
            boolean isCameraflashAvailable = context.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
            if (isCameraflashAvailable && android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                // Before API 23 the legacy camera is opened into the static sharedCamera, only
                // with a flash and camera permission. Without it the loop still runs but toggles
                // nothing.
                sharedCamera = Camera.open();
            }
        }

        // The first run switches the torch on, since torchOn starts false.
        handler.post(torchRunnable);
    }

    /**
     * Turn the torch off.
     */
    public void turnOff(){
        // The pending toggle is removed first, so the loop cannot switch the torch back on after
        // this.
        handler.removeCallbacks(torchRunnable);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                cameraManager.setTorchMode(cameraId, false);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        if(null != sharedCamera){
            sharedCamera.release();
        }
    }

    /**
     * The runnable to let the torch blink.
     * Needs different implementation for older API versions (< 23).
     * The torch is toggled every 500 ms.
     */
    private Runnable torchRunnable = new Runnable() {
        @Override
        public void run() {

            // Flipped before it is applied, so torchOn always holds the state just requested.
            torchOn = !torchOn;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    cameraManager.setTorchMode(cameraId, torchOn);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            } else if (sharedCamera != null) {

                // Real flash toggle
                Camera.Parameters params = sharedCamera.getParameters();

                if(torchOn){
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                } else {
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }

                sharedCamera.setParameters(params);

                /*
                 * The OS needs a preview texture before the torch is able to
                 * operate. So the preview texture is reinitialized on every
                 * toggle to make sure the torch will operate.
                 */
                previewTexture = new SurfaceTexture(0);
                try {
                    sharedCamera.setPreviewTexture(previewTexture);
                } catch (IOException e) { }
                //Start preview
                sharedCamera.startPreview();
            }

            // Reschedules itself, so one on/off cycle takes 1 s; only turnOff ends the loop.
            handler.postDelayed(torchRunnable, 500);
        }
    };
}
