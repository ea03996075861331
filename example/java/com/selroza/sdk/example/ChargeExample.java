/*
 * Plays the game's side of a purchase: it fills the static WancmsSDKAppService session and the
 * static ChargeActivity.paymentListener, then opens ChargeActivity with an OrderInfo extra. The
 * session and listener must be set before the activity is built, since the screen reads them while
 * it sets up. The labels and payment channels the screen shows are printed, then pay is tapped and
 * the confirm dialog's positive button pressed. Either listener method reports the outcome, and
 * the last print tells whether the screen finished.
 */
package com.selroza.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.selroza.sdk.WancmsSDKAppService;
import com.selroza.sdk.domain.ChannelMessage;
import com.selroza.sdk.domain.OnPaymentListener;
import com.selroza.sdk.domain.OrderInfo;
import com.selroza.sdk.domain.PaymentCallbackInfo;
import com.selroza.sdk.domain.PaymentErrorMsg;
import com.selroza.sdk.ui.ChargeActivity;
import com.selroza.sdk.util.MResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * A game's part for the payment screen, under Robolectric: fill the SDK session, listen for the
 * result, open ChargeActivity for an order and pay it with platform coins. The payment service
 * is the stand-in in stubs/, which never charges. Run: mvn -B -q test -Dtest=ChargeExample
 */
@RunWith(RobolectricTestRunner.class)
public class ChargeExample {

    @Test
    public void payForAnOrder() {
        // Robolectric host: the screen's service calls run in line on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // Static session fields read by the payment screen and its service calls; they stay set
        // for later code in the same process.
        WancmsSDKAppService.userinfo.username = "player1";
        WancmsSDKAppService.userinfo.subUsername = "player1-role";
        WancmsSDKAppService.gameid = "1001";
        WancmsSDKAppService.agentid = "default";
        WancmsSDKAppService.appid = "1001";
        // Static, so it receives the result of whichever ChargeActivity runs next; one of its two
        // methods prints the outcome.
        ChargeActivity.paymentListener = new OnPaymentListener() {
            @Override
            public void paymentSuccess(PaymentCallbackInfo info) {
                System.out.println("paymentSuccess: " + info.msg + " ￥" + info.money + " for " + info.subUserName);
            }

            @Override
            public void paymentError(PaymentErrorMsg error) {
                System.out.println("paymentError: code " + error.code + " " + error.msg + " ￥" + error.money);
            }
        };

        OrderInfo order = new OrderInfo();
        order.productName = "300 元宝";
        order.productDesc = "300 元宝";
        // The price the screen displays in tv_originalPrice.
        order.originalPrice = 30;
        order.cpOderId = "cp-20240001";
        order.roleId = "r1";
        order.serverId = "s1";
        // The order travels as an extra under "order_info" beside "is_bybt_ratio", so OrderInfo
        // must be Serializable or Parcelable for putExtra to accept it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChargeActivity.class)
                .putExtra("order_info", order)
                .putExtra("is_bybt_ratio", "1");
        // setup() runs the lifecycle through resume, so the views are filled and the channel list
        // has its adapter before they are read.
        ChargeActivity screen = Robolectric.buildActivity(ChargeActivity.class, intent).setup().get();

        for (String id : new String[]{"tv_productName", "tv_username", "tv_originalPrice", "tv_fulibi", "tv_realPrice"}) {
            // Looks up each view id by its resource name; each view must be a TextView or the cast
            // throws.
            System.out.println("shown: " + ((TextView) screen.findViewById(MResource.getIdByName(screen, "id", id))).getText());
        }
        ListView channels = screen.findViewById(MResource.getIdByName(screen, "id", "lv_pay"));
        for (int i = 0; i < channels.getAdapter().getCount(); i++) {
            // The adapter's items are ChannelMessage objects; the first one is the channel
            // selected for payment.
            System.out.println("channel: " + ((ChannelMessage) channels.getAdapter().getItem(i)).name);
        }

        // The first channel (platform coin) is selected: tap pay and confirm.
        screen.findViewById(MResource.getIdByName(screen, "id", "btn_pay")).performClick();
        // Runs the posted work so the confirm dialog is shown before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        // The most recently shown dialog; if pay did not show one, this is null and the next line
        // throws.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Newlines are replaced so the message prints on one line.
        System.out.println("confirm: " + shadowOf(confirm).getMessage().toString().replace('\n', ' '));
        // Confirms the payment; the idle after it runs the service call and its callbacks, which
        // run in line because of the executor override above.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("screen closed: " + screen.isFinishing());
    }
}
