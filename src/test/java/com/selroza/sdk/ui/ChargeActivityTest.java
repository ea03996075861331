/*
 * Drives the SDK's payment screen the way a game opens it: an Intent carrying an OrderInfo, the
 * after-discount flag and a ratio extra. setUp fills the static user and game fields, routes both
 * listener callbacks into events, runs AsyncTasks inline and clears the GetDataImpl singleton.
 * Tests that need chosen answers install a TestService, whose four pay calls all return its order
 * field. The helpers find views by resource name, click them and drain the main looper, so each
 * assertion sees the screen after its posted work has run.
 */
package com.selroza.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selroza.sdk.WancmsSDKAppService;
import com.selroza.sdk.dialog.IdentifyDialog;
import com.selroza.sdk.dialog.QrCodePayDialog;
import com.selroza.sdk.domain.ChannelMessage;
import com.selroza.sdk.domain.OnPaymentListener;
import com.selroza.sdk.domain.OrderInfo;
import com.selroza.sdk.domain.PaymentCallbackInfo;
import com.selroza.sdk.domain.PaymentErrorMsg;
import com.selroza.sdk.domain.ResultCode;
import com.selroza.sdk.domain.UserInfo;
import com.selroza.sdk.util.AppUtil;
import com.selroza.sdk.util.GetDataImpl;
import com.selroza.sdk.util.MResource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens ChargeActivity by Intent, as a game does, against the payment service stand-in. The
 * account data (balances 1000 ptb, 100 djq, 20 福利币, 100 畅玩币; coupons c10 and c5 usable)
 * comes from the stand-in's asset. Orders are 8折, so a 100 order with c10 preselected costs 72.
 */
@RunWith(RobolectricTestRunner.class)
public class ChargeActivityTest {
    /**
     * The message expected when a pay call reaches the default service and the order stays unpaid.
     * Tests compare it with the listener's error and with the toast.
     */
    private static final String UNPAID = "支付服务不可用，订单未支付";
    /**
     * Every paymentSuccess and paymentError argument, in arrival order. lastError reads the newest
     * one, and an empty list proves that no callback fired.
     */
    private final List<Object> events = new ArrayList<>();
    /**
     * The controller of the most recently opened screen, kept so a test can drive its lifecycle,
     * such as the pause and resume before an order check.
     */
    private ActivityController<ChargeActivity> controller;

    /** Test-only service: answers chosen by the test, the stand-in's answers otherwise. */
    static class TestService extends GetDataImpl {
        /**
         * The answer returned by every overridden pay call; it stays null until the test sets it.
         */
        ResultCode order;

        TestService(Context context) {
            super(context);
        }

        /**
         * The arguments are ignored, so only the order field decides what this charge returns.
         */
        @Override
        public ResultCode chargeTTB(String payType, double price, String username, String subUsername, String roleId, String serverId, double discount, double originalPrice, String gameid, String orderId, String uniqueId, String appid, String agentid, String productName, String productDesc, String cpOrderId, String attach, String cid, double deductionFlb, boolean flag, String sign) {
            return order;
        }

        /**
         * Returns the same fixed answer as the other pay calls.
         */
        @Override
        public ResultCode WxH5Pay(String payType, double price, String username, String subUsername, String roleId, String serverId, double discount, double originalPrice, String gameid, String orderId, String uniqueId, String appid, String agentid, String productName, String productDesc, String cpOrderId, String attach, String cid, double deductionFlb, boolean flag, String sign) {
            return order;
        }

        /**
         * Returns the same fixed answer as the other pay calls.
         */
        @Override
        public ResultCode alipayH5Pay(String payType, double price, String username, String subUsername, String roleId, String serverId, double discount, double originalPrice, String gameid, String orderId, String uniqueId, String appid, String agentid, String productName, String productDesc, String cpOrderId, String attach, String cid, double deductionFlb, boolean flag, String sign) {
            return order;
        }

