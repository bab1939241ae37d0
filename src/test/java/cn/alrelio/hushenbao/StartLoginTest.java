/*
 * Tests the public start screen, the registration chain (phone and SMS code, password, nickname,
 * picture, summary), login, password and nickname changes, automatic login and re-login, under
 * Robolectric against the server started in setUp. Tests type into fields, click, and then read
 * the intent an activity started, the latest toast or dialog, the "saveUserNamePwd" preferences
 * and answers fetched with TestSupport.post. Faults are put on one server path at a time with
 * TestSupport.withServerFault, with both the failing and the dropping set. The server, the
 * preferences, the PalData statics and ShadowToast hold state across steps, so several helpers
 * clear what came before.
 */
package cn.alrelio.hushenbao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.Timer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import palserver.PalServer;

/** Public home, registration, login (and LoginYichangActivity), against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartLoginTest {
    /**
     * The application is used for preferences, direct intents and the shadows that record started
     * activities and services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The server is started before each test, and starts queued earlier are cleared so the
        // assertions see only this test's.
        TestSupport.startServer();
        // the launcher run that loaded the config may have queued its next screen
        shadowOf(app).clearNextStartedActivities();
    }

    private SharedPreferences prefs() {
        // This is the file the login and registration screens write the saved user into.
        return app.getSharedPreferences("saveUserNamePwd", Context.MODE_PRIVATE);
    }

    private static void opens(Class<?> screen, Intent intent) {
        // Screens are compared by component class name because the intents carry explicit
        // components.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Clicks a view and returns the screen its activity opens right away. */
    private static Intent click(Activity a, int id) {
        // Only a start made during the click is returned; screens opened after a server reply need
        // TestSupport.nextStarted.
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    /** The toast that follows a click (earlier toasts are forgotten first). */
    private static String toastAfter(View clicked) {
        // Clearing the toasts first means the poll waits for a toast caused by this click, not an
        // earlier one.
        ShadowToast.reset();
        clicked.performClick();
        TestSupport.waitFor("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The 60 s countdown runs on a real Timer: stopped so that it does not tick into later tests. */
    private static void stopCountdown(ZhuceActivity zhuce) throws Exception {
        // The private "timer" field is read by reflection, and the test fails if the field is
        // renamed.
        Field f = ZhuceActivity.class.getDeclaredField("timer");
        f.setAccessible(true);
        ((Timer) f.get(zhuce)).cancel();
    }

    /** Asks for a code on the registration screen and returns the code the SMS brought. */
    private static String askCode(ZhuceActivity zhuce, String phone) {
        type(zhuce, R.id.editText1, phone);
        zhuce.findViewById(R.id.get_yzm_bt).performClick();
        TestSupport.waitFor("the SMS code", () -> PalServer.lastSmsTo(phone) != null);
        // The code is the SMS text with its fixed prefix removed.
        return PalServer.lastSmsTo(phone).replace("【平安鹿】您的验证码是", "");
    }

    @Test
    public void publicHomeOpensRegistrationAndLogin() {
        MyMainActivity home = Robolectric.buildActivity(MyMainActivity.class).setup().get();
        // The registration click leaves the home screen open, while the login click finishes it.
        Intent zhuce = click(home, R.id.btn_zhuce);
        opens(ZhuceActivity.class, zhuce);
        // Building each target screen from its intent checks that it can set up with what it was
        // given.
        Robolectric.buildActivity(ZhuceActivity.class, zhuce).setup();
        Intent login = click(home, R.id.btn_login);
        opens(PALLogin.class, login);
        assertTrue(home.isFinishing());
        Robolectric.buildActivity(PALLogin.class, login).setup();
    }

    @Test
    public void registrationWithSmsCodeAndAlbumPictureMakesTheUser() throws Exception {
        String phone = TestSupport.newPhone();
        ZhuceActivity zhuce = Robolectric.buildActivity(ZhuceActivity.class).setup().get();
        String code = askCode(zhuce, phone);
        Button getCode = zhuce.findViewById(R.id.get_yzm_bt);
        // While the countdown runs, the button's text holds the seconds left and the button is
        // disabled.
        TestSupport.waitFor("the countdown", () -> getCode.getText().toString().matches("\\d+秒后再次获取验证码"));
        assertFalse(getCode.isEnabled());
        stopCountdown(zhuce);
        type(zhuce, R.id.editText2, code);
        zhuce.findViewById(R.id.btn_next).performClick();
        // The code is checked on the server, so the next screen appears only after the reply.
        Intent next = TestSupport.nextStarted(zhuce);
        opens(ZhucePasswordActivity.class, next);

        Activity password = Robolectric.buildActivity(ZhucePasswordActivity.class, next).setup().get();
        type(password, R.id.et_password, "pw123");
        type(password, R.id.et_password2, "pw123");
        next = click(password, R.id.btn_next);

        Activity nicheng = Robolectric.buildActivity(ZhuceNichengActivity.class, next).setup().get();
        type(nicheng, R.id.et_nicheng, "小鹿");
        next = click(nicheng, R.id.btn_next);

        Activity headpic = Robolectric.buildActivity(ZhuceHeadpicActivity.class, next).setup().get();
        headpic.findViewById(R.id.btn_choose).performClick();
        // Choosing a picture starts ACTION_GET_CONTENT for a result, as an album picker would.
        ShadowActivity.IntentForResult album = shadowOf(headpic).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
        Uri uri = Uri.parse("content://media/external/images/media/7");
        byte[] jpg = Files.readAllBytes(Paths.get("stubs/server/images/1.jpg"));
        // The content URI is served from a local jpg file so the screen reads real image bytes.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpg));
        shadowOf(headpic).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(uri));
        next = click(headpic, R.id.btn_next);
        opens(ZhuceInfoShowActivity.class, next);
        // picfile holds the picture as Base64, and it is compared below with the image the server
        // stores.
        String picfile = next.getStringExtra("picfile");

        Activity show = Robolectric.buildActivity(ZhuceInfoShowActivity.class, next).setup().get();
        show.findViewById(R.id.tv_xieyi).performClick();
        // Tapping the agreement text shows a dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("注册信息提交成功.", toastAfter(show.findViewById(R.id.bt_next)));
        opens(PALLogin.class, TestSupport.nextStarted(show));
        // A successful submit leaves the phone, password and nickname saved for the login screen.
        assertArrayEquals(new String[] {phone, "pw123", "小鹿"}, new String[] {prefs().getString("username", null),
                prefs().getString("password", null), prefs().getString("nicheng", null)});
        // the server has the user (new: balance 0, state 2) and the picture
        String[] login = TestSupport.post("pal_login.asmx/login", "userid", phone, "password", "pw123", "version", "1.0").split(";");
        // Fields 1 to 4 of the login reply are the nickname, the balance, the sharing flag and the
        // state.
        assertArrayEquals(new String[] {"小鹿", "0", "CLOSE", "2"}, new String[] {login[1], login[2], login[3], login[4]});
        // The server stores the picture under images/<phone>.jpg.
        HttpURLConnection c = (HttpURLConnection) new URL("http://service.example/WebService/images/" + phone + ".jpg").openConnection();
        try (InputStream in = c.getInputStream()) {
            // The stored bytes must equal the decoded picfile, so the upload kept the picture
            // unchanged.
            assertArrayEquals(Base64.decode(picfile, Base64.DEFAULT), in.readAllBytes());
        }
    }

    @Test
    public void registrationRefusesRegisteredNumberWrongCodeAndDifferentPasswords() throws Exception {
        String known = TestSupport.newUser("pw");
        ZhuceActivity zhuce = Robolectric.buildActivity(ZhuceActivity.class).setup().get();
        type(zhuce, R.id.editText1, known);
        // A number the server already knows is refused before any SMS is sent.
        assertEquals("亲，此号码已经注册，请登录。", toastAfter(zhuce.findViewById(R.id.get_yzm_bt)));
        assertTrue(PalServer.smsTo(known).isEmpty());
        // The button stays enabled because no countdown was started.
        assertTrue(zhuce.findViewById(R.id.get_yzm_bt).isEnabled());

        String phone = TestSupport.newPhone();
        String code = askCode(zhuce, phone);
        stopCountdown(zhuce);
        // The wrong code is a six-digit string picked so that it always differs from the real one.
        type(zhuce, R.id.editText2, code.equals("000000") ? "111111" : "000000");
        assertEquals("亲，验证码不正确.", toastAfter(zhuce.findViewById(R.id.btn_next)));
        assertNull(shadowOf(zhuce).getNextStartedActivity());

        // The password screen is opened directly, with only the phone number it needs.
        Intent toPassword = new Intent(app, ZhucePasswordActivity.class).putExtra("phonenumber", phone);
        Activity password = Robolectric.buildActivity(ZhucePasswordActivity.class, toPassword).setup().get();
        type(password, R.id.et_password, "abc");
        type(password, R.id.et_password2, "abd");
        assertEquals("亲，两次输入的密码不一致.", toastAfter(password.findViewById(R.id.btn_next)));
        assertNull(shadowOf(password).getNextStartedActivity());

        // skipping the picture sends "no"; a number registered meanwhile is refused on submit
        Intent toHeadpic = new Intent(app, ZhuceHeadpicActivity.class)
                .putExtra("phonenumber", known).putExtra("password", "pw").putExtra("nicheng", "鹿");
        Activity headpic = Robolectric.buildActivity(ZhuceHeadpicActivity.class, toHeadpic).setup().get();
        // Skipping the picture goes straight to the summary with picfile set to "no".
        Intent toShow = click(headpic, R.id.btn_skip);
        assertEquals("no", toShow.getStringExtra("picfile"));
        Activity show = Robolectric.buildActivity(ZhuceInfoShowActivity.class, toShow).setup().get();
        // The number was registered by newUser, so the final submit is refused.
        assertEquals("注册信息提交失败.", toastAfter(show.findViewById(R.id.bt_next)));
        assertNull(shadowOf(show).getNextStartedActivity());
    }

    @Test
    public void registrationTakesA500OrLostReplyAsAFailure() {
        ZhuceActivity zhuce = Robolectric.buildActivity(ZhuceActivity.class).setup().get();
        type(zhuce, R.id.editText1, TestSupport.newPhone());
        // The typed code does not matter here, because every reply to the check is faulted.
        type(zhuce, R.id.editText2, "123456");
        Intent toShow = new Intent(app, ZhuceInfoShowActivity.class).putExtra("phonenumber", TestSupport.newPhone())
                .putExtra("password", "pw").putExtra("nicheng", "鹿").putExtra("picfile", "no");
        Activity show = Robolectric.buildActivity(ZhuceInfoShowActivity.class, toShow).setup().get();
        for (Set<String> how : List.of(PalServer.failing, PalServer.dropping)) {
            // A faulted code check reads as a wrong code.
            TestSupport.withServerFault(how, "YzmSubmit.asmx/YzmSubmit_f", () -> assertEquals("亲，验证码不正确.", toastAfter(zhuce.findViewById(R.id.btn_next))));
            // The progress dialog must close after a faulted call.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            TestSupport.withServerFault(how, "WriteUserinfo.asmx/writeuserinfo", () -> assertEquals("注册信息提交失败.", toastAfter(show.findViewById(R.id.bt_next))));
        }
        // Neither faulted step may move on to another screen.
        assertNull(shadowOf(zhuce).getNextStartedActivity());
        assertNull(shadowOf(show).getNextStartedActivity());
    }

    @Test
    public void loginSavesTheUserAndOpensHome() {
        String phone = TestSupport.newUser("pw");
        // TestSupport.login answers the intent that the login screen started.
        Intent next = TestSupport.login(phone, "pw");
        opens(PALMainActivity.class, next);
        SharedPreferences p = prefs();
        // newUser's default nickname is "鹿" followed by the phone's characters from index 7 on.
        String nick = "鹿" + phone.substring(7);
        assertArrayEquals(new String[] {phone, "pw", nick, "0", "2", nick}, new String[] {p.getString("username", null),
                p.getString("password", null), p.getString("nicheng", null), p.getString("yue", null), p.getString("state", null),
                PalData.GET_NICHENG()});
        // get_token answering "0" shows that the saved token is the one the server holds.
        assertEquals("0", TestSupport.post("pal_get_token.asmx/get_token", "userid", phone, "token", p.getString("token", "")));
        assertEquals("CLOSE", PalData.GET_Ask_loc());
        // With sharing closed, login starts no polling service; the running-trip test shows the
        // opposite case.
        assertNull(shadowOf(app).getNextStartedService());
        Robolectric.buildActivity(PALMainActivity.class, next).setup();
    }

    @Test
    public void loginRefusesEmptyFieldsUnknownNumberAndWrongPassword() {
        String phone = TestSupport.newUser("pw");
        PALLogin login = Robolectric.buildActivity(PALLogin.class).setup().get();
        View button = login.findViewById(R.id.login);
        type(login, R.id.login_user_edit, phone);
        // The password field is still empty here.
        assertEquals("亲，请输入用户名或密码.", toastAfter(button));
        type(login, R.id.login_user_edit, TestSupport.newPhone());
        type(login, R.id.login_passwd_edit, "pw");
        // Login tells an unknown number apart from a wrong password.
        assertEquals("亲，这个手机号码还不是平安鹿成员，请先注册.", toastAfter(button));
        type(login, R.id.login_user_edit, phone);
        type(login, R.id.login_passwd_edit, "wrong");
        assertEquals("亲，密码写错了.", toastAfter(button));
        assertNull(shadowOf(login).getNextStartedActivity());
        // A refused login saves no token.
        assertNull(prefs().getString("token", null));
    }

    @Test
    public void loginTellsA500OrLostReplyAndGoesOnWhenTheTripCheckIsLost() {
        String phone = TestSupport.newUser("pw");
        PALLogin login = Robolectric.buildActivity(PALLogin.class).setup().get();
        View button = login.findViewById(R.id.login);
        type(login, R.id.login_user_edit, phone);
        type(login, R.id.login_passwd_edit, "wrong"); // a reply first, that a failed login must not show again
        assertEquals("亲，密码写错了.", toastAfter(button));
        type(login, R.id.login_passwd_edit, "pw");
        for (Set<String> how : List.of(PalServer.failing, PalServer.dropping)) {
            // Both a failed and a dropped login reply give the same general toast.
            TestSupport.withServerFault(how, "pal_login.asmx/login", () -> assertEquals("亲，登录失败，请稍后再试.", toastAfter(button)));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        // When the running-trip check after a good login is dropped, login still opens a screen
        // and the dialog closes.
        TestSupport.withServerFault(PalServer.dropping, "Ifhasroutine.asmx/ifhasroutine", () -> {
            button.performClick();
            TestSupport.nextStarted(login);
        });
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void loginWithRunningTripAndSharingOpenStartsServiceAndShowsTrip() {
        String phone = TestSupport.newUser("pw");
        opens(PALMainActivity.class, TestSupport.login(phone, "pw"));
        String token = prefs().getString("token", "");
        // No UpdateStop follows, so this trip is still running when the user logs in again.
        assertEquals("0", TestSupport.post("Set_Routine.asmx/set_routine", "userid", phone, "tolocation", "西湖",
                "sroutineid", phone + "20240101120000", "sjiange", "60", "fromlocation", "家", "token", token));
        assertEquals("0", TestSupport.post("pal_update_askloc.asmx/update_askloc", "userid", phone, "sopenorclose", "OPEN"));
        // Services started by the first login are cleared so the one asserted next belongs to the
        // second login.
        shadowOf(app).clearStartedServices();

        Intent next = TestSupport.login(phone, "pw");
        // With a running trip, login opens IsHasRoutine instead of home.
        opens(IsHasRoutine.class, next);
        // Open sharing makes login start the polling service and store OPEN in PalData.
        opens(Askloc_lunxun_SERVICE.class, shadowOf(app).getNextStartedService());
        assertEquals("OPEN", PalData.GET_Ask_loc());
        IsHasRoutine trip = Robolectric.buildActivity(IsHasRoutine.class, next).setup().get();
        // Choosing to go on from the trip screen leads to home.
        opens(PALMainActivity.class, click(trip, R.id.btn_goon));
    }

    @Test
    public void failedPasswordOrLostNicknameChangeDismissesTheDialog() {
        String phone = TestSupport.newPhone(); // not known to the server: the change fails
        // The saved username and password are what the password screen works with.
        prefs().edit().putString("username", phone).putString("password", "pw").commit();
        WangJiMiMa mima = Robolectric.buildActivity(WangJiMiMa.class).setup().get();
        type(mima, R.id.et_dqmm, "pw");
        type(mima, R.id.editText1, "pw2");
        type(mima, R.id.editText2, "pw2");
        // The toast ends with the server's error code.
        assertEquals("亲，密码修改失败：1", toastAfter(mima.findViewById(R.id.button2)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Intent toNicheng = new Intent(app, XiugaiNichengActivity.class).putExtra("userid", TestSupport.newUser("pw"));
        XiugaiNichengActivity nicheng = Robolectric.buildActivity(XiugaiNichengActivity.class, toNicheng).setup().get();
        // The nickname change reply is dropped so the error path runs.
        TestSupport.withServerFault(PalServer.dropping, "pal_xiugai_nicheng.asmx/xiugai_nicheng",
                () -> assertTrue(toastAfter(nicheng.findViewById(R.id.done)).startsWith("亲，修改昵称error.")));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A failed change leaves the nickname screen open for another try.
        assertFalse(nicheng.isFinishing());
    }

    @Test
    public void autoLoginWhenSetAndReloginAfterYichang() {
        String phone = TestSupport.newUser("pw");
        // Auto login needs a saved username, a saved password and autologin set to "YES".
        prefs().edit().putString("username", phone).putString("password", "pw").putString("autologin", "YES").commit();
        PalData.SET_isrunning("SHENGJI"); // not started by the launcher: no automatic login
        PALLogin manual = Robolectric.buildActivity(PALLogin.class).setup().get();
        // The form in linearl stays visible, so the user must log in by hand.
        assertEquals(View.VISIBLE, manual.findViewById(R.id.linearl).getVisibility());

        PalData.SET_isrunning("RUNNING");
        PALLogin auto = Robolectric.buildActivity(PALLogin.class).setup().get();
        // In the RUNNING state the form is hidden and login goes ahead by itself.
        assertEquals(View.GONE, auto.findViewById(R.id.linearl).getVisibility());
        opens(PALMainActivity.class, TestSupport.nextStarted(auto));
        // The automatic login stored a token that the server accepts.
        assertEquals("0", TestSupport.post("pal_get_token.asmx/get_token", "userid", phone, "token", prefs().getString("token", "")));

        LoginYichangActivity yichang = Robolectric.buildActivity(LoginYichangActivity.class).setup().get();
        // Re-login opens the login screen and finishes LoginYichangActivity.
        opens(PALLogin.class, click(yichang, R.id.btn_relogin));
        assertTrue(yichang.isFinishing());
    }
}
