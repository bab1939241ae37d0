/*
 * Drives the trip-replay screens, ShowGuiJi and the replay built into GetUserinfo, under
 * Robolectric against the server reached through TestSupport.post. Each test seeds users, a watch
 * relation made by relate and a finished two-point trip made by trip, then opens screens from
 * intents. TestSupport.waitFor polls until background work has changed a view or the map. Map
 * checks read the BaiduMap overlay options through line and marker, and compare positions with
 * assertAt against the fixed points LA1/LO1 and LA2/LO2. Server data and the static PalData carry
 * state from one step to the next.
 */
package cn.alrelio.hushenbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import palserver.PalServer;

/** Replaying the trips of people I watch, and the user id a replay used to overwrite. */
@RunWith(RobolectricTestRunner.class)
public class ReplayTest {
    /**
     * Every trip() writes these two points in this order. The latitudes differ, so a marker whose
     * latitude equals LA2 shows that a replay reached its last point.
     */
    private static final double LA1 = 39.90001, LO1 = 116.40001, LA2 = 39.90051, LO2 = 116.40101;

    @Test
    public void replayOfRecordedTripToItsEndInlineAndSharingAfterIt() throws Exception {
        // A paid user is needed because the replay button refuses a user whose balance is too low,
        // as the second test shows.
        String me = TestSupport.paidUser("pw1");
        String target = TestSupport.newUser("pw2");
        relate(me, target);
        trip(target, "pw2");
        PALMainActivity home = TestSupport.home(me, "pw1");
        home.findViewById(R.id.btn_guijihuifang).performClick();
        // The home screen's intent is reused as it was started, so GetUserinfo gets whatever
        // extras home put in it.
        Intent next = TestSupport.nextStarted(home);
        GetUserinfo info = Robolectric.buildActivity(GetUserinfo.class, next).setup().get();
        pickOnlyTrip(info);
        info.findViewById(R.id.showguiji).performClick();
        Intent replay = TestSupport.nextStarted(info);
        assertEquals(ShowGuiJi.class.getName(), replay.getComponent().getClassName());
        // The replay screen is told whose trip it shows through s_target_userid, not only through
        // the trip id.
        assertEquals(target, replay.getStringExtra("s_target_userid"));

        ShowGuiJi show = Robolectric.buildActivity(ShowGuiJi.class, replay).setup().get();
        TextView tip = show.findViewById(R.id.tvtip);
        // "到站" is the tolocation that trip() sets, so the tip shows the trip's destination before
        // the points are played.
        assertTrue(tip.getText().toString().contains("到站"));
        // The replay runs on its own schedule; the poll ends once the tip carries the closing
        // text.
        TestSupport.waitFor("the end of the replay", () -> tip.getText().toString().endsWith("播放结束."));
        assertEquals(View.VISIBLE, show.findViewById(R.id.pinganshifu).getVisibility());
        assertEquals(View.GONE, show.findViewById(R.id.progressbar_running).getVisibility());
        BaiduMap map = ((MapView) show.findViewById(R.id.mapView)).getMap();
        // A line running from LA1/LO1 to LA2/LO2, with the marker on LA2/LO2, means every point
        // was drawn in order.
        List<LatLng> line = line(map);
        assertAt(line.get(0), LA1, LO1);
        assertAt(line.get(line.size() - 1), LA2, LO2);
        assertAt(marker(map), LA2, LO2);
        // Back is sent as a key event so the screen's own onKeyDown handling decides to finish.
        show.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(show.isFinishing());

        // the same trip played on the screen itself
        info.findViewById(R.id.ibtn).performClick();
        // Starting the inline replay hides layout_wjk and shows the progress bar and the map in
        // its place.
        assertEquals(View.GONE, info.findViewById(R.id.layout_wjk).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.pb_run).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.mapView).getVisibility());
        TextView tv2 = info.findViewById(R.id.tv2);
        TestSupport.waitFor("the end of the inline replay", () -> "轨迹播放结束".contentEquals(tv2.getText()));
        assertEquals(View.VISIBLE, info.findViewById(R.id.ibtn).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.pb_run).getVisibility());
        BaiduMap inline = ((MapView) info.findViewById(R.id.mapView)).getMap();
        // The trip has exactly two points, so a complete inline line holds two LatLngs.
        assertEquals(2, line(inline).size());
        assertAt(marker(inline), LA2, LO2);

        // after the replays the sharing setting still sends my number
        home.findViewById(R.id.set_ask_loc).performClick();
        // The sharing screen is built from the intent home started, as a user would reach it.
        Set_Ask_loc share = Robolectric.buildActivity(Set_Ask_loc.class, TestSupport.nextStarted(home)).setup().get();
        share.findViewById(R.id.setoff).performClick();
        // The server is polled because the switch is saved in the background; "OPEN" under my id
        // proves the request used my number.
        TestSupport.waitFor("my sharing opened", () -> "OPEN".equals(TestSupport.post("pal_get_askloc.asmx/get_askloc", "userid", me)));
        // After replaying another user's trip, PalData must still hold my id rather than the
        // target's.
        assertEquals(me, PalData.getUserid());
    }

    @Test
    public void hintsFeeCheckAndBackStopsTheReplay() throws Exception {
        // A fresh user has no relations, and the replay button then refuses them for lack of
        // balance.
        String alone = TestSupport.newUser("pw3");
        TestSupport.login(alone, "pw3");
        GetUserinfo info = open(alone);
        // Clearing queued starts makes the assertNull below see only what the button click would
        // start.
        drainStarted(info);
        TextView tip = info.findViewById(R.id.tip);
        TestSupport.waitFor("the no-relation hint", () -> tip.getVisibility() == View.VISIBLE);
        assertEquals("亲，没有可播放轨迹的用户，要先和TA建立位置关系，到'我->位置关系设置->添加新的位置关系。'操作.", tip.getText().toString());
        info.findViewById(R.id.showguiji).performClick();
        assertEquals("亲，鹿费不足15元了，请充值。", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(info).getNextStartedActivity());

        String me = TestSupport.paidUser("pw4");
        String target = TestSupport.newUser("pw5");
        relate(me, target);
        GetUserinfo paid = open(me);
        ListView people = paid.findViewById(R.id.adviceListView);
        // This user watches the target but the target has no trip yet, so the trip list leads to
        // the tipr hint.
        TestSupport.waitFor("the people I watch", () -> people.getAdapter() != null && people.getAdapter().getCount() > 0);
        clickRow(people);
        TextView tipr = paid.findViewById(R.id.tipr);
        TestSupport.waitFor("the no-trip hint", () -> tipr.getVisibility() == View.VISIBLE);
        assertEquals(target + "没有可播放轨迹路线。", tipr.getText().toString());
        paid.findViewById(R.id.showguiji).performClick();
        // Clicking replay with no trip chosen only shows a toast.
        assertEquals("亲，请先选择路线。", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(paid).getNextStartedActivity());

        // Back at once: the replay stops before its last point
        Bundle b = new Bundle();
        // The trip is made only now, after the screen above listed none; this replay is opened
        // directly with a bundle.
        b.putString("s_selected_routineid", trip(target, "pw5"));
        b.putString("s_target_userid", target);
        ShowGuiJi show = Robolectric.buildActivity(ShowGuiJi.class,
                new Intent(RuntimeEnvironment.getApplication(), ShowGuiJi.class).putExtras(b)).setup().get();
        // Back comes straight after setup, before the replay's first point is due.
        show.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(show.isFinishing());
        TextView tvtip = show.findViewById(R.id.tvtip);
        // Even when stopped early, the replay still writes its closing text.
        TestSupport.waitFor("the stopped replay", () -> tvtip.getText().toString().endsWith("播放结束."));
        // A marker at LA2 would mean the last point was drawn; the loop allows other overlays and
        // markers anywhere else.
        for (OverlayOptions o : ((MapView) show.findViewById(R.id.mapView)).getMap().getOverlayOptions()) {
            assertTrue(!(o instanceof MarkerOptions) || ((MarkerOptions) o).getPosition().latitude != LA2);
        }
    }

    @Test
    public void replayTellsWhenItsPointsCannotBeHad() throws Exception {
        String path = "pal_get_location.asmx/get_location";
        // Both fault sets are tried on the location download: failing and dropping, which the
        // login tests treat as a 500 reply and as a lost reply.
        for (Set<String> fault : List.of(PalServer.failing, PalServer.dropping)) {
            TestSupport.withServerFault(fault, path, () -> {
                // This replay gets only a trip id, with no target user extra.
                ShowGuiJi show = replay(trip(TestSupport.newUser("pw7"), "pw7")).get();
                TextView tip = show.findViewById(R.id.tvtip);
                TestSupport.waitFor("the failure", () -> tip.getText().toString().endsWith("获取轨迹失败，请稍后再试."));
                // On failure the progress bar is hidden as well as the failure text shown.
                assertEquals(View.GONE, show.findViewById(R.id.progressbar_running).getVisibility());
            });
        }
    }

    @Test
    public void replayDrawsOnTheUiThreadAndEndsWithTheScreen() throws Exception {
        String owner = TestSupport.newUser("pw8");
        String id = trip(owner, "pw8");
        // A third point is written after trip() has stopped the trip, so the replay has more than
        // one point left to draw after the first.
        assertEquals("0", TestSupport.post("writedata.asmx/WriteLocation", "sla", "39.9011", "slo", "116.4011", "sdt",
                "2024-01-01 08:00:00", "slocation", "路上", "suserid", owner, "sroutineid", id, "sr", "30"));
        ActivityController<ShowGuiJi> screen = replay(id);
        ShowGuiJi show = screen.get();
        BaiduMap map = ((MapView) show.findViewById(R.id.mapView)).getMap();
        // sfilenamedelete becomes non-null once the screen has fetched the file of points.
        TestSupport.waitFor("the points' file", () -> show.sfilenamedelete != null);
        Thread.sleep(3000); // the first point is due after 2 s; the main looper is not run meanwhile
        // The map is still empty after the sleep, which shows the first point is drawn through the
        // main thread rather than by the timer thread.
        assertTrue(map.getOverlayOptions().isEmpty());
        TestSupport.waitFor("the first point", () -> !map.getOverlayOptions().isEmpty());
        screen.recreate(); // a rotation: the new screen sets the replay flag back to "9"
        TextView tip = show.findViewById(R.id.tvtip);
        // The old screen's replay must stop once the screen is recreated.
        TestSupport.waitFor("the old screen's stopped replay", () -> tip.getText().toString().endsWith("播放结束."));
        // The marker on the old map stays at the first point, so no later point was drawn after
        // the stop.
        assertAt(marker(map), LA1, LO1);
        // The recreated screen is closed so its own replay does not run into later tests.
        screen.pause().stop().destroy();
    }

    @Test
    public void inlineReplayEndsWithTheScreen() throws Exception {
        String me = TestSupport.newUser("pw9");
        String target = TestSupport.newUser("pw10");
        relate(me, target);
        trip(target, "pw10");
        ActivityController<GetUserinfo> screen = Robolectric.buildActivity(GetUserinfo.class,
                new Intent(RuntimeEnvironment.getApplication(), GetUserinfo.class).putExtra("userid", me)).setup();
        GetUserinfo info = screen.get();
        pickOnlyTrip(info);
        info.findViewById(R.id.ibtn).performClick();
        BaiduMap map = ((MapView) info.findViewById(R.id.mapView)).getMap();
        TestSupport.waitFor("the first point", () -> !map.getOverlayOptions().isEmpty());
        // Destroying GetUserinfo while its inline replay runs must stop that replay.
        screen.pause().stop().destroy();
        TextView tv2 = info.findViewById(R.id.tv2);
        TestSupport.waitFor("the stopped inline replay", () -> "轨迹播放结束".contentEquals(tv2.getText()));
        // The marker remains at LA1/LO1, so the destroyed screen drew no further point.
        assertAt(marker(map), LA1, LO1);
    }

    /**
     * Only the trip id goes in; callers that need a target id build their own bundle.
     */
    private static ActivityController<ShowGuiJi> replay(String trip) {
        Bundle b = new Bundle();
        b.putString("s_selected_routineid", trip);
        return Robolectric.buildActivity(ShowGuiJi.class, new Intent(RuntimeEnvironment.getApplication(), ShowGuiJi.class).putExtras(b)).setup();
    }

    /** Screens started earlier (the start screen's, once a run) are not this test's. */
    static void drainStarted(android.app.Activity a) {
        // Each call removes one queued intent, and the empty body repeats until none is left.
        while (shadowOf(a).getNextStartedActivity() != null) {
        }
    }

    private static GetUserinfo open(String phone) {
        // GetUserinfo takes the viewing user's id from the "userid" extra.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), GetUserinfo.class).putExtra("userid", phone);
        return Robolectric.buildActivity(GetUserinfo.class, i).setup().get();
    }

    /** Picks the one person I watch, then their one trip. */
    private static void pickOnlyTrip(GetUserinfo info) {
        ListView people = info.findViewById(R.id.adviceListView);
        TestSupport.waitFor("the people I watch", () -> people.getAdapter() != null && people.getAdapter().getCount() > 0);
        // The test users are fresh, so the one relation made by relate is the only row.
        assertEquals(1, people.getAdapter().getCount());
        clickRow(people);
        ListView trips = info.findViewById(R.id.lv_routine);
        // An empty trips list has an adapter too, so the count is asserted separately.
        TestSupport.waitFor("the trips", () -> trips.getAdapter() != null);
        assertEquals(1, trips.getAdapter().getCount());
        clickRow(trips);
    }

    private static void clickRow(ListView list) {
        // The row view is made from the adapter so the item click carries a real view, position
        // and id.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
    }

    /** watcher watches target: a "wjk" request from the watcher, accepted. */
    static void relate(String watcher, String target) throws Exception {
        // A "wjk" message from the watcher to the target is the relation request.
        assertEquals("0", TestSupport.post("WriteMessage.asmx/writemessage", "userid_from", watcher, "userid_to", target,
                "message", "请求", "messagetype", "wjk", "nicheng", "鹿"));
        // The server answers a file name; the target's messages are read from that XML file.
        String file = TestSupport.post("pal_get_messageusers.asmx/get_messageusers", "suserid", target);
        try (InputStream in = new URL("http://service.example/WebService/xmls/" + file + ".xml").openStream()) {
            // The first <id> in the XML is taken as the message to accept, and the test fails if
            // there is none.
            Matcher m = Pattern.compile("<id>(\\d+)</id>").matcher(new String(in.readAllBytes(), "UTF-8"));
            assertTrue(m.find());
            // Answering "ok" through update_message accepts the request, which makes the relation.
            assertEquals("0", TestSupport.post("pal_update_message.asmx/update_message", "sid", m.group(1), "sreback", "ok"));
        }
    }

    /** A finished trip of the owner with two points; answers its id. */
    private static String trip(String owner, String password) {
        // The login reply is separated by semicolons, and its first field is the token that
        // set_routine needs.
        String token = TestSupport.post("pal_login.asmx/login", "userid", owner, "password", password, "version", "1.0").split(";")[0];
        // Adding System.nanoTime to the owner gives each call its own routine id, even for the
        // same owner.
        String id = owner + System.nanoTime();
        // tolocation "到站" is the text the first test expects in the replay tip.
        assertEquals("0", TestSupport.post("Set_Routine.asmx/set_routine", "userid", owner, "tolocation", "到站",
                "sroutineid", id, "sjiange", "10", "fromlocation", "出发", "token", token));
        for (double[] p : new double[][] {{LA1, LO1}, {LA2, LO2}}) {
            assertEquals("0", TestSupport.post("writedata.asmx/WriteLocation", "sla", String.valueOf(p[0]), "slo",
                    String.valueOf(p[1]), "sdt", "2024-01-01 08:00:00", "slocation", "路上", "suserid", owner,
                    "sroutineid", id, "sr", "30"));
        }
        // UpdateStop marks the trip finished, which is what makes it listed and replayable.
        assertEquals("0", TestSupport.post("updatestop.asmx/UpdateStop", "sroutineid", id));
        return id;
    }

    private static List<LatLng> line(BaiduMap map) {
        // Only the first polyline is returned; with none, an AssertionError fails the test with a
        // clear message.
        for (OverlayOptions o : map.getOverlayOptions()) {
            if (o instanceof PolylineOptions) {
                return ((PolylineOptions) o).getPoints();
            }
        }
        throw new AssertionError("no line on the map");
    }

    private static LatLng marker(BaiduMap map) {
        // Only the first marker is returned, so callers assume the replay keeps a single marker on
        // the map.
        for (OverlayOptions o : map.getOverlayOptions()) {
            if (o instanceof MarkerOptions) {
                return ((MarkerOptions) o).getPosition();
            }
        }
        throw new AssertionError("no marker on the map");
    }

    private static void assertAt(LatLng p, double la, double lo) {
        // The tolerance of 1e-9 degrees absorbs the round trip of each coordinate through
        // String.valueOf and back.
        assertEquals(la, p.latitude, 1e-9);
        assertEquals(lo, p.longitude, 1e-9);
    }

    @Test
    public void failedUserListIsToldAndItsDialogCloses() {
        String me = TestSupport.newUser("pw6");
        // The failing fault is put on the user-list call, with the expected text "err is :" and a
        // way to open the screen, and RelationsTest.toldAndClosed runs the check.
        RelationsTest.toldAndClosed(PalServer.failing, "pal_get_users.asmx/get_users", "err is :", () -> open(me));
    }
}