        /**
         * Returns the same fixed answer, which the QR test fills with a payment URL.
         */
        @Override
        public ResultCode qrCodePay(String payType, double price, String username, String subUsername, String roleId, String serverId, double discount, double originalPrice, String gameid, String orderId, String uniqueId, String appid, String agentid, String productName, String productDesc, String cpOrderId, String attach, String cid, double deductionFlb, boolean flag, String sign) {
            return order;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Runs AsyncTask bodies on the calling thread, so work started by a click is done before
        // the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The screen shows the username from these statics and writes the balance back into
        // userinfo. A fresh UserInfo in each test keeps one test's balance out of the next.
        WancmsSDKAppService.userinfo = new UserInfo();
        WancmsSDKAppService.userinfo.username = "player1";
        WancmsSDKAppService.userinfo.subUsername = "sub1";
        WancmsSDKAppService.gameid = "g1";
        WancmsSDKAppService.agentid = "a1";
        WancmsSDKAppService.appid = "app1";
        // No channel type by default; only the purchase-conversion test sets one.
        AppUtil.mChannelType = null;
        // A static listener, so every screen opened within one test reports into the same events
        // list.
        ChargeActivity.paymentListener = new OnPaymentListener() {
            @Override
            public void paymentSuccess(PaymentCallbackInfo info) {
                events.add(info);
            }

            @Override
            public void paymentError(PaymentErrorMsg msg) {
                events.add(msg);
            }
        };
        // Clearing the singleton makes each test start on the default service unless it installs
        // its own.
        useService(null);
    }

    private TestService useService(TestService service) throws Exception {
        // Reflection replaces the private static field instance of GetDataImpl; passing null
        // clears it.
        Field instance = GetDataImpl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, service);
        return service;
    }

    private TestService testService(ResultCode order) throws Exception {
        // Built on the application context and installed before a screen opens, so that screen's
        // pay calls reach it.
        TestService service = useService(new TestService(RuntimeEnvironment.getApplication()));
        service.order = order;
        return service;
    }

