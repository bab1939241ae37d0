/*
 * Robolectric tests for the home screen and the screens reached from it, run against the
 * TestSupport server: the head picture, the map fix, tabs, exit, automatic login, nickname,
 * password change, an expired login token, the new-version check, working offline and teardown.
 * Most tests log a fresh user in, wait with ready until findnewmes has answered, then click and
 * follow each started intent with open. Helpers at the end fake input (key presses, a swipe, a
 * cropped picture), build PNG pictures, and read back the server's copy, shared preferences and
 * the update dialog. After each test the fix is cleared and the stored server version is reset to
 * "1.0".
 */
package cn.alrelio.hushenbao;

import static cn.alrelio.hushenbao.TestSupport.home;
import static cn.alrelio.hushenbao.TestSupport.login;
import static cn.alrelio.hushenbao.TestSupport.newUser;
import static cn.alrelio.hushenbao.TestSupport.nextStarted;
import static cn.alrelio.hushenbao.TestSupport.post;
import static cn.alrelio.hushenbao.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import palserver.PalServer;

/** The home screen, the Me page's settings, the head picture and sharing. */
@RunWith(RobolectricTestRunner.class)
public class HomeSettingsTest {

    @After
    public void clearPosition() {
        System.clearProperty("baidu.location");
        // updateVersions raises this to "1.1"; without the reset, later home screens would
        // announce a new version.
        PalData.SET_palversion("1.0");
    }

