/*
 * Drives the relation screens through Robolectric against the stub server: one user looks another
 * up in AddJianHu and sends a request, the other accepts or declines it in DealMessage, and the
 * result is read from both users' list screens. Screen hand-offs go through open, which drains
 * earlier starts, clicks and builds the next activity from the intent that click started. Toast
 * checks compare against the shown-toast count, so an older toast with the same text cannot pass.
 * toldAndClosed wraps one service path in a server fault and expects an error toast and a
 * dismissed dialog.
 */
package cn.alrelio.hushenbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import palserver.PalServer;

/** Relations (AddJianHu, RelationsActivity, DealMessage). */
@RunWith(RobolectricTestRunner.class)
public class RelationsTest {
    /**
     * One password is shared by every user these tests create, so each sign-in in a test can use
     * it.
     */
    private static final String PW = "pw5566";

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    /** Clicks a view of one screen and builds the screen it opens, which must be of the given class. */
    static <T extends Activity> T open(Activity from, int id, Class<T> cls) {
        // Drained first so the intent read after the click comes from this click and not from an
        // earlier start, such as the home screen's own.
        drain(from);
        from.findViewById(id).performClick();
        Intent next = TestSupport.nextStarted(from);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** Forgets the screens opened so far (the start screen's too). */
    static void drain(Activity a) {
        // Reads and drops started intents until none is left; the empty loop body is deliberate.
        while (shadowOf(a).getNextStartedActivity() != null) {
        }
    }

    /** Waits for a new toast with this text. */
    static void toastAfter(int shown, String text) {
        // The count check rejects a toast already shown before the action, even if its text
        // matches.
        TestSupport.waitFor("toast " + text,
                () -> ShadowToast.shownToastCount() > shown && text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void click(Activity a, int id, String toast) {
        int shown = ShadowToast.shownToastCount();
        a.findViewById(id).performClick();
        toastAfter(shown, toast);
    }

    static ListView list(Activity a, int id, int rows) {
        ListView lv = (ListView) a.findViewById(id);
        // Waits for the list to load with exactly this many rows; an exact count also waits out a
        // stale list of another size.
        TestSupport.waitFor(rows + " rows", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == rows);
        return lv;
    }

    static String rowText(ListView lv, int position, int id) {
        // Builds a fresh row without a recycled view, so the text comes only from that position.
        View row = lv.getAdapter().getView(position, null, lv);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void pick(ListView lv, int position) {
        // The position is passed as the item id too, so the screen's item click sees the row
        // selected.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
    }

    private static ShadowSmsManager.TextSmsParams lastSms() {
        // Reads the last SMS recorded by Robolectric's SmsManager shadow, where requests also go
        // out as texts.
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /** Opens 发现 -> 消息 as this user and accepts the one request there, from the given user. */
    private static void accept(String user, String from, String text) {
        // Signs in as the user and opens DealMessage from the home screen; exactly one request
        // must be waiting, from the given sender and starting with the given text.
        DealMessage deal = open(TestSupport.home(user, PW), R.id.dealmessage, DealMessage.class);
        ListView messages = list(deal, R.id.adviceListView, 1);
        assertEquals(from, rowText(messages, 0, R.id.name));
        assertTrue(rowText(messages, 0, R.id.message).startsWith(text));
        pick(messages, 0);
        click(deal, R.id.bt_ok, "亲，该条消息已处理好。");
        TextView tip = (TextView) deal.findViewById(R.id.tip);
        // Accepting empties the list, which the screen reports through its tip text.
        TestSupport.waitFor("the empty list", () -> tip.getText().toString().equals("没有新消息."));
    }

    @Test
    public void askToWatchAcceptedShowsOnBothSidesLists() {
        String b = TestSupport.newUser(PW);
        String c = TestSupport.newUser(PW);
        // a is a paid user, because the next test shows a plain new user is stopped by the fee
        // check.
        String a = TestSupport.paidUser(PW);

        // A: 我 -> 位置关系设置 -> 添加新的位置关系; looks B up and asks to see B's position.
        RelationsActivity relations = open(TestSupport.home(a, PW), R.id.RelationsActivity, RelationsActivity.class);
        list(relations, R.id.adviceListView, 0);
        AddJianHu add = open(relations, R.id.add_new, AddJianHu.class);
        EditText phone = (EditText) add.findViewById(R.id.edt_phonenumber);
        phone.setText(b);
        add.findViewById(R.id.img_chazhao).performClick();
        TextView nicheng = (TextView) add.findViewById(R.id.nicheng);
        // The request is only sent after the look-up has filled in the nickname, the number, a
        // line break and 鹿 plus the number from index 7 on.
        TestSupport.waitFor("the nickname", () -> nicheng.getText().toString().equals(b + "\n鹿" + b.substring(7)));
        click(add, R.id.bt_ask, "发送成功.");
        assertEquals(b, lastSms().getDestinationAddress());
        assertTrue(lastSms().getText().startsWith("亲，我希望在平安鹿中能看到你的位置"));
        // ... and asks C to see A's position.
        phone.setText(c);
        // b2 switches the request type, which shows in the SMS text the second recipient receives.
        add.findViewById(R.id.b2).performClick();
        click(add, R.id.bt_ask, "发送成功.");

        // B: 发现 -> 消息: the request from A, accepted. B's relations screen: B sees nobody; A sees B.
        accept(b, a, "亲，我希望在平安鹿中能看到你的位置");
        // Built without an intent, so it shows the user accept last signed in, here b.
        RelationsActivity relB = Robolectric.buildActivity(RelationsActivity.class).setup().get();
        list(relB, R.id.adviceListView, 0);
        assertEquals(a, rowText(list(relB, R.id.lv_jkw, 1), 0, R.id.name));
        // C accepts too.
        accept(c, a, "亲，我希望你在平安鹿中能看到我的位置");

        // A's lists: A sees B, C sees A, on both screens; asking again is refused.
        PALMainActivity homeA = TestSupport.home(a, PW);
        RelationsActivity relA = open(homeA, R.id.RelationsActivity, RelationsActivity.class);
        ListView watched = list(relA, R.id.adviceListView, 1);
        assertEquals(b, rowText(watched, 0, R.id.name));
        // The time column of a watched row shows that user's nickname.
        assertEquals("鹿" + b.substring(7), rowText(watched, 0, R.id.time));
        assertEquals(c, rowText(list(relA, R.id.lv_jkw, 1), 0, R.id.name));
        AddJianHu addA = open(homeA, R.id.add_jianhu, AddJianHu.class);
        assertEquals(b, rowText(list(addA, R.id.adviceListView, 1), 0, R.id.name));
        assertEquals(c, rowText(list(addA, R.id.lv_jkw, 1), 0, R.id.name));
        ((EditText) addA.findViewById(R.id.edt_phonenumber)).setText(b);
        // Asking b again is refused because the relation already exists.
        click(addA, R.id.bt_ask, "亲，你们已经加了这个关系了~");
    }

    @Test
    public void declineLookupAndChecks() {
        // Fee short: neither the add screen's request nor the relations screen's add goes on.
        String c = TestSupport.newUser(PW);
        PALMainActivity homeC = TestSupport.home(c, PW);
        AddJianHu addC = open(homeC, R.id.add_jianhu, AddJianHu.class);
        ((EditText) addC.findViewById(R.id.edt_phonenumber)).setText(TestSupport.newPhone());
        // A new user is stopped by the fee check on both the request button and the add entry of
        // the relations screen.
        click(addC, R.id.bt_ask, "亲，鹿费不足15元了，请充值。");
        RelationsActivity relC = open(homeC, R.id.RelationsActivity, RelationsActivity.class);
        // Clears what relC started while being built, so the null check below can only see a start
        // caused by the click.
        drain(relC);
        click(relC, R.id.add_new, "亲，鹿费不足15元了，请充值。");
        assertNull(shadowOf(relC).getNextStartedActivity());

        String b = TestSupport.newUser(PW);
        String a = TestSupport.paidUser(PW);
        AddJianHu add = open(TestSupport.home(a, PW), R.id.add_jianhu, AddJianHu.class);
        EditText phone = (EditText) add.findViewById(R.id.edt_phonenumber);
        // A 7-digit number is refused before any request goes out.
        phone.setText("1380013");
        click(add, R.id.bt_ask, "亲，请输入手机号码~");
        String stranger = TestSupport.newPhone();
        phone.setText(stranger);
        add.findViewById(R.id.img_chazhao).performClick();
        TextView nicheng = (TextView) add.findViewById(R.id.nicheng);
        // An unregistered number is shown as the number followed by the not-registered text.
        TestSupport.waitFor("the unknown number", () -> nicheng.getText().toString().equals(stranger + "，亲，此号还没有注册平安鹿."));

        // A asks B to watch A (b2); B declines.
        phone.setText(b);
        add.findViewById(R.id.b2).performClick();
        click(add, R.id.bt_ask, "发送成功.");
        assertEquals(b, lastSms().getDestinationAddress());
        assertTrue(lastSms().getText().startsWith("亲，我希望你在平安鹿中能看到我的位置"));

        DealMessage deal = open(TestSupport.home(b, PW), R.id.dealmessage, DealMessage.class);
        ListView messages = list(deal, R.id.adviceListView, 1);
        // Declining before a message is picked is refused with a prompt to choose one.
        click(deal, R.id.bt_no, "亲，请先选择要处理的信息。");
        pick(messages, 0);
        click(deal, R.id.bt_no, "亲，该条消息已处理好。");
        TextView tip = (TextView) deal.findViewById(R.id.tip);
        TestSupport.waitFor("the empty list", () -> tip.getText().toString().equals("没有新消息."));
        // Queries the server directly: after the decline the relation check between a and b gives
        // "0".
        assertEquals("0", TestSupport.post("pal_get_ifhasjianhuwo.asmx/get_ifhasjianhuwo", "suserid", a, "sid", b));
    }

    /** With the method path failing or dropped, the screen the step opens or uses tells the error and closes its new dialog. */
    static void toldAndClosed(Set<String> broken, String path, String toast, Supplier<Activity> step) {
        // The toast count and latest dialog are taken before the fault, so only a toast and dialog
        // from this step count.
        int shown = ShadowToast.shownToastCount();
        Dialog before = ShadowDialog.getLatestDialog();
        TestSupport.withServerFault(broken, path, () -> {
            step.get();
            TestSupport.waitFor("toast " + toast,
                    () -> ShadowToast.shownToastCount() > shown && ShadowToast.getTextOfLatestToast().startsWith(toast));
            Dialog d = ShadowDialog.getLatestDialog();
            // The step must have opened its own dialog, and it must be dismissed once the error is
            // shown.
            assertNotSame(before, d);
            TestSupport.waitFor("the closed dialog", () -> !d.isShowing());
        });
    }

    @Test
    public void failedListsAreToldAndTheirDialogsClose() {
        String a = TestSupport.newUser(PW);
        TestSupport.login(a, PW);
        // Builds a new relations screen for each call, so each fault meets a fresh load.
        Supplier<Activity> relations = () -> Robolectric.buildActivity(RelationsActivity.class).setup().get();
        toldAndClosed(PalServer.failing, "pal_get_users.asmx/get_users", "err is :", relations);
        toldAndClosed(PalServer.dropping, "pal_get_users.asmx/get_users", "err is :", relations);
        toldAndClosed(PalServer.failing, "pal_get_jianhuwo.asmx/get_jianhuwo", "err is :", relations);
        // DealMessage is given the user id as an extra, while RelationsActivity is built without
        // one.
        Intent deal = new Intent(RuntimeEnvironment.getApplication(), DealMessage.class).putExtra("userid", a);
        toldAndClosed(PalServer.failing, "pal_get_messageusers.asmx/get_messageusers", "err is :",
                () -> Robolectric.buildActivity(DealMessage.class, deal).setup().get());
    }

    @Test
    public void getWebserviceAnswersItsOwnCall() {
        String a = TestSupport.newUser(PW);
        UserinfoService users = new UserinfoService();
        MessageService messages = new MessageService();
        // A healthy call returns the raw reply, which ends with the closing string tag.
        assertTrue(users.GetWebservice(a, "1", "").endsWith("</string>"));
        assertTrue(messages.GetWebservice(a, "1", "").endsWith("</string>"));
        // Faulting only the get_users path is enough to make both services return null.
        TestSupport.withServerFault(PalServer.failing, "pal_get_users.asmx/get_users", () -> {
            assertNull(users.GetWebservice(a, "1", ""));
            assertNull(messages.GetWebservice(a, "1", ""));
        });
    }
}
