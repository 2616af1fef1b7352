/*
 * Robolectric tests that drive the SIM data-card screens against a DataCardServer started through
 * StubServers. They cover the card page and its package list, the free claim, buying through
 * BuyHZProductActivity and PayWithBrandActivity with either pay brand, a failed order, and the
 * used-up-data dialog raised by DataCardManager. setUp seeds one card and a signed-in account,
 * then waits until the cloud session has filled in the default device's ICCID, so every test
 * starts with the card already linked. Screens are chained by hand: each test takes the intent the
 * previous activity started and builds the next activity from it. tearDown clears the forced
 * Alipay result and releases the DataCardManager singleton so neither carries into the next test.
 */
package com.car.control.cloud;

import static com.car.control.TestCarControlApplication.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.car.cloud.DeviceInfo;
import com.car.control.R;
import com.car.control.util.DataCardManager;
import com.car.control.wxapi.WXPayEntryActivity;
import com.car.entity.PackageEntity;
import com.car.stubs.DataCardServer;
import com.car.stubs.StubServers;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The SIM data card: card page, packages, free claim, buying and paying, usage alerts, against the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DataCardTest {
    /**
     * The account is saved with this identity in setUp, and the Alipay test checks that new orders
     * carry it as their trader.
     */
    static final String UID = "wx-union-1";
    static final String SN = "SN0001";
    /**
     * The only card the billing server knows; failedOrderCreationIsShown uses a different ICCID so
     * that order creation fails.
     */
    static final String ICCID = "89860012345678901234";
    static final String IMEI = "861234567890123";

    DataCardServer billing;
    /**
     * Plain activity that hosts the card page and serves as the context for DataCardManager and
     * for string lookups.
     */
    Activity host;

    @Before
    public void setUp() {
        billing = StubServers.start().dataCard();
        // Clears cards and orders left by earlier tests, so orders().size() and orders().get(0)
        // see only this test's orders.
        billing.reset();
        billing.addCard(ICCID, IMEI, SN);
        CloudConfig.AccountSettings account = CloudConfig.getAccountSettings();
        account.unionId = UID;
        account.nickname = "Driver";
        // Saved before the device list is set; orders created later are expected to carry this
        // union id as their trader.
        account.save();
        DeviceInfo device = new DeviceInfo();
        device.serialNum = SN;
        // Only the serial number is given here; the await below passes once the session has filled
        // in the ICCID for this serial.
        CloudConfig.getCloudSession().setDevices(new ArrayList<>(Collections.singletonList(device)));
        // The session asks the data-card service for the default device's IMEI and ICCID.
        await(() -> {
            DeviceInfo d = CloudConfig.getCloudSession().getDefaultDevice();
            return d != null && ICCID.equals(d.iccid);
        });
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // A forced Alipay result left over from one test would turn the unpaid-order test's
        // failure branch into a success.
        PayTask.setResultForTest(null);
        // Only the usage-alert test creates the manager, so the instance may be null here.
        if (DataCardManager.getInstance() != null) {
            DataCardManager.getInstance().release();
        }
    }

    static String text(View root, int id) {
        // If the id is absent, getText throws a NullPointerException; if the view is not a
        // TextView, the cast throws. Either way the test fails at once.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** The data-card page as CarCloudView makes it, with its packages loaded. */
    RecyclerView openCardPage() {
        // Built directly with the host activity and set as its content, so the page is attached to
        // a window before it loads.
        ReChangeSRCardView page = new ReChangeSRCardView(host);
        host.setContentView(page);
        RecyclerView list = page.findViewById(R.id.rv_recharge_package_list);
        // Waits for three package rows and a non-empty status text, both filled from the billing
        // server in the background. Rows 0 and 1 are the free trial and the paid monthly package
        // that the tests click.
        await(() -> list.getChildCount() == 3 && !text(page, R.id.tv_card_status).isEmpty());
        return list;
    }

    static void clickBuy(RecyclerView list, int row) {
        // Row indexes are child positions, valid only while all rows are laid out, as they are
        // after openCardPage's wait.
        list.getChildAt(row).findViewById(R.id.tv_package_buy).performClick();
    }

    /** The buy screen for the 30.00 monthly package, as the card page opens it. */
    static ActivityController<BuyHZProductActivity> buyScreen(String iccid) {
        // Built by hand with the monthly package's id, name, price and type, so a test can skip
        // the card page and open the buy screen directly.
        PackageEntity monthly = new PackageEntity();
        monthly.setId("g2");
        monthly.setGoodsName("Monthly 5 GB");
        monthly.setGoodsPrice(30.0);
        monthly.setGoodsBagType(2);
        // The extra keys must match what BuyHZProductActivity reads. An ICCID that is not on the
        // billing server makes order creation fail.
        Intent intent = new Intent().putExtra("buyservicepack", monthly).putExtra("iccid", iccid);
        return Robolectric.buildActivity(BuyHZProductActivity.class, intent).setup();
    }

    /** The next activity the app started (after its background work), taken off both of Robolectric's lists. */
    static ShadowActivity.IntentForResult nextStarted(Activity a) {
        // Polls because the buy and pay screens start the next activity only after background
        // work; peek leaves the intent in place.
        await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        // Robolectric records a startActivityForResult intent in both lists, so the plain list is
        // popped too. Otherwise a later getNextStartedActivity would return this same intent
        // again.
        shadowOf(a).getNextStartedActivity();
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /** Chooses a way to pay, buys, and opens the order's pay screen that the buy screen asked for. */
    ActivityController<PayWithBrandActivity> order(BuyHZProductActivity buy, int payBrand) {
        // The pay brand is clicked before the buy button, since the order is created with the
        // chosen payment way.
        buy.findViewById(payBrand).performClick();
        buy.findViewById(R.id.tv_buy_service_pack).performClick();
        ShadowActivity.IntentForResult pay = nextStarted(buy);
        // The pay screen must be opened for a result with this request code; the paid test later
        // hands that result back to the buy screen.
        assertEquals(0x0102, pay.requestCode);
        // Built from the exact intent the buy screen sent, so the pay screen sees the extras of
        // the order that was just created.
        return Robolectric.buildActivity(PayWithBrandActivity.class, pay.intent).setup();
    }

    @Test
    public void cardPageShowsTheCardAndThePackagesOnSale() {
        DataCardServer.Card card = billing.card(ICCID);
        // Server-side state is set before the page opens. A status of 1 on the server is expected
        // to show as card_status_2.
        card.status = 1;
        card.currentGoods = "Monthly 5 GB";
        card.endUseTime = 1893456000000L;
        RecyclerView list = openCardPage();

        assertEquals(SN, text(host, R.id.tv_sim_card));
        assertEquals(ICCID, text(host, R.id.tv_card_info_iccid));
        assertEquals(host.getString(R.string.card_status_2), text(host, R.id.tv_card_status));
        // The expected date uses the same pattern and default time zone as the page, so the check
        // holds in any zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(1893456000000L)),
                text(host, R.id.tv_package_validity_period));
        assertEquals("Monthly 5 GB", text(host, R.id.tv_current_package));
        assertEquals("Free trial 1 GB", text(list.getChildAt(0), R.id.tv_package_name));
        // The price is a double printed by string concatenation, so 30.0 appears as "30.0" plus
        // the unit string, not "30.00" as on the buy screen.
        assertEquals("30.0" + host.getString(R.string.unit_1), text(list.getChildAt(1), R.id.tv_package_money));
    }

    @Test
    public void freePackageIsClaimedOnceThenAnsweredAsAlreadyReceived() {
        RecyclerView list = openCardPage();
        // Before any claim, the freshly added card shows card_status_1.
        assertEquals(host.getString(R.string.card_status_1), text(host, R.id.tv_card_status));

        // Row 0 is the free package. Claiming it updates the page in place, and per the assertNull
        // below it opens no buy screen.
        clickBuy(list, 0);
        await(() -> "Free trial 1 GB".equals(text(host, R.id.tv_current_package)));
        assertEquals(host.getString(R.string.card_status_2), text(host, R.id.tv_card_status));
        assertNull(shadowOf(host).getNextStartedActivity());

        // A second claim is refused with the receive_again toast, and the billing server still
        // holds only the single order from the first claim.
        clickBuy(list, 0);
        await(() -> host.getString(R.string.receive_again).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, billing.orders().size());
    }

    @Test
    public void buyingWithAlipayCreatesAnOrderThatStaysUnpaid() {
        // Row 1 is a paid package, so the card page starts BuyHZProductActivity instead of
        // claiming it.
        clickBuy(openCardPage(), 1);
        Intent opened = nextStarted(host).intent;
        assertEquals(BuyHZProductActivity.class.getName(), opened.getComponent().getClassName());
        BuyHZProductActivity buy = Robolectric.buildActivity(BuyHZProductActivity.class, opened).setup().get();
        // The package price of 30.0 is shown with two decimals on the buy screen.
        assertEquals("30.00", text(buy, R.id.tv_buy_service_pack_total_price));

        PayWithBrandActivity pay = order(buy, R.id.ll_pay_brand_zfb).get();
        DataCardServer.Order created = billing.orders().get(0);
        assertEquals("zfb", created.paymentWay);
        assertEquals(UID, created.trader);
        assertEquals(created.orderId, text(pay, R.id.tv_package_data_code));

        // No PayTask result was forced, so the Alipay call does not report success and the failure
        // branch runs: a failure toast, then PayResultActivity.
        pay.findViewById(R.id.tv_pay_money_order).performClick();
        Intent result = nextStarted(pay).intent;
        assertEquals(PayResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(pay.getString(R.string.pay_money_failed), ShadowToast.getTextOfLatestToast());
        PayResultActivity shown = Robolectric.buildActivity(PayResultActivity.class, result).setup().get();
        assertEquals(pay.getString(R.string.pay_result_failed), text(shown, R.id.tv_pay_result));

        // Leaving after a failed payment reports RESULT_CANCELED with payResult false, and the
        // order stays unpaid on the server.
        pay.findViewById(R.id.ll_naviview_left).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
        assertFalse(shadowOf(pay).getResultIntent().getBooleanExtra("payResult", true));
        assertFalse(billing.orders().get(0).paid);
    }

    @Test
    public void whenTheTestSetsAlipayToPaidThePaidBranchRunsAndTheBuyScreenCloses() {
        // The result the test forces from PayTask; with it set, the pay screen takes its success
        // branch.
        PayTask.setResultForTest("9000");
        BuyHZProductActivity buy = buyScreen(ICCID).get();
        PayWithBrandActivity pay = order(buy, R.id.ll_pay_brand_zfb).get();

        pay.findViewById(R.id.tv_pay_money_order).performClick();
        // The result screen is started with payResult true, and the success toast is shown.
        assertTrue(nextStarted(pay).intent.getBooleanExtra("payResult", false));
        assertEquals(pay.getString(R.string.pay_money_success), ShadowToast.getTextOfLatestToast());

        pay.findViewById(R.id.ll_naviview_left).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        // Hands the pay screen's result to the buy screen as onActivityResult would, with the pay
        // screen's intent as the request. A RESULT_OK result makes the buy screen finish.
        shadowOf(buy).receiveResult(pay.getIntent(), Activity.RESULT_OK, shadowOf(pay).getResultIntent());
        assertTrue(buy.isFinishing());
    }

    @Test
    public void weChatPayAnswerReachesThePayScreenThroughTheWxapiEntry() {
        ActivityController<PayWithBrandActivity> controller = order(buyScreen(ICCID).get(), R.id.ll_pay_brand_wx);
        PayWithBrandActivity pay = controller.get();
        // Choosing the WeChat brand stores the order with payment way wx.
        assertEquals("wx", billing.orders().get(0).paymentWay);
        pay.findViewById(R.id.tv_pay_money_order).performClick();
        // The WeChat stand-in takes no pay request: it reaches no one and nothing comes back.
        shadowOf(Looper.getMainLooper()).idle();
        // Idling runs all posted work; the pay screen stays open because no answer has arrived
        // yet.
        assertFalse(pay.isFinishing());

        // WeChat's answer (paid) arrives at the app's wxapi entry, which hands it to the pay screen.
        PayResp resp = new PayResp();
        // errCode 0 is the paid answer. toBundle writes it into extras in the form the entry
        // activity reads, as a real WeChat reply would arrive.
        resp.errCode = 0;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class,
                new Intent().putExtras(extras)).setup().get();
        // The entry activity forwards the answer by starting an activity. That intent is delivered
        // to the existing pay screen through newIntent, which calls onNewIntent rather than
        // creating a fresh instance.
        controller.newIntent(nextStarted(entry).intent);
        assertEquals(pay.getString(R.string.pay_result_success), ShadowToast.getTextOfLatestToast());
        pay.findViewById(R.id.ll_naviview_left).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
    }

    @Test
    public void failedOrderCreationIsShown() {
        // This ICCID was never added to the billing server, so creating the order fails.
        BuyHZProductActivity buy = buyScreen("89860000000000000000").get();
        buy.findViewById(R.id.ll_pay_brand_zfb).performClick();
        buy.findViewById(R.id.tv_buy_service_pack).performClick();
        await(() -> buy.getString(R.string.create_order_failed).equals(ShadowToast.getTextOfLatestToast()));
        // On failure only a toast is shown: no pay screen is started and no order is stored.
        assertNull(shadowOf(buy).getNextStartedActivityForResult());
        assertTrue(billing.orders().isEmpty());
    }

    @Test
    public void usedUpDataShowsTheRanOutDialogWhoseButtonReachesTheRechargeListener() {
        DataCardServer.Card card = billing.card(ICCID);
        // Used equals the limit, so the card counts as out of data.
        card.limitMb = 1024;
        card.usedMb = 1024;
        AtomicInteger recharge = new AtomicInteger();
        DataCardManager.init(host);
        DataCardManager.getInstance().setRechargeListener(recharge::incrementAndGet);
        // A delay of 0 makes the check run without waiting. The await below still polls, because
        // the dialog appears only after background work.
        DataCardManager.getInstance().scheduleCheck(0);

        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The message is the out-of-data text formatted with the device serial number, followed
        // directly by the recharge question.
        assertEquals(host.getString(R.string.data_usage_was_out, SN) + host.getString(R.string.ask_to_recharge),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The listener may run from a posted message, so the main looper is idled before counting.
        // It must have run exactly once.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, recharge.get());
    }
}
