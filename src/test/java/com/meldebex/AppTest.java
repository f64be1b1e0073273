/*
 * Base for the app's Robolectric tests. Before each test it starts the stub server, resets Common,
 * points Config at the data folder and drops DbSql's stored database, so no logged-in user or data
 * object carries over. The helpers start screens, follow the intents they send, log in through the
 * real Login screen, drive dialogs and lists, and poll for background work by idling the main
 * looper. Subclasses rely on resetApp running first and on waitFor for anything a worker thread
 * finishes.
 */
package com.meldebex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import appserver.AppServer;
import com.sun.net.httpserver.HttpServer;
import com.meldebex.db.DbSql;
import com.meldebex.init.Common;
import com.meldebex.init.Config;
import com.meldebex.view.Login;
import com.meldebex.view.Member;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Shared set-up: fresh statics, data folder and server state for each test, and small helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The two accounts the stub server knows, a volunteer and a resident; the tests log both in
     * with password 1234.
     */
    protected static final String VOLUNTEER = "13800000002", RESIDENT = "13800000001";

    @Before
    public void resetApp() throws Exception {
        // Starts the stub server from stubs/server before any screen makes a request.
        AppServer.start("stubs/server");
        // Every public field of Common is set as a static: int fields go back to 0 and all others
        // to null, so a login from one test is gone in the next.
        for (java.lang.reflect.Field f : Common.class.getFields()) {
            f.set(null, f.getType() == int.class ? (Object) 0 : null);
        }
        // Each test uses the same folder under the emulated external storage, with the database
        // file named after Config.VersionCode.
        Config.DeviceFilePath = Environment.getExternalStorageDirectory().getPath() + "/.fjgc/";
        Config.DeviceDatabase = Config.DeviceFilePath + Config.VersionCode + ".db";
        new File(Config.DeviceFilePath).mkdirs();
        // Clearing this private static field leaves DbSql holding no database object from the
        // previous test.
        ReflectionHelpers.setStaticField(DbSql.class, "CurrentDatabase", null);
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void offline() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, code that checks connectivity sees the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Background work gets 15 seconds; the main looper is idled before each check so results
        // posted back from worker threads are applied first.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // Fails the test once the deadline passes without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    protected static int count(String sql) {
        // Counts the rows of the query result and closes the cursor so repeated calls do not leave
        // cursors open.
        android.database.Cursor cursor = DbSql.GetDatabase(context()).QUERY(sql);
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    protected static <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(context(), cls));
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() runs create, start and resume, so the screen's views exist when it returns.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Starts the screen the given activity asked for, from the intent it sent. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
        // getNextStartedActivity removes the intent from the queue, so each started screen can be
        // taken only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no screen started", intent != null);
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(expected.getName()));
        // The sent intent itself is reused, so its extras and flags reach the new screen.
        return start(expected, intent);
    }

    protected static <T extends Activity> T nextFromApp(Class<T> expected) throws Exception {
        // For screens started from the application context rather than from an activity.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("no screen started", intent != null && intent.getComponent().getClassName().equals(expected.getName()));
        return start(expected, intent);
    }

    /** Logs in through the Login screen and opens the member centre it starts. */
    protected static Member login(String username, String password) throws Exception {
        Login login = start(Login.class);
        type(login, R.id.username, username);
        type(login, R.id.password, password);
        login.findViewById(R.id.btn_login).performClick();
        // Peek rather than get, so the intent stays queued for next to take.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return next(login, Member.class);
    }

    protected static AlertDialog dialog() {
        // Null when no dialog has been shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static void clickDialog(int which) {
        dialog().getButton(which).performClick();
        // Idles so work posted by the click handler runs before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static CharSequence error(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getError();
    }

    /** Whether the list shows its three rows, each with its thumbnail. */
    protected static boolean thumbsLoaded(Activity a) {
        android.widget.ListAdapter adapter = list(a).getAdapter();
        // Exactly three rows are expected; no adapter or any other count means loading is not
        // done.
        if (adapter == null || adapter.getCount() != 3) return false;
        for (int i = 0; i < 3; i++) {
            // Each item is a map, and a row counts as loaded only when its "thumb" entry is set.
            if (((java.util.Map<?, ?>) adapter.getItem(i)).get("thumb") == null) return false;
        }
        return true;
    }

    /** A server on a free port of this machine that answers every request with this status and body. */
    protected static HttpServer answering(int status, String body) throws IOException {
        // Port 0 lets the system pick a free port; callers read it back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] bytes = body.getBytes();
            // A length of -1 tells HttpServer there is no body; 0 would mean a chunked body of
            // unknown length.
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        return server;
    }

    protected static ListView list(Activity a) {
        ListView list = (ListView) a.findViewById(R.id.body);
        // A list in a headless test has no size, so it is measured and laid out at 480 by 4000
        // pixels before its adapter and rows are used.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list;
    }
}
