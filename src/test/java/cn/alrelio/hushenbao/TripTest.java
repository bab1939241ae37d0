/*
 * Drives the trip features end to end under Robolectric: a user's own trip uploading timed
 * location fixes, watching another user's running trip from the home screen and from the
 * PALJianKong monitor, the rules checked before a trip starts, and the timer service on its own.
 * Users, relations, trips and points are set up by posting straight to the server through
 * TestSupport, while the steps under test go through the real screens. Robolectric neither fires
 * alarms nor runs started services by itself, so each tick is driven by sending the scheduled
 * alarm's PendingIntent and building the service its receiver started. The position each fix
 * reports is set through the "baidu.location" system property, and server lists are read through
 * list().
 */
package cn.alrelio.hushenbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.mrwujay.cascade.activity.MainActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import palserver.PalServer;

/** My trip, watching a trip, the monitor screen PALJianKong. */
@RunWith(RobolectricTestRunner.class)
public class TripTest {
    /**
     * Password of every user these tests create; startTrip logs in with it, so any user passed
     * there must have been made with PW.
     */
    private static final String PW = "trip123";

    /**
     * Runs after each test so that a position set by one test is not the one the next test's first
     * fix reports.
     */
    @After
    public void clearPosition() {
        System.clearProperty("baidu.location");
    }

