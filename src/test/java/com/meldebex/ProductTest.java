/*
 * Tests the points mall against the stub server: the list shows three products with saved
 * thumbnails, and a purchase needs a login, enough points, stock and a readable server reply. A
 * successful purchase is confirmed in a dialog and lowers both the stock shown in the row and, by
 * the next login, the member's points.
 */
package com.meldebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;

import com.meldebex.init.Common;
import com.meldebex.init.Config;
import com.meldebex.view.Login;
import com.meldebex.view.Product;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The points mall lists products with thumbnails and sells one for points. */
public class ProductTest extends AppTest {

    private static Product openLoaded() throws Exception {
        Product product = start(Product.class);
        waitFor(() -> thumbsLoaded(product));
        return product;
    }

    /**
     * Builds a fresh row view each call, so it reflects the adapter's current data.
     */
    private static View row(Product product, int position) {
        return list(product).getAdapter().getView(position, null, list(product));
    }

    private static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    @Test
    public void purchaseLowersShownStockAndMembersPoints() throws Exception {
        login(VOLUNTEER, "1234");
        Product product = openLoaded();
        assertTrue(new File(Config.DeviceFilePath + "p_bag.png").isFile());
        View bag = row(product, 0);
        bag.performClick();
        // Tapping asks for confirmation with the price, 100 points for the bag.
        assertEquals("是否立即使用100积分兑换环保袋？", message());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> message().startsWith("恭喜您，兑换成功"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The first product's stock drops from 5, as shown in recycledRowShowsStockAgain, to 4.
        assertEquals("4", ((android.widget.TextView) row(product, 0).findViewById(R.id.list_pcs)).getText().toString());

        login(VOLUNTEER, "1234");
        // Logging in again reads the points back from the server: 1000 - 100 = 900.
        assertEquals(900, Common.SCOREREMAIN);
    }

    @Test
    public void purchaseNeedsLoginPointsAndStock() throws Exception {
        Product product = openLoaded();
        row(product, 0).performClick();
        // Without a login, a tap sends the user to Login.
        next(product, Login.class);

        login(RESIDENT, "1234");
        row(product, 2).performClick();
        // The resident has 50 points, fewer than the third product's price, so only a toast
        // appears and no confirmation dialog.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("您的可用积分：50分"));
        assertNull(dialog());

        login(VOLUNTEER, "1234");
        row(product, 1).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The second product is out of stock on the server, which answers with the sold-out
        // message.
        waitFor(() -> message().equals("商品已兑完"));

        // A 200 reply whose body is not the expected data must end in the connection-failed
        // message.
        HttpServer broken = answering(200, "<html>");
        String buynowUrl = Config.BuynowURL;
        try {
            Config.BuynowURL = "http://127.0.0.1:" + broken.getAddress().getPort() + "/interface/buynow.ashx";
            row(product, 0).performClick();
            clickDialog(DialogInterface.BUTTON_POSITIVE);
            waitFor(() -> message().equals("连接失败"));
        } finally {
            // resetApp does not reset Config.BuynowURL, so it is restored here for the tests that
            // follow.
            Config.BuynowURL = buynowUrl;
            broken.stop(0);
        }
    }

    @Test
    public void recycledRowShowsStockAgain() throws Exception {
        Product product = openLoaded();
        View soap = row(product, 1);
        // The second product shows no stock count.
        assertEquals(View.GONE, soap.findViewById(R.id.list_pcs).getVisibility());
        // Reusing that hidden-count row for the first product must show the count again, so the
        // adapter has to set visibility on recycled rows too.
        View reused = list(product).getAdapter().getView(0, soap, list(product));
        assertEquals(View.VISIBLE, reused.findViewById(R.id.list_pcs).getVisibility());
        assertEquals("5", ((android.widget.TextView) reused.findViewById(R.id.list_pcs)).getText().toString());
    }
}
