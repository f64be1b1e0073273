/*
 * Exercises the scanning screen ScanCode2d under Robolectric. Each test logs in as a volunteer and
 * opens the screen from the first row of the loaded GC list. Codes are then fed in through a
 * scanner broadcast, by typing, or through the MipcaActivityCapture camera screen. The test checks
 * the list rows, the code2d table and the toasts. openScan sets Common.PIN before the activity is
 * built, and that value decides whether the upload is accepted or refused.
 */
package com.meldebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.meldebex.code2d.MipcaActivityCapture;
import com.meldebex.init.Config;
import com.meldebex.view.GC;
import com.meldebex.view.ScanCode2d;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** ScanCode2d's scanner broadcast, save, list, tap, delete and upload; the camera. */
public class ScanTest extends AppTest {

    /**
     * Returns the controller rather than the activity so that a test can drive the lifecycle, as
     * the camera test does. The PIN is set after login and before setup; "1234" matches the login
     * password and "0000" leads to the refused upload.
     */
    private ActivityController<ScanCode2d> openScan(String password) throws Exception {
        login(VOLUNTEER, "1234");
        GC gc = GCTest.openLoaded();
        // Clicking row 0 starts the next activity, and its intent is what ScanCode2d is built
        // from, carrying whatever GC put into it.
        list(gc).getAdapter().getView(0, null, list(gc)).performClick();
        Intent intent = shadowOf(gc).getNextStartedActivity();
        com.meldebex.init.Common.PIN = password;
        return Robolectric.buildActivity(ScanCode2d.class, intent).setup();
    }