    /**
     * price is the original price and the discount of 0.8 makes every order 8折.
     * afterDiscountDeduction travels as is_ldyzhe and decides whether 福利币 come off the discounted
     * amount or the original one.
     */
    private ChargeActivity open(double price, boolean afterDiscountDeduction) {
        OrderInfo order = new OrderInfo();
        order.productName = "月卡";
        order.originalPrice = price;
        order.discount = 0.8;
        order.cpOderId = "cp-1";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChargeActivity.class)
                .putExtra("order_info", order)
                .putExtra("is_ldyzhe", afterDiscountDeduction)
                .putExtra("is_bybt_ratio", "1");
        // setup() takes the screen through create, start and resume; the controller is kept for
        // later lifecycle calls.
        controller = Robolectric.buildActivity(ChargeActivity.class, intent).setup();
        return controller.get();
    }

    private static View view(ChargeActivity a, String id) {
        // Resolves the id from its resource name through MResource, then finds the view on the
        // screen.
        return a.findViewById(MResource.getIdByName(a, "id", id));
    }

    private static String text(ChargeActivity a, String id) {
        return ((TextView) view(a, id)).getText().toString();
    }

    private static void idle(long millis) {
        // The paused main looper runs posted work only when it is idled. idleFor also moves the
        // clock forward, so delayed posts such as the order check can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void click(ChargeActivity a, String id) {
        view(a, id).performClick();
        // Idling with zero time runs everything the click posted without moving the clock.
        idle(0);
    }

    private static void pickChannel(ChargeActivity a, int channelId) {
        ListView list = (ListView) view(a, "lv_pay");
        // Searches the adapter for the channel id instead of using a fixed position, because the
        // list leaves some channels out. performItemClick fires the item listener the way a tap
        // would.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ChannelMessage) list.getAdapter().getItem(i)).channelId == channelId) {
                list.performItemClick(null, i, i);
            }
        }
    }

    private static void tapCoupon(ChargeActivity a, int child) {
        ExpandableListView coupons = (ExpandableListView) view(a, "deduction_elv");
        // The group is expanded first so that its children have flat positions; child n then sits
        // at flat position n + 1, after the group header.
        coupons.expandGroup(0);
        coupons.performItemClick(null, child + 1, child);
        idle(0);
    }

    /** Picks the channel, taps pay and confirms the pay dialog; returns the dialog's message. */
    private static String pay(ChargeActivity a, int channelId) {
        pickChannel(a, channelId);
        click(a, "btn_pay");
        // The pay button opens a confirmation dialog, and callers check the amount and currency in
        // its message.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = String.valueOf(shadowOf(dialog).getMessage());
        // Pressing the positive button confirms the payment; the idle that follows runs the
        // service call and the handling of its result.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        return message;
    }

    private PaymentErrorMsg lastError() {
        // Casts the newest event, so a success as the last event fails the cast.
        return (PaymentErrorMsg) events.get(events.size() - 1);
    }

    @Test
    public void opensOrderWithAccountCouponsAndChannels() {
        ChargeActivity a = open(100, false);
        assertEquals("购买道具：月卡", text(a, "tv_productName"));
        assertEquals("￥100.0", text(a, "tv_originalPrice"));
        assertEquals("账号: player1", text(a, "tv_username"));
        assertEquals("8.0折", text(a, "tv_discount"));
        assertEquals("福利币： 20.0", text(a, "tv_fulibi"));
        // After the screen opens, the account's 1000 platform coins appear in the static user
        // info.
        assertEquals(1000, WancmsSDKAppService.userinfo.ttb, 0);
        // c10 preselected: (100 - 10) * 0.8
        assertEquals("￥72.0", text(a, "tv_realPrice"));
        assertEquals("已优惠¥28.0", text(a, "tv_discounted"));
        // 18 is the part of the 28 saving beyond the c10 coupon: (100 - 10) * 0.2.
        assertEquals("- ¥ 18.0", text(a, "tv_discount_money"));
        assertEquals(4, ((ExpandableListView) view(a, "deduction_elv")).getExpandableListAdapter().getChildrenCount(0));
        // Channel 6 of the seven is never offered.
        assertEquals(6, ((ListView) view(a, "lv_pay")).getAdapter().getCount());
        assertTrue(events.isEmpty());

        // In landscape the screen loads its own layout, with the same views.
        RuntimeEnvironment.setQualifiers("+land");
        ChargeActivity landscape = open(100, false);
        assertEquals("￥72.0", text(landscape, "tv_realPrice"));
        assertEquals(6, ((ListView) view(landscape, "lv_pay")).getAdapter().getCount());
    }

    @Test
    public void unpickAndPickCouponRecalculates() {
        ChargeActivity a = open(100, false);
        // Tapping the preselected c10 unpicks it, giving 100 * 0.8 = 80. Tapping the second child
        // then picks c5, giving (100 - 5) * 0.8 = 76.
        tapCoupon(a, 0);
        assertEquals("￥80.0", text(a, "tv_realPrice"));
        tapCoupon(a, 1);
        assertEquals("￥76.0", text(a, "tv_realPrice"));
    }

    @Test
    public void flbSwitchDeductsAndRestores() {
        ChargeActivity a = open(100, false);
        // Turning 福利币 on takes all 20 off before the discount, (100 - 10 - 20) * 0.8 = 56; turning
        // it off again restores 72.
        click(a, "rl_flb");
        assertEquals("-￥20.0", text(a, "tv_flb_deduction"));
        assertEquals("￥56.0", text(a, "tv_realPrice"));
        click(a, "rl_flb");
        assertEquals("-￥0.0", text(a, "tv_flb_deduction"));
        assertEquals("￥72.0", text(a, "tv_realPrice"));
    }

    @Test
    public void helpDialogNamesTheDeductionRule() {
        // Both values of the flag are tried, because the dialog's text depends on it.
        for (boolean after : new boolean[]{false, true}) {
            ChargeActivity a = open(100, after);
            click(a, "iv_help_d");
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("支付说明", ((TextView) dialog.findViewById(MResource.getIdByName(a, "id", "tv_title"))).getText().toString());
            assertEquals(after ? "当前福利币抵扣为折后实付抵扣" : "当前福利币抵扣为折前原价抵扣",
                    ((TextView) dialog.findViewById(MResource.getIdByName(a, "id", "tv_content"))).getText().toString());
            // The dialog has no cancel button, and confirm dismisses it.
            assertEquals(View.GONE, dialog.findViewById(MResource.getIdByName(a, "id", "tv_cancel")).getVisibility());
            dialog.findViewById(MResource.getIdByName(a, "id", "tv_confirm")).performClick();
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void pickingVoucherChannelShowsUndiscountedAmount() {
        ChargeActivity a = open(100, false);
        // Voucher channel 4 drops the 8折, giving 100 - 10 = 90, and hides the discount row; going
        // back to channel 1 restores 72.
        pickChannel(a, 4);
        assertEquals("￥90.0", text(a, "tv_realPrice"));
        assertEquals(View.GONE, view(a, "rl_discount").getVisibility());
        pickChannel(a, 1);
        assertEquals("￥72.0", text(a, "tv_realPrice"));
    }

    @Test
    public void platformCoinReachesServiceUnpaid() {
        ChargeActivity a = open(100, false);
        // 72 yuan is shown as 720 platform coins at 10 per yuan. With no paid answer the listener
        // gets -1 and the screen closes.
        assertTrue(pay(a, 1).contains("720.0 平台币"));
        assertEquals(-1, lastError().code);
        assertEquals(UNPAID, lastError().msg);
        assertEquals(UNPAID, ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void voucherSendsUndiscountedAmountUnpaid() {
        ChargeActivity a = open(100, false);
        assertTrue(pay(a, 4).contains("90.0 代金券"));
        // The voucher path passes the service's own code on.
        assertEquals(0, lastError().code);
        assertTrue(a.isFinishing());
    }

    @Test
    public void changwanCoinReachesServiceUnpaidWithOrderId() {
        ChargeActivity a = open(100, false);
        // 畅玩币 are charged one per yuan, so the amount is 72. The order id is then checked to be
        // the fixed prefix followed by 17 digits.
        assertTrue(pay(a, 9).contains("72.0 畅玩币"));
        assertEquals(-1, lastError().code);
        assertTrue(a.orderInfo.orderId, a.orderInfo.orderId.matches("yxldydjq\\d{17}"));
    }

    @Test
    public void wechatH5LoadsPageThenChecksOrderOnReturn() throws Exception {
        ChargeActivity a = open(100, false);
        // The first pass uses the default service, so no page URL comes back and the click ends
        // with the unpaid error.
        pickChannel(a, 5);
        click(a, "btn_pay");
        assertEquals(UNPAID, lastError().msg);

        // The second pass installs an answer of code 1 that carries a page URL.
        testService(new ResultCode(1, null, "https://pay.game.example/wx"));
        a = open(100, false);
        pickChannel(a, 5);
        click(a, "btn_pay");
        WebView wv = (WebView) view(a, "wv_content");
        assertEquals("https://pay.game.example/wx", shadowOf(wv).getLastLoadedUrl());
        // The Referer header is the URL's scheme and host followed by a slash.
        assertEquals("https://pay.game.example/", shadowOf(wv).getLastAdditionalHttpHeaders().get("Referer"));
        // Returning to the screen starts an order check. Idling one second of clock time lets it
        // run, and it reports 充值失败.
        controller.pause().resume();
        idle(1000);
        assertEquals("充值失败", lastError().msg);
        assertTrue(a.isFinishing());

        // The pay helper with native pay on: a refused order reaches the listener.
        testService(new ResultCode(-1, "下单失败", null));
        // useNativePay is a static switch, so the finally block restores it to keep it out of
        // other tests.
        WancmsSDKAppService.useNativePay = true;
        try {
            // The task finishes inline because of the executor override in setUp.
            new WebPayTask(open(100, false)).execute();
            idle(0);
        } finally {
            WancmsSDKAppService.useNativePay = false;
        }
        assertEquals("下单失败", lastError().msg);
    }

    @Test
    public void alipayH5OpensPayPageThenChecksOrder() throws Exception {
        testService(new ResultCode(1, null, "https://pay.game.example/ali"));
        ChargeActivity a = open(100, false);
        pickChannel(a, 7);
        click(a, "btn_pay");
        // Alipay opens its page as a separate activity for a result, with request code 400.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AlipayH5WebActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(400, started.requestCode);

        AlipayH5WebActivity page = Robolectric.buildActivity(AlipayH5WebActivity.class, started.intent).setup().get();
        // Backing out of the page sets result 600; handing that result to the screen starts the
        // order check.
        page.onBackPressed();
        assertEquals(600, shadowOf(page).getResultCode());
        shadowOf(a).receiveResult(started.intent, 600, null);
        idle(1000);
        assertEquals(-1, lastError().code);
        assertEquals("充值失败", lastError().msg);
        assertTrue(a.isFinishing());
    }

    @Test
    public void qrCodeShownThenOrderCheckedOnClose() throws Exception {
        // The answer's URL becomes the bitmap shown in QrCodePayDialog.
        testService(new ResultCode(1, null, "weixin://wxpay/bizpayurl?pr=abc"));
        ChargeActivity a = open(100, false);
        pickChannel(a, 8);
        click(a, "btn_pay");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof QrCodePayDialog);
        ImageView qr = dialog.findViewById(MResource.getIdByName(a, "id", "iv_qr_code"));
        assertNotNull(((BitmapDrawable) qr.getDrawable()).getBitmap());
        // Closing the dialog checks the order, and with no paid answer the check fails.
        dialog.findViewById(MResource.getIdByName(a, "id", "tv_close")).performClick();
        idle(0);
        assertEquals("充值失败", lastError().msg);
        assertTrue(a.isFinishing());
    }

    @Test
    public void zeroAmountSkipsChannelsAndUsesZeroPay() {
        // c10 is capped at the price 8, leaving nothing to pay.
        ChargeActivity a = open(8, false);
        assertEquals("￥0.0", text(a, "tv_realPrice"));
        // With nothing to pay, the channel section is hidden and pay goes straight to the
        // zero-amount path, whose order id starts with yxzero.
        assertEquals(View.GONE, view(a, "rl_pay_way").getVisibility());
        click(a, "btn_pay");
        assertEquals(-1, lastError().code);
        assertTrue(a.orderInfo.orderId.startsWith("yxzero"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void backButtonAndKeyCancelWithMinus5() {
        ChargeActivity a = open(100, false);
        // The back icon and the Back key both cancel with -5. The second screen adds exactly one
        // event, so there are two in all.
        click(a, "iv_back");
        assertEquals(-5, lastError().code);
        assertTrue(a.isFinishing());

        a = open(100, false);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(-5, lastError().code);
        assertEquals(2, events.size());
    }

    @Test
    public void realNameAndUnder18Refusals() throws Exception {
        // Code -21 from the charge gives the listener -1 and opens the real-name form, and the
        // screen stays open until the form is sent.
        TestService service = testService(new ResultCode(-21, "请先实名认证", null));
        ChargeActivity a = open(100, false);
        pay(a, 1);
        assertEquals(-1, lastError().code);
        Dialog form = ShadowDialog.getLatestDialog();
        assertTrue(form instanceof IdentifyDialog);
        assertTrue(form.isShowing());
        assertFalse(a.isFinishing());
        ((EditText) form.findViewById(MResource.getIdByName(a, "id", "et_real_name"))).setText("张三");
        ((EditText) form.findViewById(MResource.getIdByName(a, "id", "et_id_card"))).setText("11010519491231002X");
        // Sending the filled form reports success in a toast and closes the screen.
        form.findViewById(MResource.getIdByName(a, "id", "tv_submit")).performClick();
        idle(0);
        assertEquals("实名认证成功", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());

        // The same service now answers -22; an under-18 notice appears, and confirming it closes
        // the screen.
        service.order = new ResultCode(-22, "未成年", null);
        a = open(100, false);
        pay(a, 1);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您还未满18周岁", String.valueOf(shadowOf(notice).getTitle()));
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(a.isFinishing());
    }

    @Test
    public void paidPlatformCoinReportsPurchaseConversion() throws Exception {
        // Code 1 counts as paid. With the DouYin channel type set, the success also appears in the
        // ConvertReportHelper log.
        testService(new ResultCode(1, "ok", null));
        AppUtil.mChannelType = AppUtil.ChannelType.DouYin;
        ChargeActivity a = open(100, false);
        pay(a, 1);
        PaymentCallbackInfo info = (PaymentCallbackInfo) events.get(0);
        assertEquals("购买成功", info.msg);
        // The money reported is the 72 actually paid after coupon and discount, not the original
        // 100.
        assertEquals(72.0, info.money, 0);
        assertEquals("sub1", info.subUserName);
        assertTrue(ShadowLog.getLogsForTag("ConvertReportHelper").get(0).msg.contains("success=true"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void refusalsBeforeTheService() {
        ChargeActivity a = open(100, false);
        // After the second coupon is tapped, both the 福利币 switch and the voucher channel are
        // refused by toast before any service call.
        tapCoupon(a, 1);
        click(a, "rl_flb");
        assertEquals("此抵用券不支持福利币", ShadowToast.getTextOfLatestToast());
        pickChannel(a, 4);
        click(a, "btn_pay");
        assertEquals("此抵扣券不支持代金券，请重新选择抵扣券", ShadowToast.getTextOfLatestToast());

        // (200 - 10) * 0.8 = 152 yuan needs 1520 platform coins; the account has 1000.
        a = open(200, false);
        pickChannel(a, 1);
        click(a, "btn_pay");
        assertEquals("平台币不足！10平台币 = 1元", ShadowToast.getTextOfLatestToast());
        assertTrue(events.isEmpty());
        // The refusals fire no callback and leave the screen open.
        assertFalse(a.isFinishing());
    }

    @Test
    public void afterDiscountDeductionTakesFlbOffTheDiscountedAmount() {
        // 折后实付抵扣: (100 - 10) * 0.8 - 20 = 52, where 折前原价抵扣 gives 56 (see flbSwitchDeductsAndRestores).
        ChargeActivity a = open(100, true);
        click(a, "rl_flb");
        assertEquals("￥52.0", text(a, "tv_realPrice"));
        // Capped at what is still payable: (20 - 10) * 0.8 = 8 of the 20 福利币.
        a = open(20, true);
        click(a, "rl_flb");
        assertEquals("-￥8.0", text(a, "tv_flb_deduction"));
        assertEquals("￥0.0", text(a, "tv_realPrice"));
    }
}
