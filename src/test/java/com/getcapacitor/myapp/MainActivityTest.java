/*
 * Checks what MainActivity sets up at launch and how its WebChromeClient handles the page's
 * microphone requests. Every launch goes through AppHarness with the RECORD_AUDIO grant fixed
 * beforehand. Launching without the grant makes the activity ask for it at once. The second test
 * has to answer that first dialog before it can see the one raised by the page's request. Request
 * records what the client grants, so a pending request stays distinguishable from a denied one.
 */
package com.getcapacitor.myapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void appStart() throws Exception {
        // Microphone denied, so the startup permission request can be inspected below.
        MainActivity activity = AppHarness.launch(false);
        WebView webView = activity.getBridge().getWebView();
        String url = shadowOf(webView).getLastLoadedUrl();
        // Printed only to help when reading test output; the assertions below check the same
        // values.
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("WebView loads: " + url);

        assertNotNull(activity.getBridge().getPlugin("Alipay"));
        assertNotNull(activity.getBridge().getPlugin("NativeAudioRecorder"));
        // The launch shows a toast, and its text must contain v2.9.3.
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("v2.9.3"));
        assertEquals(activity.getBridge().getAppUrl(), url);
        // The chrome client's enclosing class is MainActivity, so the activity installed a client
        // of its own, nested in it.
        assertEquals(MainActivity.class, shadowOf(webView).getWebChromeClient().getClass().getEnclosingClass());
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Startup asks only for RECORD_AUDIO, with request code 1001.
        assertEquals(1001, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);

        // With the microphone already granted, launching asks for nothing.
        assertNull(shadowOf(AppHarness.launch(true)).getLastRequestedPermission());
    }

    @Test
    public void webViewMicrophonePermission() throws Exception {
        String[] audioVideo = {PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE};

        MainActivity granted = AppHarness.launch(true);
        Request request = new Request(audioVideo);
        // With RECORD_AUDIO held, every requested resource is granted, video included.
        shadowOf(granted.getBridge().getWebView()).getWebChromeClient().onPermissionRequest(request);
        assertArrayEquals(audioVideo, request.granted);

        // Without RECORD_AUDIO (the user said no at start) the bridge asks; the user's yes grants it.
        MainActivity denied = AppHarness.launch(false);
        // Consumes the dialog left by the startup request, so the next dialog found is the one the
        // page's request raises.
        answerPermissionDialog(denied, PackageManager.PERMISSION_DENIED);
        request = new Request(audioVideo);
        shadowOf(denied.getBridge().getWebView()).getWebChromeClient().onPermissionRequest(request);
        assertTrue(Arrays.asList(shadowOf(denied).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.RECORD_AUDIO));
        // Still null rather than empty: neither grant nor deny has been called while the dialog is
        // open.
        assertNull(request.granted);
        // Answering yes completes the pending request with all its resources granted.
        answerPermissionDialog(denied, PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(audioVideo, request.granted);
    }

    private static void answerPermissionDialog(Activity activity, int answer) {
        // Requesting permissions starts the system dialog for a result. A dialog must be pending,
        // or there is no started intent to read.
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // The same answer goes back for every permission the dialog listed, one result per name.
        int[] results = new int[names.length];
        Arrays.fill(results, answer);
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** A WebView permission request as the page's getUserMedia makes it. */
    private static final class Request extends PermissionRequest {
        /**
         * What getResources reports to the client.
         */
        private final String[] resources;
        /**
         * Null until the client answers; deny stores an empty array, so null means still pending.
         */
        String[] granted;

        Request(String[] resources) {
            this.resources = resources;
        }

        /**
         * Fixed page origin; the resources requested are set per test.
         */
        @Override public Uri getOrigin() { return Uri.parse("https://localhost"); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { granted = new String[0]; }
    }
}
