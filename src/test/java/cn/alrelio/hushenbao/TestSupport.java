package cn.alrelio.hushenbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.alipay.sdk.app.PayTask;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import palserver.PalServer;

/** Helpers the tests share: the server stand-in, waiting on the app's threads, users. */
final class TestSupport {
    private static final AtomicLong NEXT_PHONE = new AtomicLong(13000000000L + (System.nanoTime() / 1000) % 900000000L);

    private TestSupport() {
    }

    /** Starts the server stand-in and, once a run, the start screen that reads the start-up config. */
    static void startServer() {
        PalServer.start();
        if (PalData.GET_Alipay_private() == null) {
            WelcomActivity welcome = Robolectric.buildActivity(WelcomActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            waitFor("the start-up config", () -> PalData.GET_Alipay_private() != null);
            shadowOf(welcome).getNextStartedActivity();
        }
    }

    /** A phone number no other test has used in this run. */
    static String newPhone() {
        return String.valueOf(NEXT_PHONE.incrementAndGet());
    }

    /** Runs the main looper until the condition holds; the app's HTTP runs on its own threads. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next screen the activity opened, waiting for it. */
    static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor("a next screen", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** A form POST straight to the server stand-in, for setting up data; answers VALUE. */
    static String post(String path, String... namesAndValues) {
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < namesAndValues.length; i += 2) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(namesAndValues[i]).append('=').append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL("http://service.example/WebService/" + path).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            try (InputStream in = c.getInputStream()) {
                String xml = new String(in.readAllBytes(), "UTF-8");
                String value = xml.replaceAll("(?s).*<string[^>]*>(.*)</string>.*", "$1");
                return xml.contains("<string") && !xml.contains("</string>") ? "" : value.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A registered user with the given password. */
    static String newUser(String password) {
        startServer();
        String phone = newPhone();
        assertEquals("0", post("WriteUserinfo.asmx/writeuserinfo", "sphonenumber", phone, "snicheng", "鹿" + phone.substring(7),
                "spassword", password, "spic", "no"));
        return phone;
    }

    /** Logs in through PALLogin as a person would and returns the screen it opens. */
    static Intent login(String phone, String password) {
        ActivityController<PALLogin> controller = Robolectric.buildActivity(PALLogin.class).setup();
        PALLogin login = controller.get();
        ((EditText) login.findViewById(R.id.login_user_edit)).setText(phone);
        ((EditText) login.findViewById(R.id.login_passwd_edit)).setText(password);
        login.findViewById(R.id.login).performClick();
        return nextStarted(login);
    }

    /** Logs in and opens the home screen with the saved token and state. */
    static PALMainActivity home(String phone, String password) {
        Intent next = login(phone, password);
        assertEquals(PALMainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(PALMainActivity.class, next).setup().get();
    }

    /** Runs the step with the server answering 500 (failing) or no answer (dropping) at the method path. */
    static void withServerFault(Set<String> how, String path, Runnable step) {
        how.add(path);
        try {
            step.run();
        } finally {
            how.remove(path);
        }
    }

    /**
     * Recharges a user through the Alipay screen with the Alipay stand-in switched to paid (test code
     * alone sets that switch), then logs in again so that the saved state passes the fee check.
     */
    static void rechargePaid(String phone, String password, String jine) {
        PayTask.testPaid = true;
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), AliPayActivity.class)
                    .putExtra("jine", jine).putExtra("phonenumber", phone).putExtra("jilima", "");
            AliPayActivity pay = Robolectric.buildActivity(AliPayActivity.class, intent).setup().get();
            pay.findViewById(R.id.btn_alipay_pay).performClick();
            waitFor("the recharge", pay::isFinishing);
        } finally {
            PayTask.testPaid = false;
        }
        assertNotNull(login(phone, password));
    }

    /** A user whose balance passes the fee check, logged in. */
    static String paidUser(String password) {
        String phone = newUser(password);
        rechargePaid(phone, password, "20");
        return phone;
    }
}
