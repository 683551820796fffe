/*
 * Passes an order string from JavaScript to the Alipay SDK and returns the SDK's outcome to
 * JavaScript. pay checks the input and the activity on the calling thread, then runs the blocking
 * PayTask.payV2 on a new thread. The result map is copied into a JSObject, and the call is
 * resolved (or rejected on an exception) back on the UI thread after a toast. The call is settled
 * only from that worker thread, so the JavaScript side waits for the whole payment flow.
 */
package com.getcapacitor.myapp;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;

@CapacitorPlugin(name = "Alipay")
public class AlipayPlugin extends Plugin {

    private static final String TAG = "AlipayPlugin";

    @PluginMethod
    public void pay(PluginCall call) {
        String orderInfo = call.getString("orderInfo");
        // A missing or empty orderInfo is rejected before any thread or SDK object is created.
        if (orderInfo == null || orderInfo.isEmpty()) {
            call.reject("orderInfo is required");
            return;
        }

        // 确保 activity 非空
        final Activity act = getActivity();
        if (act == null) {
            call.reject("activity is null");
            return;
        }

        // 弹 Toast 表明 plugin 已收到订单并准备调起支付
        act.runOnUiThread(() -> Toast.makeText(act, "AlipayPlugin.pay 收到订单，准备唤起支付宝", Toast.LENGTH_LONG).show());
        Log.d(TAG, "pay called, orderInfo length=" + orderInfo.length());

        new Thread(() -> {
            try {
                PayTask task = new PayTask(act);
                Map<String, String> result = task.payV2(orderInfo, true);
                // payV2 返回的 Map 可能为 null 或包含 resultStatus/result/memo
                Log.d(TAG, "payV2 result=" + result);
                JSObject ret = new JSObject();
                // A null map still yields all three keys, as empty strings, so JavaScript always
                // sees the same shape; a non-null map that lacks a key stores null for it.
                if (result != null) {
                    String resultStatus = result.get("resultStatus");
                    String resultDetail = result.get("result");
                    String memo = result.get("memo");
                    ret.put("resultStatus", resultStatus);
                    ret.put("result", resultDetail);
                    ret.put("memo", memo);
                } else {
                    ret.put("resultStatus", "");
                    ret.put("result", "");
                    ret.put("memo", "");
                }

                // 在主线程显示结果 Toast，然后返回到 JS 层
                act.runOnUiThread(() -> {
                    Toast.makeText(act, "payV2 返回: " + result, Toast.LENGTH_LONG).show();
                    call.resolve(ret);
                });
            } catch (Exception e) {
                Log.e(TAG, "payV2 exception", e);
                // Falls back to the class name when there is no message, e.g. a bare
                // NullPointerException gives "java.lang.NullPointerException".
                final String msg = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
                act.runOnUiThread(() -> {
                    Toast.makeText(act, "payV2 异常: " + msg, Toast.LENGTH_LONG).show();
                    call.reject("payV2 error: " + msg);
                });
            }
        }).start();
    }
}
