/*
 * Hosts the Capacitor bridge and prepares it for microphone use. onCreate registers the payment
 * and recorder plugins, lets the base class build the bridge, asks the OS for RECORD_AUDIO, and
 * then installs a chrome client on the bridge's WebView. That client grants in-page audio capture
 * requests directly once the OS permission is held, and leaves every other case to
 * BridgeWebChromeClient's own handling.
 */
package com.getcapacitor.myapp;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.PermissionRequest;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

import java.util.Arrays;

public class MainActivity extends BridgeActivity {
        /**
         * Request code passed with the launch-time RECORD_AUDIO request.
         */
        private static final int MIC_PERMISSION_REQUEST_CODE = 1001;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 注册插件 - 必须在 super.onCreate 之前调用
        registerPlugin(AlipayPlugin.class);
        registerPlugin(NativeAudioRecorder.class); // 原生录音插件
        
        // The bridge is built by the base onCreate, so setupAudioChromeClient must run after this
        // line; called earlier it would find bridge null and return without installing anything.
        super.onCreate(savedInstanceState);
        
        // 调试：显示版本和插件注册状态
        Toast.makeText(this, "她她日记 v2.9.3 - 原生录音插件已注册", Toast.LENGTH_LONG).show();
        
        // 在 Activity 启动时就请求麦克风权限
        requestMicrophonePermissions();
        
        // 确保 Capacitor WebView 启用麦克风权限
        setupAudioChromeClient();
    }
    
    private void requestMicrophonePermissions() {
        String[] permissions = {
            Manifest.permission.RECORD_AUDIO
        };
        
        // 检查权限是否已授予
        boolean hasPermission = ContextCompat.checkSelfPermission(this, 
            Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        
        // Asks only when the permission is not yet granted; the answer arrives asynchronously, so
        // the WebView client below rechecks the permission on each request.
        if (!hasPermission) {
            // 直接请求权限，系统会自动处理"拒绝后不再提示"的情况
            // 如果用户勾选了"不再询问"，系统会直接返回，不会弹出对话框
            ActivityCompat.requestPermissions(this, permissions, MIC_PERMISSION_REQUEST_CODE);
        }
    }
    
    private void setupAudioChromeClient() {
        // 获取 Capacitor 的 WebView，并使用它自带的 WebChromeClient 处理权限。
        // 不要用 setWebChromeClient(new WebChromeClient()) 直接替换——那会吞掉 Capacitor
        // 用来拦截 prompt（Web-Plugin 桥的入口）的 WebChromeClient，把桥干废。
        // BridgeWebChromeClient 已包含这些行为并委托给 bridge 处理 prompt。
        if (bridge == null || bridge.getWebView() == null) {
            // Without a bridge or WebView, the existing chrome client is kept unchanged.
            return;
        }
        BridgeWebChromeClient chromeClient = new BridgeWebChromeClient(bridge) {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // 授予音频捕获权限给 WebView
                String[] requestedResources = request.getResources();
                boolean hasAudioCapture = Arrays.asList(requestedResources)
                    .contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE);

                if (hasAudioCapture) {
                    boolean micGranted = ContextCompat.checkSelfPermission(
                        MainActivity.this,
                        Manifest.permission.RECORD_AUDIO
                    ) == PackageManager.PERMISSION_GRANTED;

                    // Grants the whole requested array, so a request for audio and video together
                    // gets both once the microphone permission is held.
                    if (micGranted) {
                        request.grant(requestedResources);
                    } else {
                        // Android 系统权限未就绪，交给 bridge 处理
                        super.onPermissionRequest(request);
                    }
                } else {
                    // Requests without audio capture fall through to the bridge's default
                    // handling.
                    super.onPermissionRequest(request);
                }
            }
        };
        bridge.getWebView().setWebChromeClient(chromeClient);
    }
}