    @Test
    public void myTripUploadsEachFixDrawsTheTrackAndStops() throws Exception {
        // Exceptions thrown on any thread, the services' worker threads included, land here
        // instead of going unseen; the last assertion requires that there were none.
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            String me = TestSupport.paidUser(PW);
            // A start position unlike both later fixes, so a marker at a fix's coordinates can
            // only have come from that alarm tick.
            System.setProperty("baidu.location", "30.25,120.15,20,杭州西湖");
            PALMainActivity home = TestSupport.home(me, PW);
            MainActivity screen = routeScreen(home);
            ((EditText) screen.findViewById(R.id.et_tolocation)).setText("灵隐寺");
            ((EditText) screen.findViewById(R.id.et_jiange)).setText("5");
            screen.findViewById(R.id.btn_ok).performClick();
            // Route mode 1 is the user's own trip; the destination and the 5-second interval typed
            // above come back as extras.
            Intent route = handBack(home, screen);
            assertEquals("1 灵隐寺 5", route.getStringExtra("iwhois") + " " + route.getStringExtra("cityname") + " "
                    + route.getStringExtra("jiange"));
            String trip = route.getStringExtra("sroutineid");
            // The trip id is the phone followed by 14 digits, the same shape startTrip builds.
            assertTrue(trip, trip.matches(me + "\\d{14}"));

            // Starting the trip schedules the repeating alarm; its 5000 ms interval is the 5
            // seconds typed on the route screen times 1000.
            home.findViewById(R.id.ivTitleBtnRigh).performClick();
            TestSupport.waitFor("the PALTIMER alarm", () -> alarms().peekNextScheduledAlarm() != null);
            assertEquals(5000, alarms().peekNextScheduledAlarm().interval);
            assertEquals(View.VISIBLE, home.findViewById(R.id.progressbar_running).getVisibility());
            // While the trip runs, ifhasroutine answers its id; after the stop it answers "0".
            assertEquals(trip, TestSupport.post("Ifhasroutine.asmx/ifhasroutine", "suserid", me));

            BaiduMap map = ((MapView) home.findViewById(R.id.mapView)).getMap();
            // Each fix builds a new service instance, and all are kept so they can be destroyed at
            // the end and their threads checked.
            List<ServiceController<PALTimerService>> runs = new ArrayList<>();
            runs.add(fixAt("30.26,120.16,15,杭州北山路", PALTimerService.class));
            TestSupport.waitFor("the first fix on the map", () -> markerAt(map, 30.26, 120.16));
            runs.add(fixAt("30.27,120.17,15,杭州断桥", PALTimerService.class));
            // The line needs at least two points, so it only shows up after the second fix.
            TestSupport.waitFor("the track line", () -> markerAt(map, 30.27, 120.17) && line(map) != null);
            assertEquals(List.of(new LatLng(30.26, 120.16), new LatLng(30.27, 120.17)), line(map).getPoints());
            // Each position carries an address part, so the server stores it prefixed with 基站定位,
            // oldest first.
            assertEquals("[30.26,120.16,基站定位杭州北山路, 30.27,120.17,基站定位杭州断桥]", points(trip).toString());

            // Tapping the running indicator stops the trip: the alarm is cancelled and the stop
            // toast shows at once.
            home.findViewById(R.id.progressbar_running).performClick();
            assertTrue(alarms().getScheduledAlarms().isEmpty());
            assertEquals("亲，位置上传服务停止。", ShadowToast.getTextOfLatestToast());
            // The stop is written to the server off the main thread, so the test polls until
            // ifhasroutine answers "0".
            TestSupport.waitFor("the stop time", () -> TestSupport.post("Ifhasroutine.asmx/ifhasroutine", "suserid", me).equals("0"));
            assertEquals("end", TestSupport.post("GetD.asmx/GetLocation", "routineid", trip, "stargetuserid", ""));

            runs.forEach(ServiceController::destroy);
            // Threads named PALTimerService must all have ended once the services are destroyed,
            // or a late crash could slip past the check below.
            TestSupport.waitFor("the services' threads to end", () -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getName().equals("PALTimerService") && t.isAlive()));
            assertEquals(List.of(), crashes);
        } finally {
            // Restored in finally so later tests run with the handler they started with.
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }

    @Test
    public void watchingATripShowsItsPointsUntilItEnds() throws Exception {
        String me = TestSupport.paidUser(PW);
        String ta = TestSupport.newUser(PW);
        // The watch list of me must hold TA before the route screen can list TA's trips.
        relate(me, ta);
        // A first trip started and ended at once, so TA has two trips listed: one ended, one
        // running.
        TestSupport.post("updatestop.asmx/UpdateStop", "sroutineid", startTrip(ta, "0", "公司", "家"));
        String trip = startTrip(ta, "1", "家", "学校");
        write(ta, trip, "31.2", "121.4", "人民广场");

        PALMainActivity home = TestSupport.home(me, PW);
        MainActivity screen = watchedTrips(home, 2);
        ListView trips = screen.findViewById(R.id.lv_routines);
        // Position 1 is the ended trip; picking it only shows a toast and leaves the route screen
        // open.
        trips.performItemClick(null, 1, 1);
        assertEquals("该路线已结束，请选择正在进行的路线。", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        trips.performItemClick(null, 0, 0);
        Intent result = handBack(home, screen);
        // Mode 2 is watching; the nickname is 鹿 plus the last four digits of TA's phone, as
        // newUser registers it, e.g. 13000000123 gives 鹿0123.
        assertEquals("2 " + trip + " 家->学校 鹿" + ta.substring(7) + " " + ta, result.getStringExtra("iwhois") + " "
                + result.getStringExtra("sroutineid") + " " + result.getStringExtra("sroutinejj") + " "
                + result.getStringExtra("getnicheng") + " " + result.getStringExtra("sjkid"));
        TextView title = home.findViewById(R.id.ivTitleName);
        assertEquals("家->学校", title.getText().toString());

        home.findViewById(R.id.ivTitleBtnRigh).performClick();
        // The watch alarm repeats every 10000 ms, the same number of seconds as the sjiange of 10
        // that startTrip stores.
        assertEquals(10000, alarms().peekNextScheduledAlarm().interval);
        // No position is set: watching shows TA's points from the server, not this device's
        // location.
        ServiceController<PALJianKongService> watch = fixAt(null, PALJianKongService.class);
        // A running watch keeps exactly one notification up.
        assertEquals(1, shadowOf(notifications()).size());
        BaiduMap map = ((MapView) home.findViewById(R.id.mapView)).getMap();
        TestSupport.waitFor("TA's point on my map", () -> markerAt(map, 31.2, 121.4));

        // Ending TA's trip on the server first means the next tick sees the end.
        TestSupport.post("updatestop.asmx/UpdateStop", "sroutineid", trip);
        alarms().peekNextScheduledAlarm().operation.send();
        // The tick's new start intent is fed to the service already created, as startId 2, rather
        // than building a second one through fixAt.
        watch.withIntent(startedService(PALJianKongService.class)).startCommand(0, 2);
        TestSupport.waitFor("the end of TA's trip", () -> title.getText().toString().endsWith("<亲，我到站了。>"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals(View.GONE, home.findViewById(R.id.progressbar_running).getVisibility());
        // The watch service stops itself on the end; stopped-service intents of other classes are
        // consumed and skipped.
        TestSupport.waitFor("the watch service stopped", () -> {
            Intent stopped = shadowOf(app()).getNextStoppedService();
            return stopped != null && stopped.getComponent().getClassName().equals(PALJianKongService.class.getName());
        });
        watch.destroy();
        // Destroying the service is what removes its notification.
        TestSupport.waitFor("the watch notification gone", () -> shadowOf(notifications()).size() == 0);
    }

    @Test
    public void monitorScreenShowsTheWatchedTripToItsEnd() throws Exception {
        String me = TestSupport.paidUser(PW);
        String ta = TestSupport.newUser(PW);
        relate(me, ta);
        String trip = startTrip(ta, "2", "家", "公园");
        write(ta, trip, "22.54", "114.06", "深圳市民中心");
        PALMainActivity home = TestSupport.home(me, PW);
        MainActivity route = watchedTrips(home, 1);
        ((ListView) route.findViewById(R.id.lv_routines)).performItemClick(null, 0, 0);
        // The monitor screen is built below with no extras, so the watched trip it shows is the
        // one handed back to the home screen here.
        handBack(home, route);

        // The monitor's 开始监护: each tick shows TA's last point.
        PALJianKong screen = Robolectric.buildActivity(PALJianKong.class).setup().get();
        screen.findViewById(R.id.button1).performClick();
        ServiceController<PALJianKongService> watch = fixAt(null, PALJianKongService.class);
        TextView text = screen.findViewById(R.id.tv_locationresult);
        // The monitor text starts with latitude, longitude, TA's phone and the address, separated
        // as shown.
        TestSupport.waitFor("the point on the monitor", () -> text.getText().toString().startsWith("22.54  114.06  " + ta + " 深圳市民中心"));
        BaiduMap map = ((MapView) screen.findViewById(R.id.bmapView)).getMap();
        assertTrue(markerAt(map, 22.54, 114.06));

        // TA's trip ends: the next tick stops the watch on both screens.
        TestSupport.post("updatestop.asmx/UpdateStop", "sroutineid", trip);
        // The overlay count before the last tick proves that the end tick draws no new marker.
        int drawn = map.getOverlayOptions().size();
        alarms().peekNextScheduledAlarm().operation.send();
        watch.withIntent(startedService(PALJianKongService.class)).startCommand(0, 2);
        TestSupport.waitFor("the end on the monitor", () -> text.getText().toString().equals("亲，我到站了。"));
        assertEquals(drawn, map.getOverlayOptions().size());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        TextView title = home.findViewById(R.id.ivTitleName);
        // The end also reaches the home screen's title, so both screens see the same watch end.
        TestSupport.waitFor("the end on the home screen", () -> title.getText().toString().endsWith("<亲，我到站了。>"));
    }

    @Test
    public void tripRulesFeeCheckNoRouteBackTokenAnomalyAndRunningTripAtLogin() throws Exception {
        // A fresh user has no recharge, so the fee check fails for them.
        String poor = TestSupport.newUser(PW);
        PALMainActivity home = TestSupport.home(poor, PW);
        // Before any route is set, starting a trip only shows a toast.
        home.findViewById(R.id.ivTitleBtnRigh).performClick();
        assertEquals("亲，请先点击左上角进行路线设置.", ShadowToast.getTextOfLatestToast());
        // With a balance under 15 the route screen is not opened and no alarm is scheduled.
        home.findViewById(R.id.ivTitleBtnLeft).performClick();
        assertEquals("亲，鹿费不足15元了，请充值.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        String me = TestSupport.paidUser(PW);
        home = TestSupport.home(me, PW);
        MainActivity screen = routeScreen(home);
        // An empty destination is refused before the interval is checked.
        screen.findViewById(R.id.btn_ok).performClick();
        assertEquals("亲，请输入目的地。", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.et_tolocation)).setText("机场");
        ((EditText) screen.findViewById(R.id.et_jiange)).setText("0");
        screen.findViewById(R.id.btn_ok).performClick();
        assertEquals("亲，定位间隔请输入大于0的整数（秒）。", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // Backing out still hands back mode 1, with N as the destination, and the tip stays
        // hidden.
        screen.onBackPressed();
        Intent back = handBack(home, screen);
        assertEquals("1 N", back.getStringExtra("iwhois") + " " + back.getStringExtra("cityname"));
        assertEquals(View.GONE, home.findViewById(R.id.tvtip).getVisibility());

        // A destination with no interval typed is accepted.
        screen = routeScreen(home);
        ((EditText) screen.findViewById(R.id.et_tolocation)).setText("机场");
        screen.findViewById(R.id.btn_ok).performClick();
        handBack(home, screen);
        // A second login straight to the server issues a new token, so the one the home screen
        // saved no longer matches; starting the trip then opens LoginYichangActivity and schedules
        // nothing.
        TestSupport.post("pal_login.asmx/login", "userid", me, "password", PW, "version", "1.0");
        home.findViewById(R.id.ivTitleBtnRigh).performClick();
        assertEquals(LoginYichangActivity.class.getName(), TestSupport.nextStarted(home).getComponent().getClassName());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals(View.GONE, home.findViewById(R.id.progressbar_running).getVisibility());

        // With a trip running on the server, logging in opens IsHasRoutine, whose continue button
        // goes on to the home screen.
        startTrip(poor, "3", "家", "超市");
        Intent next = TestSupport.login(poor, PW);
        assertEquals(IsHasRoutine.class.getName(), next.getComponent().getClassName());
        IsHasRoutine notice = Robolectric.buildActivity(IsHasRoutine.class, next).setup().get();
        notice.findViewById(R.id.btn_goon).performClick();
        assertEquals(PALMainActivity.class.getName(), TestSupport.nextStarted(notice).getComponent().getClassName());
    }

    @Test
    public void timerServiceStopsOffTripKeepsOneClientAndUploadsTheGpsAddress() throws Exception {
        String me = TestSupport.newUser(PW);
        // A fixed id of the shape startTrip builds; the trip does not need to exist on the server
        // for points to be written.
        String trip = me + "20240101080009";
        PalData.setRoutineId(trip);
        // A position with no address part is stored as 卫星定位 with the coordinates to five decimals,
        // e.g. 30.3 becomes 30.30000.
        System.setProperty("baidu.location", "30.3,120.2,15");
        Intent start = new Intent(app(), PALTimerService.class).putExtra("userid", me);
        // With StartByUser at "0" the service stops itself before uploading anything.
        PalData.SET_StartByUser("0");
        ServiceController<PALTimerService> off = Robolectric.buildService(PALTimerService.class, start).create().startCommand(0, 1);
        assertTrue(shadowOf(off.get()).isStoppedBySelf());
        off.destroy();

        PalData.SET_StartByUser("1");
        ServiceController<PALTimerService> on = Robolectric.buildService(PALTimerService.class, start).create().startCommand(0, 1);
        TestSupport.waitFor("the first point", () -> points(trip).size() == 1);
        assertEquals("30.3,120.2,卫星定位:纬度30.30000,经度120.20000附近", points(trip).get(0));
        // The service's location client is read by reflection; after a second command the first
        // client must be stopped, so only one runs at a time.
        LocationClient first = ReflectionHelpers.getField(on.get(), "mLocationClient");
        on.startCommand(0, 2);
        TestSupport.waitFor("the second point", () -> points(trip).size() == 2);
        LocationClient second = ReflectionHelpers.getField(on.get(), "mLocationClient");
        assertFalse(first.isStarted());
        on.destroy();
        TestSupport.waitFor("the client stopped", () -> !second.isStarted());
        // Sets the shared flag back so later tests start with the service off.
        PalData.SET_StartByUser("0");
    }

    @Test
    public void monitorConnectShowsTheEndOrAFailure() {
        TestSupport.startServer();
        PALJianKong screen = Robolectric.buildActivity(PALJianKong.class).setup().get();
        TextView text = screen.findViewById(R.id.tv_locationresult);
        // With the server answering, connecting ends with the arrival text; with GetLocation
        // answering 500, the failure text shows instead.
        screen.findViewById(R.id.button2).performClick();
        TestSupport.waitFor("the end", () -> text.getText().toString().equals("亲，我到站了。"));
        TestSupport.withServerFault(PalServer.failing, "GetD.asmx/GetLocation", () -> {
            screen.findViewById(R.id.button2).performClick();
            TestSupport.waitFor("the failure", () -> text.getText().toString().equals("获取位置失败，请稍后再试。"));
        });
    }

    /** ivTitleBtnLeft on the home screen, then the route screen it opens for result. */
    private static MainActivity routeScreen(PALMainActivity home) {
        // The home screen opens the route screen for a result; that request's intent is reused to
        // build the screen.
        home.findViewById(R.id.ivTitleBtnLeft).performClick();
        Intent asked = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MainActivity.class.getName(), asked.getComponent().getClassName());
        // Draining this queue matters because later checks read the next plain started activity,
        // e.g. the null check in the fee test.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // the same start, also kept as a plain one
        }
        return Robolectric.buildActivity(MainActivity.class, asked).setup().get();
    }

    /** The route screen in mode 2, with the one person I watch picked and that person's trips listed. */
    private static MainActivity watchedTrips(PALMainActivity home, int count) {
        MainActivity screen = routeScreen(home);
        screen.findViewById(R.id.btn_mode2).performClick();
        ListView users = screen.findViewById(R.id.lv_users);
        // Waits for exactly one watched person, then for exactly count trips of that person.
        TestSupport.waitFor("the people I watch", () -> users.getAdapter().getCount() == 1);
        users.performItemClick(null, 0, 0);
        ListView trips = screen.findViewById(R.id.lv_routines);
        TestSupport.waitFor("TA's trips", () -> trips.getAdapter().getCount() == count);
        return screen;
    }

    /** Hands the finished route screen's result to the home screen. */
    private static Intent handBack(PALMainActivity home, MainActivity screen) {
        // Only a finished route screen has a result; receiveResult pairs it with the original
        // request intent.
        assertTrue(screen.isFinishing());
        Intent result = shadowOf(screen).getResultIntent();
        shadowOf(home).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), result);
        return result;
    }

    /** Fires the scheduled alarm at the given position and runs the service its receiver starts. */
    private static <T extends Service> ServiceController<T> fixAt(String position, Class<T> service) throws Exception {
        // A null position leaves the last position in place.
        if (position != null) {
            System.setProperty("baidu.location", position);
        }
        // Sending the alarm's PendingIntent stands for the tick; the service its receiver starts
        // is then built and run once with startId 1.
        alarms().peekNextScheduledAlarm().operation.send();
        ServiceController<T> c = Robolectric.buildService(service, startedService(service)).create();
        c.startCommand(0, 1);
        return c;
    }

    private static Intent startedService(Class<?> service) {
        Intent[] i = new Intent[1];
        // Started-service intents of other classes are consumed and dropped while waiting.
        TestSupport.waitFor("the start of " + service.getSimpleName(), () -> (i[0] = shadowOf(app()).getNextStartedService()) != null
                && i[0].getComponent().getClassName().equals(service.getName()));
        return i[0];
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static boolean markerAt(BaiduMap map, double lat, double lon) {
        // Matches only a marker at exactly these coordinates, by LatLng equality.
        return map.getOverlayOptions().stream().anyMatch(o -> o instanceof MarkerOptions
                && ((MarkerOptions) o).getPosition().equals(new LatLng(lat, lon)));
    }

    private static PolylineOptions line(BaiduMap map) {
        // The first polyline on the map, or null while none is drawn.
        return (PolylineOptions) map.getOverlayOptions().stream().filter(o -> o instanceof PolylineOptions).findFirst().orElse(null);
    }

    /** A trip of the user, set up straight on the server with a fresh token. */
    private static String startTrip(String phone, String n, String from, String to) {
        // The login answer is semicolon-separated with the token first; this fresh login replaces
        // any token saved earlier for the phone.
        String token = TestSupport.post("pal_login.asmx/login", "userid", phone, "password", PW, "version", "1.0").split(";")[0];
        // Thirteen fixed digits plus n keep the id at 14 digits only while n is a single digit.
        String trip = phone + "2024010108000" + n;
        assertEquals("0", TestSupport.post("Set_Routine.asmx/set_routine", "userid", phone, "tolocation", to,
                "sroutineid", trip, "sjiange", "10", "fromlocation", from, "token", token));
        return trip;
    }

    private static void write(String phone, String trip, String lat, String lon, String where) {
        // Writes one point of the trip; the server answers "0" on success.
        assertEquals("0", TestSupport.post("writedata.asmx/WriteLocation", "sla", lat, "slo", lon, "sdt", "2024-01-01 08:00:00",
                "slocation", where, "suserid", phone, "sroutineid", trip, "sr", "15"));
    }

    /** The watcher asks to watch, the watched accepts (a "wjk" message answered "ok"). */
    private static void relate(String watcher, String watched) {
        TestSupport.post("WriteMessage.asmx/writemessage", "userid_from", watcher, "userid_to", watched,
                "message", "请求监护", "messagetype", "wjk", "nicheng", "鹿");
        // The message id is taken from the watched user's message list and then answered "ok".
        Matcher id = Pattern.compile("<id>(\\d+)</id>").matcher(list("pal_get_messageusers.asmx/get_messageusers", "suserid", watched));
        assertTrue(id.find());
        assertEquals("0", TestSupport.post("pal_update_message.asmx/update_message", "sid", id.group(1), "sreback", "ok"));
    }

    /** The trip's points on the server as "lat,lon,address", oldest first. */
    private static List<String> points(String trip) {
        // Groups rely on the three tags appearing in this order with nothing between them.
        return Pattern.compile("<sla>(.*?)</sla><slo>(.*?)</slo><slocation>(.*?)</slocation>")
                .matcher(list("pal_get_location.asmx/get_location", "sroutineid", trip)).results()
                .map(r -> r.group(1) + "," + r.group(2) + "," + r.group(3)).collect(Collectors.toList());
    }

    /** A list endpoint's file, read and deleted. */
    private static String list(String path, String... params) {
        // The list endpoint answers a file name; the file is fetched from xmls and deleted in
        // finally, even if reading it fails.
        String name = TestSupport.post(path, params);
        try (InputStream in = new URL("http://service.example/WebService/xmls/" + name + ".xml").openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            TestSupport.post("pal_delete_xmlfile.asmx/delete_xmlfile", "xmlfilename", name);
        }
    }
}
