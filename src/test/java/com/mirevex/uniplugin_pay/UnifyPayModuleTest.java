/*
 * Tests the module the way the host makes it: HostExample.start builds it from package.json over a
 * Robolectric Activity. Each callback adds to one of two lists, so the answers to separate calls
 * can be counted apart. show is checked for its toast and its answer, and wxPay for the SDK result
 * and for errors.
 */
package com.mirevex.uniplugin_pay;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The module as the host creates it from package.json and calls it. */
@RunWith(RobolectricTestRunner.class)
public class UnifyPayModuleTest {
    /**
     * JUnit makes a new test instance for each test method, so every test starts with both lists
     * empty.
     */
    private final List<Object> first = new ArrayList<>();
    private final List<Object> second = new ArrayList<>();

    private UnifyPayModule module() throws Exception {
        return (UnifyPayModule) HostExample.start(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void showToastsAndAnswersSuccessOnlyOverAnActivity() throws Exception {
        module().show(JSON.parseObject("{\"content\":\"你好\"}"), first::add);
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        assertEquals("{\"status\":\"success\"}", first.get(0).toString());

        // Over the Application context, show is expected to add no toast and never call back. The
        // toast count stays at one, from the call over the Activity.
        UnifyPayModule overApplication = (UnifyPayModule) HostExample.start(RuntimeEnvironment.getApplication());
        overApplication.show(JSON.parseObject("{\"content\":\"x\"}"), second::add);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(0, second.size());
    }

    @Test
    public void eachWxPayAfterShowGetsTheSdkAnswerInItsOwnCallback() throws Exception {
        UnifyPayModule module = module();
        // show runs first on the same module, as the test name says, before both payments.
        module.show(JSON.parseObject("{\"content\":\"x\"}"), answer -> { });
        module.wxPay(JSON.parseObject("{\"appPayRequest\":{\"prepayid\":\"p1\"}}"), first::add);
        HostExample.runUntil(() -> !first.isEmpty());
        // The second payment starts only after the first answer has arrived. The stub SDK answers
        // whichever listener is set when it posts.
        module.wxPay(JSON.parseObject("{\"appPayRequest\":{\"prepayid\":\"p2\"}}"), second::add);
        HostExample.runUntil(() -> !second.isEmpty());
        // first still holding exactly one entry shows that the second SDK answer reached only the
        // second callback.
        assertEquals(1, first.size());
        JSONObject answer = (JSONObject) second.get(0);
        assertEquals("NOT_PAID", answer.getString("code"));
        // The answer is expected to carry exactly two keys, with code among them.
        assertEquals(2, answer.size());
    }

    @Test
    public void anExceptionInWxPayReachesTheCallbackAsError() throws Exception {
        // Null options are expected to make wxPay fail inside. The module answers status error at
        // once, since no looper is run before the assertion.
        module().wxPay(null, first::add);
        assertEquals("error", ((JSONObject) first.get(0)).getString("status"));
    }
}
