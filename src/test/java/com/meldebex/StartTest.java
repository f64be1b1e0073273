/*
 * Checks the start screens. The launcher entry must resolve to Welcome, which after its delay
 * opens Guide on a first run and Home afterwards. Tapping the Welcome picture opens Home, and a
 * single back press only shows a toast. The tests also cover Guide's swipe paging and its dot row,
 * and the way a clicked push broadcast reaches Welcome as a dialog. The tests set Common.FIRSTRUN
 * directly to choose which path Welcome takes.
 */
package com.meldebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.meldebex.init.Common;
import com.meldebex.view.Guide;
import com.meldebex.view.Home;
import com.meldebex.view.Welcome;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Welcome, the guide and the push message. */
public class StartTest extends AppTest {

    @Test
    public void launcherOpensGuideFirstThenHome() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context().getPackageName());
        // The package manager is queried so that the manifest's launcher entry is tested rather
        // than assumed.
        ResolveInfo info = context().getPackageManager().queryIntentActivities(launch, 0).get(0);
        assertEquals(Welcome.class.getName(), info.activityInfo.name);
        launch.setClassName(context(), info.activityInfo.name);

        Welcome welcome = start(Welcome.class, launch);
        System.out.println("screen: " + welcome.getClass().getSimpleName());
        assertTrue(new File(com.meldebex.init.Config.DeviceFilePath).isDirectory());
        // The sleep of 3100 ms just passes the 3 s delay, and waitFor then covers the time until
        // the activity is started.
        Thread.sleep(3100);
        waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        System.out.println("screen: " + next(welcome, Guide.class).getClass().getSimpleName());

        com.meldebex.init.Common.FIRSTRUN = 0;     // a new process on the next start
        // After FIRSTRUN is reset, the second Welcome must go to Home, so the guide appears only
        // on the first launch.
        Welcome again = start(Welcome.class, launch);
        Thread.sleep(3100);
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        System.out.println("screen: " + next(again, Home.class).getClass().getSimpleName());
    }

    @Test
    public void pictureOpensHomeOnceReadyAndBackAsksAgain() throws Exception {
        Common.FIRSTRUN = 1;    // the 3 s have passed
        Welcome welcome = start(Welcome.class);
        // Because FIRSTRUN is 1, the tap opens Home at once. A back press afterwards only warns
        // and leaves Welcome running.
        welcome.findViewById(R.id.GotoMainPage).performClick();
        next(welcome, Home.class);
        welcome.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertTrue(!welcome.isFinishing());
    }

    private static void swipe(Guide guide, float from, float to) {
        // All three events share one down time and are 10 ms apart at y 300. Moving from 400 to
        // 100 is a leftward swipe to the next page; 100 to 400 goes back.
        long t = android.os.SystemClock.uptimeMillis();
        guide.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 300, 0));
        guide.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, 300, 0));
        guide.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to, 300, 0));
    }

    private static int currentDot(Guide guide) {
        LinearLayout dots = ReflectionHelpers.getField(guide, "mTipLinearLayout");
        Object selected = ReflectionHelpers.getField(guide, "mPointSelBitmap");
        int current = -1;
        for (int i = 0; i < dots.getChildCount(); i++) {
            // Dots are compared by bitmap identity with mPointSelBitmap. The assertion fails if
            // two are selected, and -1 is returned if none is.
            if (((android.graphics.drawable.BitmapDrawable) ((ImageView) dots.getChildAt(i)).getDrawable()).getBitmap() == selected) {
                assertEquals("one dot selected", -1, current);
                current = i;
            }
        }
        return current;
    }

    @Test
    public void guideFlipsFivePagesWithTheDotsAndClosesPastTheLast() throws Exception {
        Guide guide = start(Guide.class);
        assertEquals(0, currentDot(guide));
        swipe(guide, 100, 400);                 // nothing before the first page
        assertEquals(0, currentDot(guide));
        // Four leftward swipes reach pages 1 to 4, the fifth and last page.
        for (int page = 1; page < 5; page++) {
            swipe(guide, 400, 100);
            assertEquals(page, currentDot(guide));
        }
        // A swipe back goes to page 3, the next swipe returns to 4, and only a further swipe past
        // the last page finishes Guide.
        swipe(guide, 100, 400);
        assertEquals(3, currentDot(guide));
        swipe(guide, 400, 100);
        assertTrue(!guide.isFinishing());
        swipe(guide, 400, 100);
        assertTrue(guide.isFinishing());
    }

    private static void push(String title, String description) {
        // Limiting the broadcast to the app's package reaches its receiver, which the stub base
        // class hands the title and description.
        Intent click = new Intent(PushMessageReceiver.ACTION_NOTIFICATION_CLICKED).setPackage(context().getPackageName());
        context().sendBroadcast(click.putExtra("title", title).putExtra("description", description));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void clickedPushMessageShowsInWelcome() throws Exception {
        Common.FIRSTRUN = 1;
        push("停水通知", "明天上午停水");
        // The dialog shows the pushed title and text, and its positive button finishes Welcome.
        Welcome welcome = nextFromApp(Welcome.class);
        assertEquals("停水通知", shadowOf(dialog()).getTitle().toString());
        assertEquals("明天上午停水", shadowOf(dialog()).getMessage().toString());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(welcome.isFinishing());

        // A null title falls back to the default "消息推送".
        push(null, "活动提醒");
        nextFromApp(Welcome.class);
        assertEquals("消息推送", shadowOf(dialog()).getTitle().toString());
    }
}
