/*
 * Drives the Alipay plugin's pay method end to end through the Capacitor bridge, as page script
 * would, and checks the answer for a real order string and the refusal of an empty one.
 */
package com.getcapacitor.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alipay.sdk.app.PayTask;
import com.getcapacitor.JSObject;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlipayPluginTest {

    @Test
    public void payThroughTheBridge() throws Exception {
        MainActivity activity = AppHarness.launch(true);

        String order = "app_id=1&biz_content=x";
        JSONObject paid = AppHarness.call(activity, "Alipay", "pay", new JSObject().put("orderInfo", order));
        assertTrue(paid.getBoolean("success"));
        JSONObject data = paid.getJSONObject("data");
        // The bridge's data must match what PayTask.payV2 returns for the same order, key by key,
        // so the plugin passes that result map through unchanged.
        Map<String, String> standIn = new PayTask(activity).payV2(order, true);
        for (String key : new String[] {"resultStatus", "result", "memo"}) {
            assertEquals(standIn.get(key), data.getString(key));
        }
        // success was true even though the status is not 9000, so success only says the call
        // finished, not that the order was paid.
        assertNotEquals("9000", data.getString("resultStatus"));

        // An empty orderInfo is refused: success is false and the error carries the message
        // checked below.
        JSONObject empty = AppHarness.call(activity, "Alipay", "pay", new JSObject().put("orderInfo", ""));
        assertFalse(empty.getBoolean("success"));
        assertEquals("orderInfo is required", empty.getJSONObject("error").getString("message"));
    }
}
