package com.meldebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.meldebex.view.Guide;
import com.meldebex.view.Home;
import com.meldebex.view.Welcome;

import java.io.File;

import org.junit.Test;

/** Job 1: the launcher starts Welcome, which opens Guide on the first install and Home later. */
public class StartTest extends AppTest {

    @Test
    public void launcherOpensGuideFirstThenHome() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context().getPackageName());
        ResolveInfo info = context().getPackageManager().queryIntentActivities(launch, 0).get(0);
        assertEquals(Welcome.class.getName(), info.activityInfo.name);
        launch.setClassName(context(), info.activityInfo.name);

        Welcome welcome = start(Welcome.class, launch);
        System.out.println("screen: " + welcome.getClass().getSimpleName());
        assertTrue(new File(com.meldebex.init.Config.DeviceFilePath).isDirectory());
        Thread.sleep(3100);
        waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        System.out.println("screen: " + next(welcome, Guide.class).getClass().getSimpleName());

        com.meldebex.init.Common.FIRSTRUN = 0;     // a new process on the next start
        Welcome again = start(Welcome.class, launch);
        Thread.sleep(3100);
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        System.out.println("screen: " + next(again, Home.class).getClass().getSimpleName());
    }
}
