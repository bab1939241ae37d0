/*
 * Robolectric tests for sharing one's own position and asking for another user's, driven through
 * the real screens against the test server that TestSupport starts before each test. Each test
 * makes fresh users, links them with relate, then clicks through Set_Ask_loc, AskLocActivity and
 * ShowAskLocResult, checking toasts, view visibility, the services the app starts or stops, and
 * the overlays drawn on the map. The position the app sees comes from the baidu.location system
 * property, which is cleared after every test. The click, list, pick and dialog helpers are shared
 * with RelationsTest.
 */
package cn.alrelio.hushenbao;

import static cn.alrelio.hushenbao.RelationsTest.click;
import static cn.alrelio.hushenbao.RelationsTest.list;
import static cn.alrelio.hushenbao.RelationsTest.open;
import static cn.alrelio.hushenbao.RelationsTest.pick;
import static cn.alrelio.hushenbao.RelationsTest.rowText;
import static cn.alrelio.hushenbao.RelationsTest.toldAndClosed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import palserver.PalServer;

/** Sharing my position (Set_Ask_loc, Askloc_lunxun_SERVICE) and asking someone's (AskLocActivity, ShowAskLocResult). */
@RunWith(RobolectricTestRunner.class)
public class AskLocTest {
    private static final String PW = "pw7788";
    /**
     * Text the ask screen shows, both in its tip view and as a toast, when its list of users is
     * empty.
     */
    private static final String NONE = "亲，没有可定位的用户，或你们没有建立位置关系或对方没有打开位置权限。";

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        // Cleared so a fix set by one test cannot reach the next.
        System.clearProperty("baidu.location");
    }

    /** Test setup: the watcher watches the watched (a request accepted on the server). */
    private static void relate(String watcher, String watched) throws Exception {
        // The watcher writes a request of type "wjk" to the watched user; every post returning "0"
        // is asserted as success.
        assertEquals("0", TestSupport.post("WriteMessage.asmx/writemessage", "userid_from", watcher, "userid_to", watched,
                "message", "m", "messagetype", "wjk", "nicheng", "n"));
        // The server answers with a file name; the watched user's messages are then read as XML
        // from that file.
        String file = TestSupport.post("pal_get_messageusers.asmx/get_messageusers", "suserid", watched);
        try (InputStream in = new URL("http://service.example/WebService/xmls/" + file + ".xml").openStream()) {
            // A fresh watched user has only this one request, so the first <id> is its id;
            // answering it "ok" accepts it and the relation exists.
            Matcher m = Pattern.compile("<id>(\\d+)</id>").matcher(new String(in.readAllBytes(), "UTF-8"));
            assertTrue(m.find());
            assertEquals("0", TestSupport.post("pal_update_message.asmx/update_message", "sid", m.group(1), "sreback", "ok"));
        }
    }

    private static String latestPoint(String user) {
        // An empty routineid asks for the latest point; the asserts below read the answer as
        // "lat@lon$..." .
        return TestSupport.post("GetD.asmx/GetLocation", "routineid", "", "stargetuserid", user);
    }

    @Test
    public void sharedPositionIsShownToTheAsker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String a = TestSupport.paidUser(PW);
        String b = TestSupport.paidUser(PW);
        // b watches a, so a is the one user b can ask about.
        relate(b, a);

        // A: 我 -> 位置开放设置 -> 打开: OPEN on the server, the on icon, the sharing service.
        Set_Ask_loc set = open(TestSupport.home(a, PW), R.id.set_ask_loc, Set_Ask_loc.class);
        assertEquals(View.VISIBLE, set.findViewById(R.id.setoff).getVisibility());
        // Empties the queue of started services so the next lookup sees only what the click below
        // starts.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        click(set, R.id.setoff, "设置成功.");
        assertEquals("OPEN", PalData.GET_Ask_loc());
        assertEquals(View.VISIBLE, set.findViewById(R.id.seton).getVisibility());
        assertEquals(View.GONE, set.findViewById(R.id.setoff).getVisibility());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(Askloc_lunxun_SERVICE.class.getName(), service.getComponent().getClassName());

        // The service posts a fix at once, then one every 10 s.
        System.setProperty("baidu.location", "39.9087,116.3975,25");
        ServiceController<Askloc_lunxun_SERVICE> sharing =
                Robolectric.buildService(Askloc_lunxun_SERVICE.class, service).create().startCommand(0, 1);
        // waitFor polls the server until the point arrives rather than checking once.
        TestSupport.waitFor("the first point", () -> latestPoint(a).startsWith("39.9087@116.3975$"));
        System.setProperty("baidu.location", "39.915,116.404,40");
        // Advancing the main looper by 10 seconds lets the service's repeat run with the new fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TestSupport.waitFor("the next point", () -> latestPoint(a).startsWith("39.915@116.404$"));

        // B: 发现 -> 鹿询: A is listed (also after hiding and showing the list); picked and asked.
        AskLocActivity ask = open(TestSupport.home(b, PW), R.id.btn_askloc, AskLocActivity.class);
        ListView users = list(ask, R.id.adviceListView, 1);
        // The only row names a, the user who opened sharing.
        assertEquals(a, rowText(users, 0, R.id.name));
        ask.findViewById(R.id.showon).performClick();
        ask.findViewById(R.id.showoff).performClick();
        // The list is reloaded behind a dialog; once it closes, the reload is done and the same
        // single row is back.
        TestSupport.waitFor("the list again", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, users.getVisibility());
        assertEquals(1, users.getAdapter().getCount());
        pick(users, 0);
        ask.findViewById(R.id.iv_askloc).performClick();
        // The intent is taken from the ask screen and the result screen is built from it, as the
        // system would launch it.
        Intent next = TestSupport.nextStarted(ask);
        assertEquals(ShowAskLocResult.class.getName(), next.getComponent().getClassName());
        ShowAskLocResult result = Robolectric.buildActivity(ShowAskLocResult.class, next).setup().get();
        BaiduMap map = ((MapView) result.findViewById(R.id.mapView1)).getMap();
        // Two overlays means the answer is drawn: a marker and its accuracy circle, in no order
        // the loop below relies on.
        TestSupport.waitFor("the answer", () -> map.getOverlayOptions().size() == 2);
        MarkerOptions marker = null;
        CircleOptions circle = null;
        for (OverlayOptions o : map.getOverlayOptions()) {
            if (o instanceof MarkerOptions) {
                marker = (MarkerOptions) o;
            } else {
                circle = (CircleOptions) o;
            }
        }
        // The answer is the later fix, 39.915,116.404 with radius 40, not the first one posted.
        assertEquals(39.915, marker.getPosition().latitude, 1e-9);
        assertEquals(116.404, marker.getPosition().longitude, 1e-9);
        assertEquals(marker.getPosition(), circle.getCenter());
        assertEquals(40, circle.getRadius());
        // The map is centred on the marker.
        assertEquals(marker.getPosition(), map.getMapStatus().target);

        // A logs in again: the login starts the sharing service and the setting shows on. 关闭: CLOSE, service stopped.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        PALMainActivity homeA = TestSupport.home(a, PW);
        assertEquals(Askloc_lunxun_SERVICE.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        set = open(homeA, R.id.set_ask_loc, Set_Ask_loc.class);
        assertEquals(View.VISIBLE, set.findViewById(R.id.seton).getVisibility());
        // Drains earlier stops so the loop below sees only stops caused by the close click.
        while (shadowOf(app).getNextStoppedService() != null) {
        }
        click(set, R.id.seton, "设置成功.");
        assertEquals("CLOSE", PalData.GET_Ask_loc());
        assertEquals(View.VISIBLE, set.findViewById(R.id.setoff).getVisibility());
        boolean stopped = false;
        // Other services may be stopped too, so every stopped intent is checked and the flag is
        // set if any is the sharing service.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null;) {
            stopped |= i.getComponent().getClassName().equals(Askloc_lunxun_SERVICE.class.getName());
        }
        assertTrue(stopped);
        // The server holds CLOSE as well as the local copy.
        assertEquals("CLOSE", TestSupport.post("pal_get_askloc.asmx/get_askloc", "userid", a));
        // The controller built by the test is destroyed by the test; the app's stop request is
        // only recorded by the shadow.
        sharing.destroy();
    }

    @Test
    public void timeoutEmptyListAndChecks() throws Exception {
        // Fee short: no sharing setting, no asking; nobody to ask either.
        PALMainActivity homeC = TestSupport.home(TestSupport.newUser(PW), PW);
        // Clears what the home screen started so the null check below sees only the click.
        RelationsTest.drain(homeC);
        click(homeC, R.id.set_ask_loc, "亲，鹿费不足15元了，请充值。");
        assertNull(shadowOf(homeC).getNextStartedActivity());
        AskLocActivity askC = open(homeC, R.id.btn_askloc, AskLocActivity.class);
        RelationsTest.toastAfter(0, NONE);
        assertEquals(NONE, ((TextView) askC.findViewById(R.id.tip)).getText().toString());
        click(askC, R.id.iv_askloc, "亲，鹿费不足15元了，请充值。");

        // A shares but no position of A is stored: B's request times out.
        String a = TestSupport.newUser(PW);
        String b = TestSupport.paidUser(PW);
        relate(b, a);
        // Sharing is opened on the server directly, with no sharing service, so no position of a
        // is ever stored.
        assertEquals("0", TestSupport.post("pal_update_askloc.asmx/update_askloc", "userid", a, "sopenorclose", "OPEN"));
        AskLocActivity ask = open(TestSupport.home(b, PW), R.id.btn_askloc, AskLocActivity.class);
        ListView users = list(ask, R.id.adviceListView, 1);
        // Asking before a user is picked only prompts to pick one.
        click(ask, R.id.iv_askloc, "亲，请先选择一位平安鹿成员，然后再进行定位.");
        pick(users, 0);
        ask.findViewById(R.id.iv_askloc).performClick();
        Intent next = TestSupport.nextStarted(ask);
        assertEquals(ShowAskLocResult.class.getName(), next.getComponent().getClassName());
        ShowAskLocResult result = Robolectric.buildActivity(ShowAskLocResult.class, next).setup().get();
        // With no position to answer, the result screen reports a timeout, finishes and draws
        // nothing.
        RelationsTest.toastAfter(0, "请求超时，请重新定位。");
        assertTrue(result.isFinishing());
        assertTrue(((MapView) result.findViewById(R.id.mapView1)).getMap().getOverlayOptions().isEmpty());
    }

    @Test
    public void failedStepsAreToldAndTheirDialogsClose() throws Exception {
        String a = TestSupport.newUser(PW);
        String b = TestSupport.paidUser(PW);
        relate(b, a);
        // Same setup as the timeout test; each step below then meets a server fault on its own
        // path.
        assertEquals("0", TestSupport.post("pal_update_askloc.asmx/update_askloc", "userid", a, "sopenorclose", "OPEN"));
        PALMainActivity home = TestSupport.home(b, PW);
        AskLocActivity ask = open(home, R.id.btn_askloc, AskLocActivity.class);
        pick(list(ask, R.id.adviceListView, 1), 0);
        // Each step runs with its server path under the given fault; the message shown for it is
        // checked and its dialog must close.
        toldAndClosed(PalServer.failing, "pal_insert_askloc.asmx/insert_askloc", "请求失败。", () -> {
            ask.findViewById(R.id.iv_askloc).performClick();
            return ask;
        });
        // A failed request opens no result screen.
        assertNull(shadowOf(ask).getNextStartedActivity());
        toldAndClosed(PalServer.failing, "pal_get_askloc_users.asmx/get_askloc_users", "err is :", () -> {
            ask.findViewById(R.id.showoff).performClick();
            return ask;
        });
        // Any id serves here, since the fetch of the answer is dropped before an answer could
        // matter.
        Intent result = new Intent(RuntimeEnvironment.getApplication(), ShowAskLocResult.class).putExtra("askid", "0");
        toldAndClosed(PalServer.dropping, "pal_getre_askloc.asmx/getre_askloc", "请求超时。",
                () -> Robolectric.buildActivity(ShowAskLocResult.class, result).setup().get());
        Set_Ask_loc set = open(home, R.id.set_ask_loc, Set_Ask_loc.class);
        // seton closes sharing, so this exercises the failed update from the settings screen.
        toldAndClosed(PalServer.dropping, "pal_update_askloc.asmx/update_askloc", "设置失败:", () -> {
            set.findViewById(R.id.seton).performClick();
            return set;
        });
    }
}
