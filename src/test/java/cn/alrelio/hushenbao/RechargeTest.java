/*
 * Drives the recharge screens through Robolectric against the stub server that setUp starts.
 * PayWay checks the number and amount and looks up the recipient, then hands off to AliPayActivity
 * or the BestPay MainActivity. Each outcome is checked on the server's message query, its SMS log
 * and the records list. Success is forced by the static PayTask.testPaid flag and by results
 * handed back as if the BestPay plugin returned them, while TestSupport.withServerFault makes
 * single service paths fail or drop. Hand-offs are followed by taking each started intent and
 * building the activity it names.
 */
package cn.alrelio.hushenbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.bestpay.plugin.Plugin;
import com.example.listview_net.ChongZhiAdapter;
import com.example.listview_net.ChongZhiRecordsItem;
import com.example.listview_net.ImageDownloadItem;
import com.example.listview_net.ImageDownloadThread;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.Set;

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

/** Recharge through PayWay, Alipay and BestPay, and the records screen. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {

    @Before
    public void setUp() {
        // Runs before every test, so each test talks to a started server and creates its own fresh
        // users instead of sharing accounts.
        TestSupport.startServer();
    }

    /**
     * Follows a hand-off: checks that the started intent targets the expected class, so a wrong
     * screen fails here with a clear message, then builds and sets up that activity from the same
     * intent so it sees the extras the previous screen put in.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Builds PayWay without an intent and fills both inputs, so a test can press any of its
     * buttons straight away; the empty and too-short inputs are left to the caller.
     */
    private static PayWay payWay(String phone, String jine) {
        PayWay pay = Robolectric.buildActivity(PayWay.class).setup().get();
        ((EditText) pay.findViewById(R.id.et_phonenumber)).setText(phone);
        ((EditText) pay.findViewById(R.id.et_jine)).setText(jine);
        return pay;
    }

    private static void toast(String text) {
        // Waits until the latest toast has exactly this text; an older toast with the same text
        // also satisfies it, so callers reset ShadowToast when a text repeats.
        TestSupport.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void alipayRechargeFromMePageRaisesBalanceAndIsListed() throws Exception {
        String payer = TestSupport.newUser("pw1");
        String to = TestSupport.newUser("pw2");
        // Uploads the same stub picture for payer and recipient, Base64-encoded, so the recipient
        // look-up below has a picture to fetch; each upload must answer "0".
        String pic = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get("stubs/server/images/1.jpg")));
        for (String phone : new String[] {payer, to}) {
            assertEquals("0", TestSupport.post("Receivepics.asmx/receivepics", "ImagefileName", phone, "image", pic));
        }

        PALMainActivity home = TestSupport.home(payer, "pw1");
        home.findViewById(R.id.img_friends).performClick();
        home.findViewById(R.id.chongzhi).performClick();
        // Clicking chongzhi on the me page must start PayWay; open fails if it starts anything
        // else.
        PayWay pay = open(PayWay.class, TestSupport.nextStarted(home));
        ((EditText) pay.findViewById(R.id.et_phonenumber)).setText(to);
        ImageView img = pay.findViewById(R.id.img);
        // Kept so the wait below can tell when the look-up has replaced the placeholder with a
        // downloaded bitmap.
        Drawable placeholder = img.getDrawable();
        pay.findViewById(R.id.chazhao).performClick();
        TextView nicheng = pay.findViewById(R.id.nicheng);
        // The look-up shows the number, a line break, then 鹿 followed by the number from index 7
        // on; for 13800138000 that is "13800138000\n鹿8000".
        TestSupport.waitFor("the recipient", () -> nicheng.getText().toString().equals(to + "\n鹿" + to.substring(7)));
        TestSupport.waitFor("the recipient's picture", () -> img.getDrawable() != placeholder
                && ((BitmapDrawable) img.getDrawable()).getBitmap() != null);
        // The recipient block only becomes visible, and the Alipay button only enabled, after a
        // successful look-up.
        assertEquals(View.VISIBLE, pay.findViewById(R.id.rl).getVisibility());
        assertTrue(pay.findViewById(R.id.im_alipay).isEnabled());
        ((EditText) pay.findViewById(R.id.et_jine)).setText("20");
        pay.findViewById(R.id.im_alipay).performClick();
        // PayWay closes itself as soon as it has started the Alipay screen.
        assertTrue(pay.isFinishing());

        AliPayActivity ali = open(AliPayActivity.class, TestSupport.nextStarted(pay));
        assertEquals(to, ((TextView) ali.findViewById(R.id.tv_alipay_to)).getText().toString());
        assertEquals("20元", ((TextView) ali.findViewById(R.id.tv_alipay_jine)).getText().toString());
        // The static flag makes the stubbed PayTask report a paid order; it is cleared in finally
        // so a failure here cannot leave later tests paying.
        PayTask.testPaid = true;
        try {
            ali.findViewById(R.id.btn_alipay_pay).performClick();
            TestSupport.waitFor("the recharge", ali::isFinishing);
        } finally {
            PayTask.testPaid = false;
        }
        // The recipient gets a notice naming the payer, the channel and the amount.
        assertEquals("平安鹿会员" + payer + " 通过支付宝给您的平安鹿鹿费账户充值20元，请查收。【平安鹿】", PalServer.lastSmsTo(to));

        // Signing in as the recipient shows that the balance became 20 and the state is normal.
        PALMainActivity toHome = TestSupport.home(to, "pw2");
        toHome.findViewById(R.id.img_friends).performClick();
        assertEquals("20", ((TextView) toHome.findViewById(R.id.jine)).getText().toString());
        assertEquals("我的鹿况:正常", ((TextView) toHome.findViewById(R.id.state)).getText().toString());
        toHome.findViewById(R.id.ChongZhiRecords).performClick();
        ChongZhiRecordsActivity records = open(ChongZhiRecordsActivity.class, TestSupport.nextStarted(toHome));
        ListView lv = records.findViewById(R.id.lv_chongzhi);
        // The list loads in the background, so the test waits for an adapter holding exactly the
        // one recharge.
        TestSupport.waitFor("the records", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
        // Builds a fresh row with no view to recycle, so its fields come only from this record.
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("20", ((TextView) row.findViewById(R.id.chongzhijine)).getText().toString());
        assertEquals(to, ((TextView) row.findViewById(R.id.chongzhigei)).getText().toString());
        assertEquals(payer, ((TextView) row.findViewById(R.id.chongzhiren)).getText().toString());
        assertEquals("支付宝", ((TextView) row.findViewById(R.id.payway)).getText().toString());
    }

    /**
     * With testPaid left false the stubbed PayTask reports no payment: a failure toast, the button
     * enabled again, the screen kept open, and no record or SMS on the server.
     */
    @Test
    public void alipayUnpaidOrUnsavedRechargesNothing() {
        String to = TestSupport.newUser("pw");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AliPayActivity.class)
                .putExtra("jine", "20").putExtra("phonenumber", to).putExtra("jilima", "");
        AliPayActivity ali = Robolectric.buildActivity(AliPayActivity.class, intent).setup().get();
        View btn = ali.findViewById(R.id.btn_alipay_pay);
        btn.performClick();
        toast("支付失败");
        assertTrue(btn.isEnabled());
        assertFalse(ali.isFinishing());
        // The recipient's message query gives the same reply it gives a user who has had no
        // recharge.
        assertEquals("0;0;2", TestSupport.post("FindNewMes.asmx/findnewmes", "userid", to));
        assertTrue(PalServer.smsTo(to).isEmpty());

        // paid, but to a number that is not registered: the server refuses the record
        String nobody = TestSupport.newPhone();
        // Reuses the intent with an unregistered number; testPaid is then set so payment succeeds
        // and only the record step fails.
        intent.putExtra("phonenumber", nobody);
        AliPayActivity lost = Robolectric.buildActivity(AliPayActivity.class, intent).setup().get();
        PayTask.testPaid = true;
        try {
            lost.findViewById(R.id.btn_alipay_pay).performClick();
            // This toast ends in ".1", unlike the record-failure toast the BestPay screen shows
            // below.
            toast("亲，充值记录保存失败，请联系客服.1");
        } finally {
            PayTask.testPaid = false;
        }
        assertFalse(lost.isFinishing());
        // No SMS is sent when the record is refused.
        assertTrue(PalServer.smsTo(nobody).isEmpty());
    }

    @Test
    public void bestPayPaidRecordsAndNotifies() {
        String payer = TestSupport.newUser("pw1");
        String to = TestSupport.newUser("pw2");
        TestSupport.login(payer, "pw1");
        PayWay pay = payWay(to, "20");
        pay.findViewById(R.id.yizhifupay).performClick();
        // Picking 翼支付 on PayWay starts the BestPay screen, which shows the recipient and amount it
        // was given.
        com.example.bestpaytest.MainActivity best = open(com.example.bestpaytest.MainActivity.class, TestSupport.nextStarted(pay));
        assertEquals(to, ((TextView) best.findViewById(R.id.to)).getText().toString());
        assertEquals("20", ((TextView) best.findViewById(R.id.amount)).getText().toString());

        // the order service refuses an order without the merchant key
        String key = PalData.GET_Bestpay_key();
        // Clears the merchant key so the order request is refused; the key is put back in finally
        // so later orders and tests have it.
        PalData.SET_Bestpay_key("");
        try {
            best.findViewById(R.id.button).performClick();
            toast("下单失败");
        } finally {
            PalData.SET_Bestpay_key(key);
        }
        // A refused order must not have opened the plugin's pay screen; plugin also consumes any
        // screens started for result up to here.
        assertNull(plugin(best));

        // the plugin answers a failure: 确定 records nothing
        answer(best, "支付失败");
        assertFalse(best.isFinishing());
        assertEquals("0;0;2", TestSupport.post("FindNewMes.asmx/findnewmes", "userid", to));

        answer(best, "支付成功");
        TestSupport.waitFor("the recharge", best::isFinishing);
        // After a successful payment the recipient's reply changes to "0;20;0" and exactly one
        // notice SMS is sent.
        assertEquals("0;20;0", TestSupport.post("FindNewMes.asmx/findnewmes", "userid", to));
        List<String> sms = PalServer.smsTo(to);
        assertEquals(1, sms.size());
        assertEquals("平安鹿会员" + payer + " 通过翼支付给您的平安鹿鹿费账户充值20元，请查收。【平安鹿】", sms.get(0));
    }

    @Test
    public void bestPayRecordOrNoticeFailureReleasesTheScreen() {
        String to = TestSupport.newUser("pw");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.example.bestpaytest.MainActivity.class)
                .putExtra("jine", "20").putExtra("phonenumber", to).putExtra("jilima", "");
        com.example.bestpaytest.MainActivity best = Robolectric.buildActivity(com.example.bestpaytest.MainActivity.class, intent).setup().get();
        // the record service answers 500, then drops the connection: the dialog goes, the user is told
        for (Set<String> fault : List.of(PalServer.failing, PalServer.dropping)) {
            TestSupport.withServerFault(fault, "pal_insert_chongzhi.asmx/insert_chongzhi", () -> {
                // Cleared because both rounds expect the same toast text, so the first round's
                // toast would satisfy the second wait at once.
                ShadowToast.reset();
                answer(best, "支付成功");
                toast("亲，充值记录保存失败，请联系客服.");
            });
            // The progress dialog must be dismissed and the screen kept open, so the user can try
            // again.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertFalse(best.isFinishing());
        }
        // Neither faulty round recorded anything for the recipient.
        assertEquals("0;0;2", TestSupport.post("FindNewMes.asmx/findnewmes", "userid", to));

        // recorded, but the notice SMS is lost: the screen still closes
        TestSupport.withServerFault(PalServer.dropping, "pal_insert_sendsms.asmx/insert_sendsms", () -> {
            // Only the SMS path drops, so the record succeeds and the screen still closes, with a
            // toast saying the notice was not sent.
            answer(best, "支付成功");
            TestSupport.waitFor("the screen to close", best::isFinishing);
        });
        assertEquals("亲，充值已记录，短信通知发送失败.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("0;20;0", TestSupport.post("FindNewMes.asmx/findnewmes", "userid", to));
        // The reply shows the recharge recorded, but the SMS log stays empty.
        assertTrue(PalServer.smsTo(to).isEmpty());
    }

    @Test
    public void recordsServiceAnswersThisCallsReply() {
        String user = TestSupport.newUser("pw");
        // Calls the records service directly: GetWebservice fetches the raw reply and GetXmlValue
        // extracts its value.
        ChongZhiRecordsService service = new ChongZhiRecordsService();
        String file = service.GetXmlValue(service.GetWebservice(user, "0", user));
        // The file is passed as the assertion message so a failure prints what came back; a
        // healthy call gives a non-empty value other than "orignal".
        assertTrue(file, file.length() > 0 && !file.equals("orignal"));
        TestSupport.withServerFault(PalServer.failing, "pal_get_users.asmx/get_users",
                () -> assertEquals("orignal", service.GetXmlValue(service.GetWebservice(user, "0", user))));
    }

    @Test
    public void recordRowReusedBeforeItsPictureArrivesKeepsTheNewPicture() {
        Context ctx = RuntimeEnvironment.getApplication();
        // late points at a picture that must be downloaded; cached already has a bitmap in the
        // loader's cache.
        ChongZhiRecordsItem late = new ChongZhiRecordsItem(), cached = new ChongZhiRecordsItem();
        late.url = "http://service.example/WebService/images/" + TestSupport.newPhone() + ".jpg";
        cached.url = "http://service.example/WebService/images/" + TestSupport.newPhone() + ".jpg";
        ImageDownloadThread loader = ImageDownloadThread.getInstance(ctx);
        Bitmap mine = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        ImageDownloadThread.cache.put(cached.url, mine);
        // Both items go in one list so a single row can be bound to the first and then recycled
        // for the second.
        ChongZhiAdapter adapter = new ChongZhiAdapter(ctx, List.of(late, cached));
        ListView lv = new ListView(ctx);
        View row = adapter.getView(0, null, lv);
        // Binding position 1 with the row from position 0 must reuse that same view; the rest of
        // the test depends on it.
        assertSame(row, adapter.getView(1, row, lv));
        // a download queued after the first one: once it is cached, the first one's answer is posted
        ImageDownloadItem after = new ImageDownloadItem();
        after.imageUrl = "http://service.example/WebService/images/" + TestSupport.newPhone() + ".jpg";
        loader.downloadWithCache(after);
        TestSupport.waitFor("the downloads", () -> ImageDownloadThread.cache.containsKey(after.imageUrl));
        // Runs the callbacks posted to the main thread, including whatever the first download
        // posted for the recycled row.
        shadowOf(Looper.getMainLooper()).idle();
        // The row must still show the cached bitmap it was bound to last, not the late download's
        // picture.
        assertSame(mine, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.photo)).getDrawable()).getBitmap());
    }

    /** The plugin's pay screen the activity started for result, if any. */
    private static Intent plugin(Activity activity) {
        // Reads the started-for-result intents one at a time and skips any whose action is not the
        // plugin's pay action; each intent read is consumed, and null means none was started.
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (Plugin.ACTION_PAY.equals(started.intent.getAction())) {
                return started.intent;
            }
        }
        return null;
    }

    /** Orders, takes the plugin screen the order opens, hands back its answer and taps 确定. */
    private static void answer(com.example.bestpaytest.MainActivity best, String result) {
        // Each call places a new order; the array carries the found intent out of the lambda,
        // which cannot assign a local variable.
        best.findViewById(R.id.button).performClick();
        Intent[] plugin = new Intent[1];
        TestSupport.waitFor("the plugin", () -> (plugin[0] = plugin(best)) != null);
        // The order passes the amount from the intent on to the plugin.
        assertEquals("20", plugin[0].getStringExtra("ORDERAMOUNT"));
        // Delivers RESULT_OK with the given result as if the plugin screen had returned it; the
        // activity must then show that result in an alert dialog.
        shadowOf(best).receiveResult(plugin[0], Activity.RESULT_OK, new Intent().putExtra("result", result));
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dlg);
        assertEquals(result, shadowOf(dlg).getMessage().toString());
        // Pressing the positive button is what decides whether anything is recorded.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void payWayChecksInputAndLooksUpTheRecipient() {
        // "1380013" has only 7 digits, so every button must refuse it with the same toast, keep
        // the recipient block hidden and start no screen.
        PayWay pay = payWay("1380013", "20");
        for (int id : new int[] {R.id.chazhao, R.id.im_alipay, R.id.yizhifupay}) {
            ShadowToast.reset();
            pay.findViewById(id).performClick();
            assertEquals("亲，请输入手机号码.", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(View.GONE, pay.findViewById(R.id.rl).getVisibility());
        assertNull(shadowOf(pay).getNextStartedActivity());

        String nobody = TestSupport.newPhone();
        ((EditText) pay.findViewById(R.id.et_phonenumber)).setText(nobody);
        pay.findViewById(R.id.chazhao).performClick();
        TextView nicheng = pay.findViewById(R.id.nicheng);
        // The look-up answers in the background, so the test waits for any text and then checks it
        // is the not-registered message.
        TestSupport.waitFor("the look-up", () -> nicheng.getText().length() > 0);
        assertEquals("该手机号码还没有注册平安鹿，请分享平安鹿下载地址并注册", nicheng.getText().toString());
        // An unregistered recipient keeps the Alipay button disabled.
        assertFalse(pay.findViewById(R.id.im_alipay).isEnabled());

        // the look-up answers 500, then drops the connection: the screen says it failed
        for (Set<String> fault : List.of(PalServer.failing, PalServer.dropping)) {
            // Cleared each round so the wait sees this round's text and not the previous one.
            nicheng.setText("");
            TestSupport.withServerFault(fault, "pal_get_nicheng.asmx/get_nicheng", () -> {
                pay.findViewById(R.id.chazhao).performClick();
                TestSupport.waitFor("the look-up", () -> nicheng.getText().length() > 0);
            });
            // Both a 500 answer and a dropped connection give the same network-failure message.
            assertEquals("网络连接失败，请稍后再试", nicheng.getText().toString());
        }

        ((EditText) pay.findViewById(R.id.et_jine)).setText(" ");
        for (int id : new int[] {R.id.im_alipay, R.id.yizhifupay}) {
            ShadowToast.reset();
            pay.findViewById(id).performClick();
            assertEquals("亲，请输入充值金额.", ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(pay).getNextStartedActivity());
        assertFalse(pay.isFinishing());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network makes the look-up stop at the no-network toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        pay.findViewById(R.id.chazhao).performClick();
        assertEquals("亲，没有联网哟.", ShadowToast.getTextOfLatestToast());
    }
}
