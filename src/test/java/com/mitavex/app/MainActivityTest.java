/*
 * Checks the box screen through what MainActivity visibly does: list rows read back by Box.rows,
 * tab and button clicks, started Intents, sharedata contents, toasts and the url a WebView loaded.
 * Every test starts from reset statics, often seeds a login with Box.loggedIn, and waits for the
 * ini load before acting. Work that goes to the server is awaited with Box.toast or Box.waitFor,
 * while local checks are read straight after the click.
 */
package com.mitavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The box screen, each case run from MainActivity against the stand-in server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The play url expected for player1 on server 2 with agent 1001; it starts with the packsite
     * the ini gives.
     */
    private static final String PLAYURL = "http://gamebox.example/play/index.html?&account='player1'&password='pass111'"
            + "&server=2&agentid='1001'&key='KEY_PLACEHOLDER'";

    @Before
    public void setUp() throws Exception {
        Box.reset();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
    }

    private static boolean visible(MainActivity main, int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void startListsTheHallFromTheIni() throws Exception {
        MainActivity main = Box.start();
        // The title joins the ini's game name and version with ' - '.
        assertEquals("醉爱传奇 - 1.0.7", text(main, R.id.txt_title));
        // servers only from [androidlist]: the [pclist] row after it is not one
        assertEquals(Arrays.asList("<search>", "龙城一区 -3", "虎穴二区 -3", "已缓存: 0M -1"), Box.rows(main));
        assertEquals("游戏充值", text(main, R.id.txt_gamepay));
    }

    @Test
    public void iniKeysBeforeTheSectionsAreRead() throws Exception {
        Box.start();
        assertEquals("1001", MainActivity.agentid);
        assertEquals("http://gamebox.example/play/index.html", MainActivity.packsite);
        assertEquals("http://gamebox.example/", MainActivity.website);
        assertEquals(Box.LOGINSITE, MainActivity.loginsite);
        assertTrue(MainActivity.loginInited);
        assertEquals(1, MainActivity.showpay);
        assertEquals(1, MainActivity.showsearch);
    }

    @Test
    public void tabsSwitchBetweenTheHallAndThePlayedServers() throws Exception {
        Box.loggedIn("player1", "pass111", "醉爱传奇:2,星辰传说:1");
        MainActivity main = Box.start();
        // Logged in, the box opens on the played tab. Only the 醉爱传奇 entry belongs to this game,
        // and its server 2 is the second hall server, 虎穴二区, shown with -2.
        assertEquals(Arrays.asList("虎穴二区 -2", "已缓存: 0M -1"), Box.rows(main));
        click(main, R.id.d_gamehall);
        assertEquals(Arrays.asList("<search>", "龙城一区 -3", "虎穴二区 -3", "已缓存: 0M -1"), Box.rows(main));
        click(main, R.id.d_mygame);
        assertEquals(Arrays.asList("虎穴二区 -2", "已缓存: 0M -1"), Box.rows(main));
    }

    @Test
    public void enterServerPlaysItAndPutsItFirstInMygame() throws Exception {
        Box.loggedIn("player1", "pass111", "醉爱传奇:1");
        MainActivity main = Box.start();
        click(main, R.id.d_gamehall);
        // Row 2 in the hall is 虎穴二区, so the url carries server=2 and '醉爱传奇:2' goes in front of the
        // saved list.
        Box.clickRow(main, 2);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(PLAYURL, intent.getStringExtra("url"));
        assertEquals("醉爱传奇:2,醉爱传奇:1", Box.shared("mygame"));
        // play: the game's player shows the url
        AppActivity app = Robolectric.buildActivity(AppActivity.class, intent).setup().get();
        // AppActivity's WebView is the only child of the content view.
        WebView web = (WebView) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(PLAYURL, shadowOf(web).getLastLoadedUrl());
        // a password with the url's own marks
        Box.loggedIn("player4", "pa&ss#4", "");
        // The login is read at click time, so the new player4 login takes effect without a
        // restart. The & and # in the password arrive as %26 and %23.
        Box.clickRow(main, 1);
        assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("url").contains("&account='player4'&password='pa%26ss%234'&server=1&"));
    }

    @Test
    public void replayedServerMovesFirstInMygame() throws Exception {
        Box.loggedIn("player1", "pass111", "星辰传说:1,醉爱传奇:2,醉爱传奇:1");
        MainActivity main = Box.start();
        // The played tab keeps the saved order and leaves out the 星辰传说 entry, which belongs to
        // another game.
        assertEquals(Arrays.asList("虎穴二区 -2", "龙城一区 -2", "已缓存: 0M -1"), Box.rows(main));
        Box.clickRow(main, 1);
        // Row 1 is 龙城一区 (server 1). Its entry moves to the front without being repeated:
        // '星辰传说:1,醉爱传奇:2,醉爱传奇:1' becomes '醉爱传奇:1,星辰传说:1,醉爱传奇:2'.
        assertEquals("醉爱传奇:1,星辰传说:1,醉爱传奇:2", Box.shared("mygame"));
    }

    private static void search(MainActivity main, String name) {
        // Row 0 is the search row on the hall tab, which is where the box opens with no login
        // saved.
        View row = Box.row(main, 0);
        ((EditText) row.findViewById(R.id.input_name)).setText(name);
        row.findViewById(R.id.btn_enter).performClick();
    }

    @Test
    public void searchLoadsAListedGameAndRefusesOthers() throws Exception {
        MainActivity main = Box.start();
        search(main, "");
        // An empty or unlisted name is refused at once.
        assertEquals("找不到此游戏", ShadowToast.getTextOfLatestToast());
        search(main, "无此游戏");
        assertEquals("找不到此游戏", ShadowToast.getTextOfLatestToast());
        search(main, "星辰传说");
        Box.toast("刷新成功");
        // A listed name reloads the list with that game's own servers.
        assertEquals(Arrays.asList("<search>", "星辰一区 -3", "已缓存: 0M -1"), Box.rows(main));
    }

    @Test
    public void cacheRowDeleteEmptiesTheCacheAndReloads() throws Exception {
        MainActivity main = Box.start();
        // A file in the box's cache folder, which the cache row's delete button removes.
        File cached = new File(Environment.getExternalStorageDirectory(), "fly3dbox/game.dat");
        assertTrue(cached.createNewFile());
        View row = Box.row(main, 3);
        // Only the cache row shows the delete button; a server row does not.
        assertEquals(View.GONE, Box.row(main, 1).findViewById(R.id.more_delete).getVisibility());
        row.findViewById(R.id.more_delete).performClick();
        assertFalse(cached.exists());
        Box.toast("刷新成功");
    }

    @Test
    public void rechargePaysFromTheBalance() throws Exception {
        Box.loggedIn("player4", "pa&ss#4", "醉爱传奇:1");
        MainActivity main = Box.start();
        click(main, R.id.d_gamepay);
        // The balance comes from the server after the pay tab opens, so the test waits for it.
        Box.waitFor(() -> text(main, R.id.txt_zhanghuyue).equals("我的账户余额: 100.0 元"));
        assertEquals("我的账号: player4", text(main, R.id.txt_zhanghao));
        // The game to pay into defaults to the played server, 醉爱传奇:1 being 龙城一区, and the amount
        // defaults to 100.
        assertEquals("龙城一区", ((Spinner) main.findViewById(R.id.spinner_chongzhiyouxi)).getSelectedItem());
        assertEquals("100", text(main, R.id.input_chongzhijine));
        ((EditText) main.findViewById(R.id.input_chongzhijine)).setText("30");
        click(main, R.id.btn_quding);
        Box.toast("正在充值到游戏, 请等待...");
        Box.toast("充值成功");
        // Paying 30 out of 100.0 leaves 70.0.
        Box.waitFor(() -> text(main, R.id.txt_zhanghuyue).equals("我的账户余额: 70.0 元"));
    }

    @Test
    public void rechargeRefusesMistakes() throws Exception {
        Box.loggedIn("player2", "pass222", "醉爱传奇:2");
        MainActivity main = Box.start();
        click(main, R.id.d_gamepay);
        Box.waitFor(() -> text(main, R.id.txt_zhanghuyue).equals("我的账户余额: 50.0 元"));
        EditText amount = main.findViewById(R.id.input_chongzhijine);
        amount.setText("0");
        click(main, R.id.btn_quding);
        assertEquals("请输入充值金额", ShadowToast.getTextOfLatestToast());
        // Cleared so the next assertion sees the toast from the empty amount, not the one left
        // from 0.
        ShadowToast.reset();
        amount.setText("");
        click(main, R.id.btn_quding);
        assertEquals("请输入充值金额", ShadowToast.getTextOfLatestToast());
        amount.setText("60");
        click(main, R.id.btn_quding);
        // 60 is more than the 50.0 balance and is refused at once.
        assertEquals("余额不足, 请先充值", ShadowToast.getTextOfLatestToast());
        // the server's refusal: the clock stands still, so no balance poll answers in between
        Box.loggedIn("player2", "wrong", "醉爱传奇:2");
        amount.setText("20");
        click(main, R.id.btn_quding);
        Box.waitFor(Duration.ZERO, () -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // the server out of reach
        MainActivity.loginsite = Box.UNREACHABLE;
        click(main, R.id.btn_quding);
        Box.waitFor(Duration.ZERO, () -> "请求失败".equals(ShadowToast.getTextOfLatestToast()));
        MainActivity.loginsite = Box.LOGINSITE;
        // no game of this box played yet
        Box.loggedIn("player2", "pass222", "星辰传说:1");
        // The pay tab is left and reopened after the new login is saved. With no played entry for
        // this game, the payment stops at the empty game name.
        click(main, R.id.d_gamehall);
        click(main, R.id.d_gamepay);
        click(main, R.id.btn_quding);
        assertEquals("游戏名称不能为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payPagesOpenCopyTheAccountAndGoBack() throws Exception {
        MainActivity main = Box.start();
        click(main, R.id.d_gamepay);
        // The pay tab opens on its method list with the tip image shown. Tapping the image hides
        // both it and the tip text.
        assertTrue(visible(main, R.id.gamepay_list) && visible(main, R.id.imgmax_chongzhitishi));
        click(main, R.id.imgmax_chongzhitishi);
        assertFalse(visible(main, R.id.imgmax_chongzhitishi) || visible(main, R.id.txt_chongzhitishi1));
        int[][] pages = {{R.id.img_qqqianbao, R.id.gamepay_qqqianbao, R.id.input_qqzhanghao, R.id.imgmax_qqqianbao},
                {R.id.img_zhifubao, R.id.gamepay_zhifubao, R.id.input_zhifubaozhanghao, R.id.imgmax_zhifubao}};
        for (int[] page : pages) {
            click(main, page[0]);
            assertTrue(visible(main, page[1]) && !visible(main, R.id.gamepay_list));
            ((EditText) main.findViewById(page[2])).setText("pay" + page[2]);
            click(main, page[2]);
            assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());
            ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals("pay" + page[2], clip.getPrimaryClip().getItemAt(0).getText().toString());
            // The last image of each page returns to the method list.
            click(main, page[3]);
            assertTrue(visible(main, R.id.gamepay_list) && !visible(main, page[1]));
        }
    }

    @Test
    public void noticeTabShowsTheLogositeWhenThereIsNoPay() throws Exception {
        MainActivity main = Box.start();
        search(main, "星辰传说");
        Box.toast("刷新成功");
        // After this search the tab reads 游戏公告 instead of 游戏充值. Opening it shows the notice page
        // in the WebView in place of the server list.
        assertEquals("游戏公告", text(main, R.id.txt_gamepay));
        click(main, R.id.d_gamepay);
        assertTrue(visible(main, R.id.gamelogo_list) && !visible(main, R.id.additem_list));
        assertEquals("http://gamebox.example/notice.html", shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void logoReloadsTheIni() throws Exception {
        MainActivity main = Box.start();
        // Tapping the logo reloads the ini, which ends in the same '刷新成功' toast as start.
        click(main, R.id.img_logo);
        Box.toast("刷新成功");
    }

    @Test
    public void backTwiceClosesTheBox() throws Exception {
        MainActivity main = Box.start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press is consumed and only warns; the second finishes the activity.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次返回键退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }
}
