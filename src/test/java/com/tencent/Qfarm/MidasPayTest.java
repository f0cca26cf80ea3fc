/*
 * Tests MidasPay against a stub payment API that records the requests it launches. Each test
 * simulates a fresh process through start(). Login and environment come from the system properties
 * "msdk.login" and "gamenative.envIsRelease", which tearDown clears. Outcomes are read from the
 * native calls that GameNative records.
 */
package com.tencent.Qfarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.pay.api.APPayGameService;
import com.tencent.midas.api.APMidasPayAPI;
import com.tencent.midas.api.request.APMidasBaseRequest;
import com.tencent.midas.api.request.APMidasGoodsRequest;
import com.tencent.midas.api.request.APMidasMonthRequest;
import gamenative.GameNative;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MidasPayTest {

    /**
     * A login of platform 2. In the first test its open_id gives openId, token2 gives openKey,
     * pf_key gives pfKey, and pf is the start of the built pf string.
     */
    private static final String QQ_LOGIN = "platform=2;open_id=U;pf=desktop-qq;pf_key=K;token1=A;token2=PAY";
    /**
     * The record one launched pay leaves when the stub answers it as cancelled. The last test
     * expects four of them, one for each of its first four launches.
     */
    private static final String NEW_PAY_CANCELLED = "dispatchMidasNewPay[2, 0, -1, -1, -1, cancelled, ]";
    /**
     * The running game, destroyed before the next start and in tearDown, so no two activities
     * overlap.
     */
    private ActivityController<GL_Project> game;

    /** A fresh game and pay (as in a new process), once its setup on the GL and UI threads ran. */
    private MidasPay start() throws Exception {
        // Clearing the static _instance makes getInstance below build and set up a new MidasPay
        // rather than return the previous test's one.
        Field instance = MidasPay.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        if (game != null) {
            game.pause().stop().destroy();
        }
        game = Robolectric.buildActivity(GL_Project.class).setup();
        // Clearing before getInstance leaves only the setup's own calls in the log, which the
        // first test expects to be exactly one getEnvIsRelease.
        GameNative.clear();
        MidasPay pay = MidasPay.getInstance();
        CountDownLatch glDone = new CountDownLatch(1);
        // The latch is counted down by a task posted to the GL thread after getInstance. When it
        // returns, the setup work queued there before it has run. Idling the main looper then runs
        // what was posted to the UI thread.
        game.get().runOnGLThread(glDone::countDown);
        assertTrue(glDone.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        return pay;
    }

    @After
    public void tearDown() {
        game.pause().stop().destroy();
        // Without this, a login or environment set by one test would leak into the next.
        System.clearProperty("msdk.login");
        System.clearProperty("gamenative.envIsRelease");
    }

    @Test
    public void setupTakesTheGamesEnvironmentAndBuildsThePfFromTheLogin() throws Exception {
        System.setProperty("msdk.login", QQ_LOGIN);
        start();
        assertEquals("[getEnvIsRelease[]]", GameNative.calls().toString());
        // With the property unset the environment is "release"; after it is set to "false" below,
        // the same setup gives "test".
        assertEquals("release", APMidasPayAPI.env());
        APMidasBaseRequest qq = APMidasPayAPI.initRequest();
        // The pf joins the login's pf, the app id resource for this platform and the open_id with
        // fixed fields. Zone "4" and session type kp_actoken belong to platform 2, while zone "3"
        // and wc_actoken belong to platform 1.
        assertEquals("desktop-qq-" + game.get().getString(R.string.qq_app_id) + "*1*U*1*qq*4*0", qq.pf);
        assertEquals("U", qq.openId);
        assertEquals("PAY", qq.openKey);
        assertEquals("kp_actoken", qq.sessionType);
        assertEquals("4", qq.zoneId);
        assertEquals("K", qq.pfKey);

        System.setProperty("msdk.login", "platform=1;open_id=W;pf=mobile-wx;pf_key=K;token2=A;token3=ACCESS");
        System.setProperty("gamenative.envIsRelease", "false");
        start();
        assertEquals("test", APMidasPayAPI.env());
        APMidasBaseRequest wx = APMidasPayAPI.initRequest();
        assertEquals("mobile-wx-" + game.get().getString(R.string.wx_app_id) + "*1*W*1*wx*1*0", wx.pf);
        // For the platform 1 login, openKey comes from token3 ("ACCESS") and not from token2.
        assertEquals("ACCESS", wx.openKey);
        assertEquals("wc_actoken", wx.sessionType);
        assertEquals("3", wx.zoneId);
    }

    @Test
    public void payWithoutLoginTellsTheGameTheLoginExpiredAndLaunchesNothing() throws Exception {
        MidasPay pay = start();
        GameNative.clear();
        // No "msdk.login" property is set here. The pay must report onLoginExpiry with -1 and
        // launch no request.
        pay.payGameWithSaveNumber("60", 1, false);
        assertEquals("[dispatchCmd[onLoginExpiry, -1]]", GameNative.calls().toString());
    }

    @Test
    public void everyPayLaunchesItsRequestAndTheUnpaidOrPaidAnswerReachesTheGame() throws Exception {
        System.setProperty("msdk.login", QQ_LOGIN);
        MidasPay pay = start();
        GameNative.clear();
        pay.payGameWithSaveNumber("60", 1, false);
        APMidasBaseRequest coins = APMidasPayAPI.lastLaunched();
        // The launched request is the very object that initRequest built at setup, reused with the
        // amount "60" and the app icon filled in.
        assertSame(APMidasPayAPI.initRequest(), coins);
        assertEquals("60", coins.saveValue);
        assertEquals(R.drawable.icon, coins.resId);
        pay.payGameWithoutSaveNumber(1);
        // Paying without an amount launches that same request object again.
        assertSame(coins, APMidasPayAPI.lastLaunched());

        pay.launchMidasNewPay(1, "OFFER", "common", "30", 1, 4, "SVC", "VIP", "note", "");
        APMidasMonthRequest month = (APMidasMonthRequest) APMidasPayAPI.lastLaunched();
        assertEquals("release", APMidasPayAPI.env());
        // The month request's fields are traced from the call's arguments: "OFFER", "30", 4,
        // "SVC", "VIP" and "note". The open id and key come from the login, and isCanChange is
        // true. The environment is "release" here.
        assertEquals("OFFER|U|PAY|30|true|4|SVC|VIP|note", month.offerId + "|" + month.openId + "|" + month.openKey + "|"
                + month.saveValue + "|" + month.isCanChange + "|" + month.serviceType + "|" + month.serviceCode + "|"
                + month.serviceName + "|" + month.remark);

        pay.launchDirectPay(1, "OFFER", 2, 1, "gem", "http://localhost/token", "10", 0, "gems", 1, "test");
        APMidasGoodsRequest goods = (APMidasGoodsRequest) APMidasPayAPI.lastLaunched();
        // After the direct pay, whose last argument is "test", the environment reads "test". The
        // goods request maps "gem" to the product, the token URL and "10" into its fields, with
        // isCanChange false, unit "gems" and isShowNum true.
        assertEquals("test", APMidasPayAPI.env());
        assertEquals("gem|http://localhost/token|10|false|gems|true", goods.prodcutId + "|" + goods.goodsTokenUrl + "|"
                + goods.saveValue + "|" + goods.isCanChange + "|" + goods.extendInfo.unit + "|" + goods.extendInfo.isShowNum);

        pay.LaunchSaveGoodsView("http://localhost/goods", 1, 0);
        // The first goods view gets no queued answer and fails with 2. payNext queues a paid
        // answer of 60 and 1 for the next launch, so the second view finishes with those values
        // and its URL.
        APPayGameService.payNext(60, 1);
        pay.LaunchSaveGoodsView("http://localhost/goods", 1, 0);
        assertEquals("[" + NEW_PAY_CANCELLED + ", " + NEW_PAY_CANCELLED + ", " + NEW_PAY_CANCELLED + ", " + NEW_PAY_CANCELLED
                + ", dispatchCmd[onDistributeGoodsFailue, 2]"
                + ", dispatchCmd[onDistributeGoodsFinish, 60|1|0|0|paid|http://localhost/goods|||]]", GameNative.calls().toString());
    }
}
