/*
 * Robolectric tests for the desk SOS feature: Set_Desk_Sos loads the user's guardians and shows
 * the floating windows through MyWindowManager, MySosGetLocationService runs as the watchdog, and
 * SosLocationService texts the position to each guardian. Services are not run by themselves under
 * Robolectric, so the tests find the start intents the app issued and run those services by hand.
 * Every text is recorded by the AllSms shadow; each test installs a fresh default SmsManager so
 * that shadow applies, and cleanup restores it, destroys the watchdog and removes both windows,
 * which MyWindowManager keeps in static fields.
 */
package cn.alrelio.hushenbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.view.View;

import com.demo.floatwindowdemo.FloatWindowService;
import com.demo.floatwindowdemo.MyWindowManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import palserver.PalServer;

/** The desk SOS window, the SOS service and the texts to my guardians. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeskSosTest.AllSms.class)
public class DeskSosTest {

    /** Robolectric keeps only the last text: this one keeps each of them. */
    @Implements(SmsManager.class)
    public static class AllSms extends ShadowSmsManager {
        /**
         * Shared by all tests and cleared before each; a copy-on-write list lets the test iterate
         * while texts may still be added.
         */
        static final List<String[]> SENT = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void sendTextMessage(String to, String sc, String text, PendingIntent sent, PendingIntent delivered) {
            // Keeps the number and the body of every text, then calls the base shadow so its own
            // record stays in step.
            SENT.add(new String[] {to, text});
            super.sendTextMessage(to, sc, text, sent, delivered);
        }
    }

    private ServiceController<MySosGetLocationService> watchdog;
    private SmsManager saved;

    /** SmsManager.getDefault() is made once a run: this test's own one has the shadow above. */
    @Before
    public void recordTexts() {
        AllSms.SENT.clear();
        // Saved so cleanUp can put the original default instance back for other tests.
        saved = SmsManager.getDefault();
        // A new instance, made with a null context and the default subscription id, is created
        // under this class's shadow configuration, so its sends reach AllSms.
        ReflectionHelpers.setStaticField(SmsManager.class, "DEFAULT_INSTANCE", ReflectionHelpers.callConstructor(SmsManager.class,
                ClassParameter.from(Context.class, null), ClassParameter.from(int.class, SubscriptionManager.DEFAULT_SUBSCRIPTION_ID)));
    }

    @After
    public void cleanUp() {
        ReflectionHelpers.setStaticField(SmsManager.class, "DEFAULT_INSTANCE", saved);
        System.clearProperty("baidu.location");
        // Null in tests that never called startWatchdog.
        if (watchdog != null) {
            watchdog.destroy();
        }
        // The windows live in static fields and would otherwise stay attached into the next test.
        MyWindowManager.removeBigWindow(RuntimeEnvironment.getApplication());
        MyWindowManager.removeSmallWindow(RuntimeEnvironment.getApplication());
    }

    @Test
    public void bothGuardiansGetMyPositionFromTheDeskButton() throws Exception {
        String me = TestSupport.paidUser("pw1");
        String g1 = TestSupport.newUser("pw2");
        String g2 = TestSupport.newUser("pw3");
        ReplayTest.relate(g1, me);
        // Both guardians watch me, so both must receive a text.
        ReplayTest.relate(g2, me);
        // Latitude, longitude, accuracy and an address; each text is checked for the address and
        // both coordinates.
        System.setProperty("baidu.location", "30.12345,120.54321,25,杭州市西湖区文三路");
        PALMainActivity home = TestSupport.home(me, "pw1");
        home.findViewById(R.id.settings_desk_sos).performClick();
        Set_Desk_Sos sos = Robolectric.buildActivity(Set_Desk_Sos.class, TestSupport.nextStarted(home)).setup().get();
        sos.findViewById(R.id.setoff).performClick();
        // The on state appears only after the guardians have been loaded.
        TestSupport.waitFor("my guardians", () -> sos.findViewById(R.id.seton).getVisibility() == View.VISIBLE);
        assertTrue(MyWindowManager.smallWindow.isAttachedToWindow());
        // Guardians are stored as ";"-separated numbers; comparing sets ignores their order.
        assertEquals(new HashSet<>(Arrays.asList(g1, g2)), new HashSet<>(Arrays.asList(PalData.getJkwnumbers().split(";"))));
        // Set_Desk_Sos only asks for the watchdog to start; here it is actually run.
        startWatchdog();

        MyWindowManager.smallWindow.findViewById(R.id.btn_sos_small).performClick();
        // The small window opens the big one, whose SOS button closes it and starts the texting
        // service.
        MyWindowManager.bigWindow.findViewById(R.id.btn_sos).performClick();
        assertNull(MyWindowManager.bigWindow);
        ServiceController<SosLocationService> sosService = runStarted(SosLocationService.class);
        TestSupport.waitFor("the texts", () -> AllSms.SENT.size() >= 2);
        // A further second of looper time, then exactly two texts: no third one follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, AllSms.SENT.size());
        List<String> to = new ArrayList<>();
        for (String[] sms : AllSms.SENT) {
            to.add(sms[0]);
            assertTrue(sms[1], sms[1].contains("杭州市西湖区文三路") && sms[1].contains("30.12345") && sms[1].contains("120.54321"));
        }
        assertEquals(new HashSet<>(Arrays.asList(g1, g2)), new HashSet<>(to));
        assertEquals("杭州市西湖区文三路", PalData.getSosLocation());
        // The texting service stops itself after sending.
        assertTrue(shadowOf(sosService.get()).isStoppedBySelf());
    }

    @Test
    public void feeCheckAlarmPathBackAndOff() throws Exception {
        String poor = TestSupport.newUser("pw4");
        PALMainActivity home = TestSupport.home(poor, "pw4");
        // Clears earlier starts so the null check below refers to the settings click only.
        ReplayTest.drainStarted(home);
        home.findViewById(R.id.settings_desk_sos).performClick();
        assertEquals("亲，鹿费不足15元了，请充值。", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());

        String me = TestSupport.paidUser("pw5");
        String g = TestSupport.newUser("pw6");
        ReplayTest.relate(g, me);
        // The user is set directly, and Set_Desk_Sos is built without an intent, skipping the home
        // screen.
        PalData.setUserid(me);
        System.setProperty("baidu.location", "30.5,120.5,40"); // a GPS fix: the address comes from the geocoder
        Set_Desk_Sos sos = Robolectric.buildActivity(Set_Desk_Sos.class).setup().get();
        sos.findViewById(R.id.bt_start_service).performClick();
        TestSupport.waitFor("my guardians", () -> sos.findViewById(R.id.seton).getVisibility() == View.VISIBLE);
        assertEquals(g, PalData.getJkwnumbers());
        AlarmManager am = (AlarmManager) sos.getSystemService(Context.ALARM_SERVICE);
        // The arming schedules a repeating alarm every 10000 ms; sending its operation fires one
        // tick at once.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertEquals(10000, alarm.getIntervalMs());
        alarm.operation.send();
        // Idling delivers what the alarm's intent triggered on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        runStarted(SosLocationService.class);
        TestSupport.waitFor("the text", () -> AllSms.SENT.size() == 1);
        assertEquals(g, AllSms.SENT.get(0)[0]);
        // With no address in the fix, the text carries the coordinates to five decimals, so 30.5
        // appears as 30.50000.
        assertTrue(AllSms.SENT.get(0)[1], AllSms.SENT.get(0)[1].contains("纬度30.50000,经度120.50000附近"));

        // 返回 closes the big window only; off removes the small one and stops the services
        sos.findViewById(R.id.setoff).performClick();
        View small = MyWindowManager.smallWindow;
        small.findViewById(R.id.btn_sos_small).performClick();
        View big = MyWindowManager.bigWindow;
        // Attaching the window is posted, so the looper is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(big.isAttachedToWindow());
        big.findViewById(R.id.btn_back).performClick();
        assertNull(MyWindowManager.bigWindow);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(big.isAttachedToWindow());
        assertTrue(small.isAttachedToWindow());
        assertFalse("Y".equals(PalData.GET_GETSOSSERVICE()));
        // Waits for the watchdog's start request and consumes that intent.
        started(MySosGetLocationService.class);
        sos.findViewById(R.id.seton).performClick();
        assertNull(MyWindowManager.smallWindow);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(small.isAttachedToWindow());
        assertEquals(View.VISIBLE, sos.findViewById(R.id.setoff).getVisibility());
        assertEquals("NO", PalData.GET_ifshowsos());
        // The window service is stopped before the watchdog.
        assertEquals(FloatWindowService.class.getName(), nextStopped());
        assertEquals(MySosGetLocationService.class.getName(), nextStopped());
    }

    @Test
    public void guardianRequestFailureIsToldAndArmsNothing() {
        PalData.setUserid(TestSupport.newUser("pw7"));
        String path = "pal_get_jkw.asmx/get_jkw";
        // Both a failing and a dropped guardian request must end in the same toast and arm
        // nothing.
        for (Set<String> fault : List.of(PalServer.failing, PalServer.dropping)) {
            TestSupport.withServerFault(fault, path, () -> {
                // Cleared so the wait sees this round's toast, not one left by the previous fault.
                ShadowToast.reset();
                Set_Desk_Sos sos = Robolectric.buildActivity(Set_Desk_Sos.class).setup().get();
                sos.findViewById(R.id.setoff).performClick();
                TestSupport.waitFor("the failure", () -> "获取监护人失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
                // The progress dialog is closed even though the request failed.
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
                assertEquals(View.GONE, sos.findViewById(R.id.seton).getVisibility());
                assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
            });
        }
    }

    private static String nextStopped() {
        // If nothing was stopped, the call on null fails the test.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName();
    }

    /** Runs the watchdog that Set_Desk_Sos started. */
    private void startWatchdog() {
        // Kept in a field so cleanUp destroys it.
        watchdog = Robolectric.buildService(MySosGetLocationService.class, started(MySosGetLocationService.class))
                .create().startCommand(0, 1);
    }

    /** Runs the service once the app has started it. */
    private static <T extends Service> ServiceController<T> runStarted(Class<T> type) {
        return Robolectric.buildService(type, started(type)).create().startCommand(0, 1);
    }

    /** Waits for the app to start a service of that type, skipping others. */
    private static Intent started(Class<? extends Service> type) {
        // A one-slot array lets the lambda hand its result out.
        Intent[] found = new Intent[1];
        TestSupport.waitFor(type.getSimpleName(), () -> {
            // Intents of other types are consumed on the way, so later lookups no longer see them.
            while ((found[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (found[0].getComponent().getClassName().equals(type.getName())) {
                    return true;
                }
            }
            // Returning false makes waitFor try again until the start appears.
            return false;
        });
        return found[0];
    }
}