    @Test
    public void homeShowsPagesPictureMapMessagesAndExits() throws Exception {
        System.setProperty("baidu.location", "31.2304,121.4737,40,上海市黄浦区人民大道");
        String phone = newUser("pw1234");
        String other = newUser("pw1234");
        // A 7x5 red PNG is uploaded as the user's picture; the width 7 later shows it was the one
        // loaded.
        assertEquals("0", post("Receivepics.asmx/receivepics", "ImagefileName", phone, "image", Base64.encodeToString(png(7, 5, Color.RED), Base64.DEFAULT)));
        // One request from another user, so the badge must read "1".
        assertEquals("0", post("WriteMessage.asmx/writemessage", "userid_from", other, "userid_to", phone,
                "message", "请求监护", "messagetype", "wjk", "nicheng", "鹿"));
        PALMainActivity main = ready(home(phone, "pw1234"));

        // own picture from the server, the message badge and the state from findnewmes
        waitFor("the picture", () -> ((ImageView) main.findViewById(R.id.me_head)).getDrawable() instanceof BitmapDrawable
                && bitmap(main, R.id.me_head).getWidth() == 7);
        assertEquals(7, bitmap(main, R.id.iv_pic).getWidth());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fl_newmessage).getVisibility());
        assertEquals("1", text(main, R.id.tv_mestip_bottom));
        // The stored "1.0" equals THISVERSION, so no segment is newer and the start check stays
        // silent.
        assertNull("silent when up to date", updateDialog());

        // the device position on the map; 立即定位 locates again
        BaiduMap map = ((MapView) main.findViewById(R.id.mapView)).getMap();
        assertDrawn(map, 31.2304, 121.4737, 40);
        System.setProperty("baidu.location", "30.5,114.3,25");
        main.findViewById(R.id.ljdw).performClick();
        // The second overlay is the marker; the wait ends once it has moved to the new latitude.
        waitFor("the new position", () -> map.getOverlayOptions().size() == 2
                && ((MarkerOptions) map.getOverlayOptions().get(1)).getPosition().latitude == 30.5);
        assertDrawn(map, 30.5, 114.3, 25);

        // tab images switch pages; a swipe does not
        NoScrollViewPager pager = (NoScrollViewPager) main.findViewById(R.id.tabpager);
        // The pager starts on the middle page.
        assertEquals(1, pager.getCurrentItem());
        // NoScrollViewPager ignores the drag, so the page stays at 1.
        swipe(pager);
        assertEquals(1, pager.getCurrentItem());
        main.findViewById(R.id.img_friends).performClick();
        assertEquals(2, pager.getCurrentItem());
        main.findViewById(R.id.img_weixin).performClick();
        assertEquals(0, pager.getCurrentItem());

        // Back -> ExitActivity: cancel returns, confirm ends the home screen
        back(main);
        assertFalse(main.isFinishing());
        ExitActivity exit = open(main, ExitActivity.class);
        exit.findViewById(R.id.btn_exit_cancel).performClick();
        assertTrue(exit.isFinishing() && !main.isFinishing());
        back(main);
        exit = open(main, ExitActivity.class);
        exit.findViewById(R.id.btn_exit_ok).performClick();
        assertTrue(exit.isFinishing() && main.isFinishing());
    }

    @Test
    public void settingsScreens() {
        String phone = newUser("pw1234");
        // The controller is kept so the screen can be paused and resumed later.
        ActivityController<PALMainActivity> controller = Robolectric.buildActivity(PALMainActivity.class, login(phone, "pw1234")).setup();
        PALMainActivity main = ready(controller.get());

        // automatic login on and off
        main.findViewById(R.id.settings_autolog).performClick();
        SetAutoLogin auto = open(main, SetAutoLogin.class);
        // setoff turns automatic login on and stores "YES"; seton stores "NO".
        auto.findViewById(R.id.setoff).performClick();
        assertEquals("YES", prefs().getString("autologin", ""));
        auto.findViewById(R.id.seton).performClick();
        assertEquals("NO", prefs().getString("autologin", ""));

        // nickname
        main.findViewById(R.id.xiugai_nicheng).performClick();
        XiugaiNichengActivity nc = open(main, XiugaiNichengActivity.class);
        ((EditText) nc.findViewById(R.id.et_nicheng)).setText("小鹿");
        nc.findViewById(R.id.done).performClick();
        // The screen finishes only after the server has saved the nickname.
        waitFor("the nickname", nc::isFinishing);
        assertEquals("小鹿", post("pal_get_nicheng.asmx/get_nicheng", "suserid", phone));
        // Pausing and resuming makes the home screen read the new nickname.
        controller.pause().resume();
        assertEquals("小鹿", text(main, R.id.nicheng));

        // static screens
        main.findViewById(R.id.btn_aboutlufei).performClick();
        open(main, AboutLufei.class);
        main.findViewById(R.id.btn_usernote).performClick();
        // The non-null view shows the screen's layout was inflated.
        assertNotNull(open(main, AboutPALActivity.class).findViewById(R.id.tv_aboutpal));
        main.findViewById(R.id.btn_foruservice).performClick();
        assertNotNull(open(main, ForUService.class).findViewById(R.id.tv_foruservice));

        main.findViewById(R.id.exit_sys).performClick();
        assertEquals(ExitActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void headPictureFromAlbumAndCamera() throws Exception {
        String phone = newUser("pw1234");
        PALMainActivity main = ready(home(phone, "pw1234"));
        main.findViewById(R.id.xiugai_touxiang).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ModifyAvatarDialog);
        dialog.findViewById(R.id.btn_img).performClick();
        Intent album = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        // The fake crop writes a 9x6 blue picture where the request asked.
        crop(main, album, 9, 6, Color.BLUE);

        assertEquals(9, bitmap(main, R.id.me_head).getWidth());
        File saved = new File(Environment.getExternalStorageDirectory(), "myheadpic.jpg");
        // The cropped picture is also saved locally as myheadpic.jpg.
        assertEquals(9, BitmapFactory.decodeFile(saved.getPath()).getWidth());
        waitFor("the upload", () -> !ShadowDialog.getLatestDialog().isShowing());
        // (8,5) is the bottom-right pixel of the 9x6 picture, so the server has the whole upload.
        assertEquals(Color.BLUE, served(phone).getPixel(8, 5));

        // camera, then its picture is cropped
        main.findViewById(R.id.xiugai_touxiang).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_phone).performClick();
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result carries no data; the app then starts the cropper on its own.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        Intent cropper = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", cropper.getAction());
        crop(main, cropper, 4, 4, Color.GREEN);
        // Width 4 shows the second upload replaced the first on the server.
        waitFor("the second upload", () -> served(phone).getWidth() == 4);

        // the big picture
        main.findViewById(R.id.me_head).performClick();
        ShowBigHeadPic big = open(main, ShowBigHeadPic.class);
        assertEquals(4, bitmap(big, R.id.img_bighead).getWidth());
        big.findViewById(R.id.img_bighead).performClick();
        assertTrue(big.isFinishing());
    }

    @Test
    public void shareStoresReferralCodeAndOpensChooser() {
        String phone = newUser("pw1234");
        PALMainActivity main = ready(home(phone, "pw1234"));
        main.findViewById(R.id.btn_fenxiang).performClick();
        Intent chooser = nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text holds the phone number followed by four digits as the referral code.
        assertTrue(text, text.matches(".*注册输入推荐码" + phone + "\\d{4},一起赚鹿费吧！"));
        // The referral code is stored by a request behind a dialog; its closing marks the end.
        waitFor("the referral code stored", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void passwordChangeFromForgotPassword() {
        String phone = newUser("pw1234");
        login(phone, "pw1234");
        PALLogin loginScreen = Robolectric.buildActivity(PALLogin.class).setup().get();
        loginScreen.findViewById(R.id.login_forgetpassword).performClick();
        WangJiMiMa mm = open(loginScreen, WangJiMiMa.class);
        // A wrong current password is rejected; then mismatched new passwords are rejected and the
        // screen stays open.
        fill(mm, "wrong", "new999", "new999");
        assertEquals("亲，当前的密码输入不正确", ShadowToast.getTextOfLatestToast());
        fill(mm, "pw1234", "new999", "new998");
        assertEquals("亲，两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        assertFalse(mm.isFinishing());
        fill(mm, "pw1234", "new999", "new999");
        waitFor("the new password", mm::isFinishing);
        assertEquals("亲，密码修改成功", ShadowToast.getTextOfLatestToast());
        // The new password also replaces the saved one in shared preferences.
        assertEquals("new999", prefs().getString("password", ""));
        // Logging in with the new password leads to the home screen.
        assertEquals(PALMainActivity.class.getName(), login(phone, "new999").getComponent().getClassName());
    }

    @Test
    public void tokenOfAnEarlierLoginOpensLoginYichang() {
        String phone = newUser("pw1234");
        ActivityController<PALMainActivity> controller = Robolectric.buildActivity(PALMainActivity.class, login(phone, "pw1234")).setup();
        PALMainActivity main = ready(controller.get());
        // A second login issues a new token, so on resume the home screen finds its own token
        // outdated.
        login(phone, "pw1234"); // elsewhere: a new token
        controller.pause().resume();
        LoginYichangActivity yichang = open(main, LoginYichangActivity.class);
        assertTrue(main.isFinishing());
        yichang.findViewById(R.id.btn_relogin).performClick();
        assertEquals(PALLogin.class.getName(), nextStarted(yichang).getComponent().getClassName());
    }

    @Test
    public void updateVersions() {
        String phone = newUser("pw1234"); // the start screen, once a run, reads the server's "1.0"
        // "1.1" against "1.0": 1=1, then 1>0, so it is newer.
        PalData.SET_palversion("1.1");
        PALMainActivity main = home(phone, "pw1234");
        AlertDialog start = updateDialog();
        assertNotNull("a newer version is announced on start", start);
        assertTrue(shadowOf(start).getMessage().toString().contains("1.1"));
        start.dismiss();
        main.findViewById(R.id.btn_update).performClick();
        AlertDialog manual = updateDialog();
        // The manual check shows a new dialog of its own.
        assertTrue(manual != start && manual.isShowing());
        manual.dismiss();

        PalData.SET_palversion("1.0");
        main.findViewById(R.id.btn_update).performClick();
        // With the version back at "1.0" only a toast appears, and the last update dialog is still
        // the manual one.
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
        assertEquals(manual, updateDialog());
    }

    @Test
    public void offlineHomeAndSettings() {
        System.setProperty("baidu.location", "31.2304,121.4737,40,上海市黄浦区人民大道");
        String phone = newUser("pw1234");
        Intent next = login(phone, "pw1234");
        // The network is cut after login, so only the home screen meets it.
        offline();
        PALMainActivity main = Robolectric.buildActivity(PALMainActivity.class, next).setup().get();
        assertEquals("亲，没联网哟.", ShadowToast.getTextOfLatestToast());
        // Offline, nothing is drawn and the state falls back to a text that differs from the one
        // ready waits for.
        assertTrue(((MapView) main.findViewById(R.id.mapView)).getMap().getOverlayOptions().isEmpty());
        assertEquals("我的鹿况:鹿费不足了", text(main, R.id.state));
        main.findViewById(R.id.settings_autolog).performClick();
        SetAutoLogin auto = open(main, SetAutoLogin.class);
        auto.findViewById(R.id.setoff).performClick();
        assertEquals("没有网络连接", ShadowToast.getTextOfLatestToast());
        // The setting is not saved while offline.
        assertEquals("", prefs().getString("autologin", ""));

        main.findViewById(R.id.xiugai_mima).performClick();
        WangJiMiMa mm = open(main, WangJiMiMa.class);
        fill(mm, "pw1234", "new999", "new999");
        assertEquals("亲，没有联网哟~", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineStartThenLocate() {
        System.setProperty("baidu.location", "31.2304,121.4737,40,上海市黄浦区人民大道");
        Intent next = login(newUser("pw1234"), "pw1234");
        offline();
        PALMainActivity main = Robolectric.buildActivity(PALMainActivity.class, next).setup().get();
        // Locating still works offline and draws the circle and marker.
        main.findViewById(R.id.ljdw).performClick();
        BaiduMap map = ((MapView) main.findViewById(R.id.mapView)).getMap();
        waitFor("the position", () -> map.getOverlayOptions().size() == 2);
        ready(main); // the picture's handler goes on to findnewmes
    }

    @Test
    public void failedMessageCountThenDestroyReleasesReceiversAndLocation() throws Exception {
        System.setProperty("baidu.location", "31.2304,121.4737,40,上海市黄浦区人民大道");
        String phone = newUser("pw1234");
        Intent next = login(phone, "pw1234");
        ActivityController<PALMainActivity> screen;
        // Removed in finally so the fault cannot outlast this test even if building the screen
        // throws.
        PalServer.failing.add("FindNewMes.asmx/findnewmes");
        try {
            screen = Robolectric.buildActivity(PALMainActivity.class, next).setup();
            // Real time for the background request to fail, then idling delivers its result on the
            // main thread.
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            PalServer.failing.remove("FindNewMes.asmx/findnewmes");
        }
        PALMainActivity main = screen.get();
        assertEquals("我的鹿况:鹿费不足了", text(main, R.id.state));
        // 立即定位 replaces the location client; the old one must have been stopped.
        LocationClient first = ReflectionHelpers.getField(main, "mLocationClient");
        main.findViewById(R.id.ljdw).performClick();
        LocationClient second = ReflectionHelpers.getField(main, "mLocationClient");
        assertFalse(first.isStarted());
        // Full teardown must stop the current client and unregister both receivers.
        screen.pause().stop().destroy();
        assertFalse(second.isStarted());
        for (String action : new String[] {"cn.alrelio.hushenbao.RECEIVER", "cn.alrelio.hushenbao.JianKongIntent"}) {
            assertTrue(action, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(action)).isEmpty());
        }
    }

    // ------------------------------------------------------------------ helpers

    private static void back(Activity a) {
        // A press and a release are both sent, as a real back key would.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** A finger dragged from right to left across the view. */
    private static void swipe(View v) {
        // Eleven events 10 ms apart, x falling from 0.9 of the width at i=0 to 0.1 at i=10, at mid
        // height.
        long t = SystemClock.uptimeMillis();
        int y = v.getHeight() / 2, w = v.getWidth();
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, w * (0.9f - 0.08f * i), y, 0));
        }
        // Idling runs anything the drag posted before the page is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The new-version dialog last shown, or null. */
    private static AlertDialog updateDialog() {
        AlertDialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Matched by title; the loop keeps the last match, so that is the one returned.
            if (d instanceof AlertDialog && "发现新版本".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                found = (AlertDialog) d;
            }
        }
        return found;
    }

    private static void fill(WangJiMiMa mm, String current, String new1, String new2) {
        ((EditText) mm.findViewById(R.id.et_dqmm)).setText(current);
        ((EditText) mm.findViewById(R.id.editText1)).setText(new1);
        ((EditText) mm.findViewById(R.id.editText2)).setText(new2);
        // button2 submits the three fields.
        mm.findViewById(R.id.button2).performClick();
    }

    /** The crop screen's answer: it writes the picture where the intent asks (return-data false). */
    private static void crop(PALMainActivity main, Intent request, int w, int h, int color) throws Exception {
        // The app asks for the picture at this Uri, and the file is written there.
        Uri out = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(Paths.get(out.getPath()), png(w, h, color));
        // An empty result intent, because the picture is read from the file, not from the result.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent());
    }

    private static byte[] png(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static Bitmap served(String phone) {
        // The server keeps the picture under the phone number; any failure to read it fails the
        // test.
        try (InputStream in = new URL("http://service.example/WebService/images/" + phone + ".jpg").openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The home screen once findnewmes has answered. */
    private static PALMainActivity ready(PALMainActivity main) {
        // This state text appears once findnewmes has answered for an unpaid user.
        waitFor("findnewmes", () -> "我的鹿况:鹿费不足".equals(text(main, R.id.state)));
        return main;
    }

    /** The screen the activity opened, checked to be of that class, built from its intent. */
    private static <T extends Activity> T open(Activity from, Class<T> expected) {
        Intent intent = nextStarted(from);
        // The next started intent must target the expected class.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Bitmap bitmap(Activity a, int id) {
        // The cast fails the test if the view holds no bitmap.
        return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
    }

    /** Exactly the accuracy circle and the marker at the position. */
    private static void assertDrawn(BaiduMap map, double lat, double lon, int radius) {
        List<OverlayOptions> drawn = map.getOverlayOptions();
        // The circle is drawn first and the marker second, both at the same point.
        assertEquals(2, drawn.size());
        assertEquals(new LatLng(lat, lon), ((CircleOptions) drawn.get(0)).getCenter());
        assertEquals(radius, ((CircleOptions) drawn.get(0)).getRadius());
        assertEquals(new LatLng(lat, lon), ((MarkerOptions) drawn.get(1)).getPosition());
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("saveUserNamePwd", Context.MODE_PRIVATE);
    }

    private static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the app see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
    }
}
