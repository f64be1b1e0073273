/*
 * Checks the category list: thumbnails are saved as files, the saved list serves the screen
 * offline, and a tapped row opens scanning for its category unless the member's status blocks it.
 */
package com.meldebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.meldebex.init.Common;
import com.meldebex.init.Config;
import com.meldebex.view.GC;
import com.meldebex.view.ScanCode2d;

import java.io.File;
import java.util.Map;

import org.junit.Test;

/** GC lists the categories with cached thumbnails, offline too, and opens ScanCode2d. */
public class GCTest extends AppTest {

    static GC openLoaded() throws Exception {
        GC gc = start(GC.class);
        waitFor(() -> thumbsLoaded(gc));
        return gc;
    }

    @Test
    public void gcCachesThumbnailsAndVolunteerOpensScan() throws Exception {
        login(VOLUNTEER, "1234");
        GC gc = openLoaded();
        // Downloaded thumbnails are kept as files in the data folder.
        assertTrue(new File(Config.DeviceFilePath + "cat_paper.png").isFile());
        assertEquals(View.GONE, gc.findViewById(R.id.loading).getVisibility());
        list(gc).getAdapter().getView(0, null, list(gc)).performClick();
        ScanCode2d scan = next(gc, ScanCode2d.class);
        assertEquals("纸类", text(scan, R.id.pagename));
        // The tapped row sets the current category, here id 1 with kilograms as the unit hint.
        assertEquals(1, Common.CATID);
        assertEquals("公斤", ((android.widget.EditText) scan.findViewById(R.id.scan_unit)).getHint().toString());

        // With status "1" a tapped row starts nothing.
        Common.STATUS = "1";
        list(gc).getAdapter().getView(1, null, list(gc)).performClick();
        assertNull(shadowOf(gc).getNextStartedActivity());
    }

    @Test
    public void offlineGcShowsTheCachedList() throws Exception {
        openLoaded();
        // The first open filled the cache; the second runs with no network.
        offline();
        GC gc = start(GC.class);
        assertTrue(thumbsLoaded(gc));
        assertEquals("塑料瓶", ((Map<?, ?>) list(gc).getAdapter().getItem(1)).get("title"));

        // Removing one saved file keeps the row but leaves its thumbnail null, so thumbsLoaded
        // would be false and the count is checked directly.
        assertTrue(new File(Config.DeviceFilePath + "cat_metal.png").delete());
        GC missing = start(GC.class);
        assertEquals(3, list(missing).getAdapter().getCount());
        assertNull(((Map<?, ?>) list(missing).getAdapter().getItem(2)).get("thumb"));
    }
}
