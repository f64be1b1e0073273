/*
 * Reads a 2D code from the live camera preview. onResume opens the camera, surfaceCreated attaches
 * it to the preview surface and registers this activity for frames, and onPreviewFrame tries to
 * decode each frame until one succeeds. The decoded text is stored as a new code2d row and in
 * Common, then the camera is released and the screen closes. The camera field is shared by these
 * methods and is null whenever no camera is held, which is checked before use.
 */
package com.meldebex.code2d;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.meldebex.R;
import com.meldebex.db.DbSql;
import com.meldebex.init.Common;
import com.meldebex.view.ScanCode2d;

//摄像头扫描二维码
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private Camera camera;
    private SurfaceHolder holder;
    /**
     * One reader serves every frame and is reset after each attempt, whether or not it succeeded.
     */
    private MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
        holder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        // Opening can fail by exception or by returning null on a device without a back camera;
        // both end with a message and finish.
        if (camera == null) {
            Toast.makeText(this, "无法打开摄像头！", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onPause() {
        ReleaseCamera();
        super.onPause();
    }

    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The surface can still be created after onResume failed and called finish, so a missing
        // camera is skipped here.
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Toast.makeText(this, "无法打开摄像头！", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

    //逐帧识别，直到读出二维码
    public void onPreviewFrame(byte[] data, Camera cam) {
        Camera.Size size = cam.getParameters().getPreviewSize();
        // The crop window is the whole frame, width by height from offset 0,0, with no horizontal
        // flip.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            SaveCode(reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText());
        } catch (ReaderException e) {
            // 未识别，等待下一帧
        } finally {
            reader.reset();
        }
    }

    //保存为待完善记录，并交回扫描页面
    private void SaveCode(String code) {
        // The new row starts with status 0 and type 1 and takes its category from Common.CATID.
        DbSql.GetDatabase(this).DB.execSQL("INSERT INTO `code2d`(title, catid, status, type) VALUES(?, ?, 0, 1)",
                new Object[]{code, Common.CATID});
        Common.CODE2D = code;
        // Unit and product id are emptied so values from an earlier scan do not carry over to the
        // new code.
        Common.UNIT = "";
        Common.SPID = "";
        ScanCode2d.SetCode2D();
        ReleaseCamera();
        finish();
    }

    private void ReleaseCamera() {
        if (camera != null) {
            // The callback is cleared before stopping so no frame reaches a released camera;
            // nulling the field makes a second call, such as onPause after SaveCode, do nothing.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
