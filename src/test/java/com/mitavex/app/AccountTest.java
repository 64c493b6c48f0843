/*
 * Drives the account screens end to end under Robolectric. Each test starts MainActivity and taps
 * a server with no saved login to reach LoginActivity. It then moves between screens through their
 * buttons, building each next activity from the Intent the previous one started. submit checks the
 * local validation toasts, which appear during the click. Server answers are awaited with
 * Box.toast or Box.waitFor, because request replies from a worker thread. Success is judged from
 * the sharedata keys that saveLogin writes.
 */
package com.mitavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Login, create account and change password, reached from the box screen as a new player reaches them. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Before
    public void setUp() throws Exception {
        // MainActivity's static fields outlive a test, so they are set back before each one.
        Box.reset();
    }

    /** A server tapped before any login opens the login screen. */
    private static LoginActivity login() throws Exception {
        return login(Box.start());
    }

    private static LoginActivity login(MainActivity main) {
        // Row 0 is the search row, so position 1 is the first hall server. With nothing in
        // sharedata, the tap must finish the box and start LoginActivity.
        Box.clickRow(main, 1);
        assertTrue(main.isFinishing());
        return Robolectric.buildActivity(LoginActivity.class, next(main, LoginActivity.class)).setup().get();
    }

    private static Activity open(Activity from, int button, Class<? extends Activity> page) {
        from.findViewById(button).performClick();
        return Robolectric.buildActivity(page, next(from, page)).setup().get();
    }

    private static Intent next(Activity from, Class<?> page) {
        // getNextStartedActivity takes the oldest started intent not yet read, so each call
        // consumes one; a wrong page fails here.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(page.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Fills the fields in order, presses the button and returns the toast it shows at once. */
    private static String submit(Activity page, int button, int[] fields, String... values) {
        for (int i = 0; i < fields.length; i++)
            ((EditText) page.findViewById(fields[i])).setText(values[i]);
        // The returned toast is only meaningful for checks that show it during the click; server
        // replies arrive later and need Box.toast.
        page.findViewById(button).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /** The box server out of reach: the page says so. */
    private static void unreachable(Activity page, int button) throws Exception {
        // loginInited is true after Box.start, so request uses loginsite, and pointing it at
        // UNREACHABLE makes the call fail. LOGINSITE is put back afterwards so that later requests
        // reach the server.
        MainActivity.loginsite = Box.UNREACHABLE;
        page.findViewById(button).performClick();
        Box.toast("请求失败");
        MainActivity.loginsite = Box.LOGINSITE;
    }

    /** The server's yes: back to the box, with the account saved. */
    private static void answered(Activity page, String account, String password) throws Exception {
        // saveLogin ends in open, which finishes the page after starting MainActivity, so a
        // finishing page marks the reply as handled.
        Box.waitFor(() -> page.isFinishing());
        next(page, MainActivity.class);
        assertEquals(account, Box.shared("account"));
        assertEquals(password, Box.shared("password"));
        assertEquals(Box.LOGINSITE, Box.shared("loginsite"));
        assertEquals("1", Box.shared("logined"));
    }

    @Test
    public void homepageButtonOfEachScreenOpensTheWebsite() throws Exception {
        MainActivity main = Box.start();
        main.findViewById(R.id.btn_homepage).performClick();
        assertEquals("http://gamebox.example/", shadowOf(main).getNextStartedActivity().getDataString());
        Activity page = login(main);
        // Each pass checks the homepage button on the current page, then leaves through a button
        // to the next page: login to create, create to modify, and modify back to a fresh login.
        int[] buttons = {R.id.btn_create, R.id.btn_modify, R.id.btn_login};
        Class<?>[] pages = {CreateActivity.class, ModifyActivity.class, LoginActivity.class};
        for (int i = 0; i < pages.length; i++) {
            // a box site that gives no website
            MainActivity.website = "";
            // With website empty, homepage starts nothing, so no intent is queued.
            page.findViewById(R.id.btn_homepage).performClick();
            assertNull(shadowOf(page).getNextStartedActivity());
            MainActivity.website = "http://gamebox.example/";
            page.findViewById(R.id.btn_homepage).performClick();
            Intent intent = shadowOf(page).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("http://gamebox.example/", intent.getDataString());
            page = open(page, buttons[i], pages[i].asSubclass(Activity.class));
        }
    }

    @Test
    public void loginChecksTheFieldsAndSavesTheAccount() throws Exception {
        LoginActivity page = login();
        int[] fields = {R.id.input_account, R.id.input_password};
        assertEquals("账号不能为空", submit(page, R.id.btn_login, fields, "", ""));
        // 'p1' has 2 characters, below the minimum of 3.
        assertEquals("账号长度必须在3-11位之间", submit(page, R.id.btn_login, fields, "p1", ""));
        assertEquals("密码不能为空", submit(page, R.id.btn_login, fields, "player1", ""));
        assertEquals("密码长度必须在3-11位之间", submit(page, R.id.btn_login, fields, "player1", "p1"));
        // These values pass the local checks, so the server's refusal arrives later.
        submit(page, R.id.btn_login, fields, "player1", "wrong");
        Box.toast("账号或密码错误");
        unreachable(page, R.id.btn_login);
        submit(page, R.id.btn_login, fields, "player1", "pass111");
        answered(page, "player1", "pass111");
    }

    @Test
    public void createChecksTheFieldsAndSavesTheNewAccount() throws Exception {
        Activity page = open(login(), R.id.btn_create, CreateActivity.class);
        int[] fields = {R.id.input_account, R.id.input_mailbox, R.id.input_password, R.id.input_passwordfirm};
        assertEquals("账号不能为空", submit(page, R.id.btn_create, fields, "", "a@b.c", "pass444", "pass444"));
        assertEquals("账号长度必须在3-11位之间", submit(page, R.id.btn_create, fields, "nb", "a@b.c", "pass444", "pass444"));
        assertEquals("邮箱不能为空", submit(page, R.id.btn_create, fields, "newbie", "", "pass444", "pass444"));
        // Password and confirmation are both empty here, but the password check comes first.
        assertEquals("密码不能为空", submit(page, R.id.btn_create, fields, "newbie", "a@b.c", "", ""));
        assertEquals("密码长度必须在3-11位之间", submit(page, R.id.btn_create, fields, "newbie", "a@b.c", "p4", "p4"));
        assertEquals("密码确认不能为空", submit(page, R.id.btn_create, fields, "newbie", "a@b.c", "pass444", ""));
        assertEquals("密码确认不一致", submit(page, R.id.btn_create, fields, "newbie", "a@b.c", "pass444", "pass445"));
        // 'player1' passes every local check, and the server refuses it as already taken.
        submit(page, R.id.btn_create, fields, "player1", "a@b.c", "pass444", "pass444");
        Box.toast("账号已存在");
        submit(page, R.id.btn_create, fields, "newbie", "a@b.c", "pass444", "pass444");
        answered(page, "newbie", "pass444");
    }

    @Test
    public void modifyChecksThePasswordsAndSavesTheNewOne() throws Exception {
        Activity page = open(login(), R.id.btn_modify, ModifyActivity.class);
        int[] fields = {R.id.input_account, R.id.input_password, R.id.input_passwordnew, R.id.input_passwordfirm};
        // A mismatch toasts at once, before any request.
        assertEquals("密码确认不一致", submit(page, R.id.btn_modify, fields, "player3", "pass333", "new333", "new334"));
        submit(page, R.id.btn_modify, fields, "player3", "wrong", "new333", "new333");
        Box.toast("账号或密码错误");
        unreachable(page, R.id.btn_modify);
        submit(page, R.id.btn_modify, fields, "player3", "pass333", "new333", "new333");
        // The saved password is the new one, not 'pass333'.
        answered(page, "player3", "new333");
    }
}
