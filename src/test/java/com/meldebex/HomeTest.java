/*
 * Checks Home: its three buttons open login, the category list and the mall, a login stored by an
 * earlier session is read back at start, and the mall button offers the network settings when
 * offline.
 */
package com.meldebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.meldebex.init.Common;
import com.meldebex.view.GC;
import com.meldebex.view.Home;
import com.meldebex.view.Login;
import com.meldebex.view.Member;
import com.meldebex.view.Product;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Home's buttons, the stored login, and the network check. */
public class HomeTest extends AppTest {

    @Test
    public void homeOpensLoginGcAndProduct() throws Exception {
        Home home = start(Home.class);
        home.findViewById(R.id.btn_member).performClick();
        Intent login = shadowOf(home).peekNextStartedActivity();
        // Login is started with NO_HISTORY, so it leaves the back stack once the user moves on.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        next(home, Login.class);
        home.findViewById(R.id.btn_gc).performClick();
        next(home, GC.class);
        home.findViewById(R.id.btn_shop).performClick();
        next(home, Product.class);
    }

    @Test
    public void storedLoginIsReadBackAtStart() throws Exception {
        login(VOLUNTEER, "1234");
        // With these statics cleared, only the stored login remains, so reaching Member with the
        // right name shows Home restored it.
        Common.UID = null;
        Common.TRUENAME = null;
        Home home = start(Home.class);
        home.findViewById(R.id.btn_member).performClick();
        assertEquals("张志愿", text(next(home, Member.class), R.id.truename));
    }

    @Test
    public void offlineShopOffersTheNetworkSettings() throws Exception {
        offline();
        Home home = start(Home.class);
        // Offline, the mall button shows a toast and a dialog whose positive button opens the
        // system settings.
        home.findViewById(R.id.btn_shop).performClick();
        assertEquals("连接出错，请检查网络是否正常！", ShadowToast.getTextOfLatestToast());
        assertEquals("网络连接出错！", shadowOf(dialog()).getTitle().toString());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
    }
}
