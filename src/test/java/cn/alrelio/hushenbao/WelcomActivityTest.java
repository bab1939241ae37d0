/*
 * Robolectric tests that drive the launcher WelcomActivity and the MyCover screen against a local
 * server started through TestSupport. Each case seeds the "saveUserNamePwd" preferences, runs the
 * activity, then advances the main looper's virtual clock past the splash or cover delay. It then
 * checks which activity was started next, the PalData values and any toast. The started-activity
 * queue belongs to the application and is shared between tests, so freshStart and coverLoaded
 * empty it before each case is judged.
 */
package cn.alrelio.hushenbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import palserver.PalServer;

/** The launcher, offline and against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WelcomActivityTest {

    @Test
    public void offlineStartToastsAndGoesNowhere() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the launcher is made to see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        WelcomActivity welcome = Robolectric.buildActivity(WelcomActivity.class).setup().get();
        // Three seconds is past the 2 s that launch() waits, so any next screen the launcher
        // scheduled while offline would already have been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("亲，没联网哟~", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    /** Server up, no saved prefs, nothing queued from an earlier screen. */
    private static void freshStart(String palversion, String username) {
        TestSupport.startServer();
        // clear() drops whatever an earlier test saved, and putString with null removes that key.
        // commit() writes synchronously, so the launcher reads these values at once.
        RuntimeEnvironment.getApplication().getSharedPreferences("saveUserNamePwd", Context.MODE_PRIVATE).edit().clear()
                .putString("palversion", palversion).putString("username", username).commit();
        // Without this, a start left over from an earlier test would be read as this launch's next
        // screen.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** Runs the launcher as its host does and returns the screen it opens after the 2 s splash. */
    private static Intent launch() {
        WelcomActivity welcome = Robolectric.buildActivity(WelcomActivity.class).setup().get();
        // Two seconds of virtual time lets the splash's delayed step run. The activity must also
        // be finishing afterwards, so the splash does not stay on the back stack.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = TestSupport.nextStarted(welcome);
        assertEquals(true, welcome.isFinishing());
        return next;
    }

    private static String prefs(String key) {
        // Returns null for a key that was never saved.
        return RuntimeEnvironment.getApplication().getSharedPreferences("saveUserNamePwd", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void firstRunReadsTheConfigAndOpensThePublicHome() {
        freshStart(null, null);
        // Both fields are emptied first, so the assertions below prove the launch filled them from
        // the server's reply.
        PalData.SET_Alipay_seller(null);
        PalData.SET_palversion(null);
        Intent next = launch();
        System.out.println("WelcomActivity opened " + next.getComponent().getClassName());
        assertEquals(MyMainActivity.class.getName(), next.getComponent().getClassName());
        // The config reply is one semicolon-separated line: field 7 must reach PalData as the
        // seller and field 8 as the version.
        String[] config = TestSupport.post("pal_get_sysbaseinfo.asmx/get_sysbaseinfo").split(";");
        assertEquals(config[7], PalData.GET_Alipay_seller());
        assertEquals(config[8], PalData.GET_palversion());
        // With no version saved, the launcher writes "1.0" on first run.
        assertEquals("1.0", prefs("palversion"));
        assertEquals("RUNNING", PalData.GET_isrunning());
        // The opened screen is built from the very intent the launcher sent, to check that it
        // starts.
        Robolectric.buildActivity(MyMainActivity.class, next).setup();
    }

    @Test
    public void knownUserOpensCoverOrLoginByTheServersFlag() {
        // The cover flag is read from stubs/server/config.properties when the server starts and the
        // server offers no way to change it: the running config decides which branch is taken here.
        TestSupport.startServer();
        // Field 0 of the same reply is the cover flag, and only "yes" leads to MyCover.
        String cover = TestSupport.post("pal_get_sysbaseinfo.asmx/get_sysbaseinfo").split(";")[0];
        freshStart("1.0", TestSupport.newPhone());
        assertEquals((cover.equals("yes") ? MyCover.class : PALLogin.class).getName(), launch().getComponent().getClassName());
        assertEquals("RUNNING", PalData.GET_isrunning());

        // otherwise PALLogin: no proper saved number, or a saved older version (which is updated)
        freshStart("1.0", "1380013800");
        assertEquals(PALLogin.class.getName(), launch().getComponent().getClassName());
        // This branch leaves the run state at "SHENGJI" rather than "RUNNING".
        assertEquals("SHENGJI", PalData.GET_isrunning());
        // A saved version of "0.9", older than the "1.0" in the reply, also gives PALLogin and is
        // overwritten.
        freshStart("0.9", TestSupport.newPhone());
        assertEquals(PALLogin.class.getName(), launch().getComponent().getClassName());
        assertEquals("1.0", prefs("palversion"));
    }

    @Test
    public void coverShowsThePictureThenLoginAfterSixSecondsOrOnJump() {
        TestSupport.startServer();
        // 跳过 (the word is its picture) is hidden until the cover step is done
        View skip = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.mycover, null);
        // Inflated without an activity, the layout itself starts the jump button invisible.
        assertEquals(View.INVISIBLE, skip.findViewById(R.id.ibjump).getVisibility());
        MyCover waited = coverLoaded();
        BitmapDrawable pic = (BitmapDrawable) waited.findViewById(R.id.imageview_mycover).getBackground();
        assertEquals(64, pic.getBitmap().getWidth());
        // At 5900 ms nothing has started yet; 200 ms more makes 6100 ms, so the 6 s timer fires in
        // between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5900));
        assertNull(shadowOf(waited).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(PALLogin.class.getName(), shadowOf(waited).getNextStartedActivity().getComponent().getClassName());

        MyCover jumped = coverLoaded();
        // Clicking jump starts login at once and finishes the cover.
        jumped.findViewById(R.id.ibjump).performClick();
        assertEquals(PALLogin.class.getName(), shadowOf(jumped).getNextStartedActivity().getComponent().getClassName());
        assertEquals(true, jumped.isFinishing());
        // Seven seconds is past the 6 s timer, so a second PALLogin start would show here if the
        // timer still ran after the jump.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertNull(shadowOf(jumped).getNextStartedActivity());
    }

    @Test
    public void configAnswered500OrLostToastsAndStays() {
        // The same check runs once for each server fault set, each with fresh preferences.
        for (Set<String> how : List.of(PalServer.failing, PalServer.dropping)) {
            freshStart("1.0", TestSupport.newPhone());
            TestSupport.withServerFault(how, "pal_get_sysbaseinfo.asmx/get_sysbaseinfo", () -> {
                // Reset so a toast from an earlier pass is not mistaken for this one.
                ShadowToast.reset();
                WelcomActivity welcome = Robolectric.buildActivity(WelcomActivity.class).setup().get();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                // The failure toast is polled for instead of read straight after the 2 s idle.
                TestSupport.waitFor("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
                assertEquals("网络连接失败，请稍后再试", ShadowToast.getTextOfLatestToast());
                // The loading dialog must be dismissed once the config request fails.
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
                assertNull(shadowOf(welcome).getNextStartedActivity());
            });
        }
    }

    @Test
    public void splashOrCoverLeftByBackOpensNothing() {
        freshStart(null, null);
        // Dialogs are counted first so that only those shown after leaving are compared.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // (not shown: its fade-in would let the 2 s pass at once here)
        WelcomActivity welcome = Robolectric.buildActivity(WelcomActivity.class).create().start().resume().get();
        // Back is pressed before the 2 s delay, and the 3 s idle then shows that the pending step
        // neither loads nor navigates.
        welcome.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("no loading dialog after leaving", dialogs, ShadowDialog.getShownDialogs().size());
        assertNull(shadowOf(welcome).getNextStartedActivity());

        ActivityController<MyCover> cover = Robolectric.buildActivity(MyCover.class).setup();
        coverLoaded(cover.get());
        cover.get().onBackPressed();
        // The cover is taken through its full teardown before its 6 s timer would fire, and the 7
        // s idle checks that nothing starts afterwards.
        cover.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertNull(shadowOf(cover.get()).getNextStartedActivity());
    }

    private static MyCover coverLoaded() {
        return coverLoaded(Robolectric.buildActivity(MyCover.class).setup().get());
    }

    private static MyCover coverLoaded(MyCover cover) {
        View pic = cover.findViewById(R.id.imageview_mycover);
        // The picture arrives later, so its background is polled until it is set.
        TestSupport.waitFor("the cover picture", () -> pic.getBackground() != null);
        assertNotNull(((BitmapDrawable) pic.getBackground()).getBitmap());
        assertEquals(View.VISIBLE, cover.findViewById(R.id.ibjump).getVisibility());
        // Clears the shared queue so that callers see only starts made after the cover finished
        // loading.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return cover;
    }
}
