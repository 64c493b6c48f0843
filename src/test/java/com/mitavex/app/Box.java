/*
 * Support for the tests. reset starts the test server once and clears MainActivity's static
 * fields. loggedIn and shared write and read the same 'sharedata' preferences the app uses.
 * waitFor pumps the main looper until a condition holds. start, rows, row and clickRow let tests
 * drive the box list without going through its layout.
 */
package com.mitavex.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Test helper: the stand-in box server, the app's static state, and waits for the app's threads. */
final class Box {
    static final String LOGINSITE = "http://gamebox.example:20000/apiwadmin.php";
    /**
     * Same path as LOGINSITE on another port; requests to it fail, which the tests expect as
     * '请求失败'.
     */
    static final String UNREACHABLE = "http://gamebox.example:20001/apiwadmin.php";
    private static boolean serverStarted;

    /** Starts the stand-in server once, and puts MainActivity's statics back to a fresh install's. */
    static void reset() throws Exception {
        if (!serverStarted) {
            stubs.BoxServer.start();
            serverStarted = true;
        }
        // Values left over from an earlier test would change which endpoint request uses and what
        // start lists. With loginInited false, requests go to the hostname default until the ini
        // loads again.
        MainActivity.gamename = "醉爱传奇";
        MainActivity.mygamename = "";
        MainActivity.hostname = "";
        MainActivity.agentid = "";
        MainActivity.packsite = "";
        MainActivity.website = "";
        MainActivity.logosite = "";
        MainActivity.loginsite = "";
        MainActivity.showpay = 0;
        MainActivity.showsearch = 0;
        MainActivity.loginInited = false;
        MainActivity.loginHosted = false;
    }

    /** What a login leaves in sharedata. */
    static void loggedIn(String account, String password, String mygame) {
        // Writes the same keys saveLogin writes, plus mygame, a comma list of game:server pairs
        // such as '醉爱传奇:2,星辰传说:1'.
        RuntimeEnvironment.getApplication().getSharedPreferences("sharedata", Context.MODE_PRIVATE).edit()
                .putString("account", account).putString("password", password)
                .putString("loginsite", LOGINSITE).putString("logined", "1").putString("mygame", mygame).commit();
    }

    static String shared(String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sharedata", Context.MODE_PRIVATE).getString(key, "");
    }

    /** Runs the main looper, its clock 100 ms a step, until done. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        waitFor(Duration.ofMillis(100), done);
    }

    static void waitFor(Duration step, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The real sleep lets the app's worker threads progress. idleFor then runs the
            // main-looper messages due within step, such as their posted replies; with
            // Duration.ZERO only messages already due run.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(step);
        }
    }

    /** Waits for the toast, then forgets the toasts shown so far. */
    static void toast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        // Clearing afterwards stops the next wait for the same text from passing on this old
        // toast.
        ShadowToast.reset();
    }

    /** MainActivity as its launcher starts it, once its ini has loaded. */
    static MainActivity start() throws InterruptedException {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The ini load toasts '刷新成功' when done, so tests then see the list it filled.
        toast("刷新成功");
        return main;
    }

    static List<String> rows(MainActivity main) {
        ListView list = main.findViewById(R.id.additem_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ContentItem item = (ContentItem) list.getAdapter().getItem(i);
            // e.g. '龙城一区 -3' for a hall server, and '<search>' for the search row.
            rows.add(item.isEnterGame() ? "<search>" : item.getFrom() + " " + item.getFrom_icon());
        }
        return rows;
    }

    static View row(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.additem_list);
        // Returns a fresh row from the adapter that is not attached to the list; its buttons still
        // call the activity.
        return list.getAdapter().getView(position, null, list);
    }

    static void clickRow(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.additem_list);
        list.performItemClick(null, position, position);
    }
}