    /** Each row of the list as "title|status". */
    private static List<String> rows(ScanCode2d scan) {
        // Each row is built through getView with no recycled view, so every position is read
        // whatever the list currently shows.
        ListAdapter adapter = list(scan).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            android.view.View row = adapter.getView(i, null, list(scan));
            rows.add(((TextView) row.findViewById(R.id.list_title)).getText() + "|" + ((TextView) row.findViewById(R.id.list_status)).getText());
        }
        return rows;
    }

    private static void scanner(String code) {
        // The main looper is idled so that the receiver has handled the ordered broadcast, with
        // the code in extra "value", before the caller checks anything.
        context().sendOrderedBroadcast(new Intent("android.intent.action.SCAN_RESULT").putExtra("value", code), null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void scannerSaveTapDeleteAndUpload() throws Exception {
        // Two scans and one typed entry give three rows, newest first: CHK01 with unit 2, then
        // BAG002 and BAG001 with the default unit 1.
        ScanCode2d scan = openScan("1234").get();
        scanner("BAG001");
        scanner("BAG002");
        assertEquals("识别成功!\nBAG002", ShadowToast.getTextOfLatestToast());
        type(scan, R.id.scan_spid, "CHK01");
        type(scan, R.id.scan_unit, "2");
        scan.findViewById(R.id.btn_save).performClick();
        assertEquals(List.of("S/N:CHK01 公斤2|就绪", "S/N:BAG002 公斤1|就绪", "S/N:BAG001 公斤1|就绪"), rows(scan));

        // Tapping the oldest row loads it into the edit fields, and saving changes that row in
        // place rather than adding a fourth, so index 2 now shows 5.
        list(scan).getAdapter().getView(2, null, list(scan)).performClick();
        assertEquals("BAG001", text(scan, R.id.scan_code));
        assertEquals("1", text(scan, R.id.scan_unit));
        type(scan, R.id.scan_unit, "5");
        scan.findViewById(R.id.btn_save).performClick();
        assertEquals("S/N:BAG001 公斤5|就绪", rows(scan).get(2));

        // A long click on BAG002 asks for confirmation, and the positive button removes it from
        // both the table and the list, leaving 2.
        list(scan).getAdapter().getView(1, null, list(scan)).performLongClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, count("SELECT id FROM `code2d` WHERE title='BAG002'"));
        assertEquals(2, list(scan).getAdapter().getCount());

        // The two remaining rows leave the list once the upload succeeds but stay in the table
        // with status 2, and the reply's count of 2 is the latest toast.
        scan.findViewById(R.id.btn_upload).performClick();
        waitFor(() -> list(scan).getAdapter().getCount() == 0);
        assertTrue(ShadowToast.showedToast("数据同步成功！"));
        assertEquals("已接收 2 条记录，积分待审核", ShadowToast.getTextOfLatestToast());
        assertEquals(2, count("SELECT id FROM `code2d` WHERE status=2"));
    }

    @Test
    public void refusedOrFailedUploadIsNotReportedSynced() throws Exception {
        // With PIN "0000" the upload comes back with the password error, and the success toast
        // must not appear.
        ScanCode2d scan = openScan("0000").get();
        scanner("BAG003");
        scan.findViewById(R.id.btn_upload).performClick();
        waitFor(() -> ShadowToast.showedToast("密码错误，请重新登录"));
        assertFalse(ShadowToast.showedToast("数据同步成功！"));

        // The second attempt goes to a local server that answers 500. PostURL is restored in
        // finally so that later tests use the usual address. The row stays ready after both
        // failures.
        HttpServer failing = answering(500, "");
        String postUrl = Config.PostURL;
        try {
            Config.PostURL = "http://127.0.0.1:" + failing.getAddress().getPort() + "/interface/post.ashx";
            scan.findViewById(R.id.btn_upload).performClick();
            waitFor(() -> scan.findViewById(R.id.loading).getVisibility() == android.view.View.GONE);
        } finally {
            Config.PostURL = postUrl;
            failing.stop(0);
        }
        assertFalse(ShadowToast.showedToast("数据同步成功！"));
        assertEquals(List.of("S/N:BAG003 公斤1|就绪"), rows(scan));
    }

    @Test
    public void cameraCaptureHandsTheCodeBackToScan() throws Exception {
        ActivityController<ScanCode2d> controller = openScan("1234");
        ScanCode2d scan = controller.get();
        scan.findViewById(R.id.btn_scan).performClick();
        MipcaActivityCapture capture = next(scan, MipcaActivityCapture.class);
        // The scan screen is paused and stopped while the capture screen is on top, and later
        // restarted, as a real hand-off would do.
        controller.pause().stop();

        SurfaceView preview = (SurfaceView) capture.findViewById(R.id.preview_view);
        // surfaceCreated is called by hand on every registered callback, and after that the
        // capture's camera field is read.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        // An NV21 frame of 640×480 takes 640*480*3/2 = 460800 bytes.
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);   // a dark frame reads nothing
        assertFalse(capture.isFinishing());
        // A readable frame finishes the capture, releases the camera and fills scan_code on the
        // stopped scan screen.
        shadowOf(camera).invokePreviewCallback(frame("QR-2024-0001", 640, 480));
        assertTrue(capture.isFinishing());
        assertTrue(shadowOf(camera).isReleased());
        assertEquals("QR-2024-0001", text(scan, R.id.scan_code));

        controller.restart().resume();
        // A code from the camera arrives without a unit and shows as needing completion until a
        // unit is typed and saved.
        assertEquals(List.of("S/N:QR-2024-0001|请完善"), rows(scan));
        type(scan, R.id.scan_unit, "4");
        scan.findViewById(R.id.btn_save).performClick();
        assertEquals(List.of("S/N:QR-2024-0001 公斤4|就绪"), rows(scan));
    }

    /** A camera preview frame (NV21: luminance first) showing the QR code of the text. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // The 300×300 code is centred in the 640×480 frame: (640-300)/2 = 170 across and
        // (480-300)/2 = 90 down. Only the luminance plane is painted, white with black modules,
        // and the chroma bytes stay 0.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, 0, width * height, (byte) 255);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                if (code.get(x, y)) frame[(y + 90) * width + x + 170] = 0;
            }
        }
        return frame;
    }
}
