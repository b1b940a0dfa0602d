/*
 * Runs a back-camera scan whose detector feeds receiveDetections, which returns the first barcode
 * and finishes. Starting the camera needs two things that can arrive in either order. One is the
 * camera source, built once the camera permission is held, either at create or after the request.
 * The other is the preview surface. startCameraSource runs after each of them and starts only when
 * both exist. Losing the surface stops the camera. onDestroy releases the camera source or, if
 * none was built, the detector alone.
 */
package pelvara.com.adminapp_android;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

/**
 * Shows the camera and returns the first barcode detected as the extra "Barcode", with result code
 * CommonStatusCodes.SUCCESS. Extra AutoFocus turns on the camera's auto focus.
 */
public class BarcodeCaptureActivity extends PelvaRaActivity implements SurfaceHolder.Callback, Detector.Processor<Barcode> {

    private static String TAG = "BarcodeCaptureActivity";
    /**
     * Request code matched in onRequestPermissionsResult; any other code goes to the superclass.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    private SurfaceView mPreview;
    private BarcodeDetector mBarcodeDetector;
    private CameraSource mCameraSource;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; no start is tried while it is false.
     */
    private boolean mSurfaceAvailable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_capture);

        mPreview = findViewById(R.id.barcode_preview);
        mPreview.getHolder().addCallback(this);
        mBarcodeDetector = new BarcodeDetector.Builder(this).build();
        // The activity itself is the processor, so detections arrive in receiveDetections.
        mBarcodeDetector.setProcessor(this);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            createCameraSource();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, RC_HANDLE_CAMERA_PERM);
        }
    }

    private void createCameraSource() {
        // The AutoFocus extra defaults to false when the caller leaves it out.
        mCameraSource = new CameraSource.Builder(this, mBarcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setAutoFocusEnabled(getIntent().getBooleanExtra("AutoFocus", false))
                .build();
        startCameraSource();
    }

    /**
     * Starts the preview once both the camera source and the preview surface exist.
     */
    private void startCameraSource() {
        // Either prerequisite may come last. If permission is granted after the surface exists,
        // createCameraSource calls this with mSurfaceAvailable already true, and the start goes
        // ahead.
        if (mCameraSource != null && mSurfaceAvailable) {
            try {
                mCameraSource.start(mPreview.getHolder());
            } catch (IOException | SecurityException e) {
                Log.e(TAG, "Unable to start camera source", e);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            createCameraSource();
        } else {
            // No camera, nothing to scan.
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceAvailable = true;
        startCameraSource();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceAvailable = false;
        if (mCameraSource != null) mCameraSource.stop();
    }

    /**
     * Called by the detector with each frame's barcodes; the first one found ends the scan.
     */
    @Override
    public void receiveDetections(Detector.Detections<Barcode> detections) {
        SparseArray<Barcode> barcodes = detections.getDetectedItems();
        // isFinishing keeps frames that arrive after the first hit from setting the result and
        // finishing a second time.
        if (barcodes.size() > 0 && !isFinishing()) {
            Intent data = new Intent();
            // The whole Barcode object goes into the result as a parcelable extra, not only its
            // text.
            data.putExtra("Barcode", barcodes.valueAt(0));
            setResult(CommonStatusCodes.SUCCESS, data);
            finish();
        }
    }

    @Override
    public void release() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing the camera source releases its detector too.
        if (mCameraSource != null) {
            mCameraSource.release();
        } else {
            // With no camera source, because permission was refused, the detector was never handed
            // on and must be released directly.
            mBarcodeDetector.release();
        }
    }
}
