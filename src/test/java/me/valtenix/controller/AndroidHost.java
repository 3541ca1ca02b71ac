package me.valtenix.controller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.view.Display;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays Android's and the pages' part around the app under Robolectric: a device with a WebView
 * and, when asked, an external presentation display; the launch of MainActivity; the controller
 * page calling window.BlackboxHost; the output WebView loading its page; the system running the
 * foreground service that the app starts.
 */
final class AndroidHost {

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    /** What the controller page calls as window.BlackboxHost. */
    final BlackboxHost page;

    private AndroidHost(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.page = (BlackboxHost) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("BlackboxHost");
    }

    /** Launches MainActivity as the launcher does, on a device whose WebView is installed. */
    static AndroidHost launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return new AndroidHost(Robolectric.buildActivity(MainActivity.class, launcher).setup());
    }

    /** Connects an external presentation display of the given name and size. */
    static Display attachDisplay(String name, int width, int height) {
        int id = ShadowDisplayManager.addDisplay("w" + width + "dp-h" + height + "dp", Display.TYPE_EXTERNAL);
        Display display = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class).getDisplay(id);
        shadowOf(display).setFlags(Display.FLAG_PRESENTATION);
        shadowOf(display).setName(name);
        ShadowLooper.idleMainLooper();
        return display;
    }

    static NotificationManager notificationManager() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    /** The output standing on a display, or null when none is showing. */
    static VisualPresentation output() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof VisualPresentation && dialog.isShowing() ? (VisualPresentation) dialog : null;
    }

    /** The output's WebView: the one child of the output's root. */
    static WebView outputWebView() {
        ViewGroup content = output().findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** The output WebView finishes loading its page, as the WebView reports it to its client. */
    static void finishLoading() {
        WebView view = outputWebView();
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
    }

    /** A WebView asks its client for a URL, as it does for each request of its page. */
    static WebResourceResponse fetch(WebView view, String url) {
        return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    /** Runs the service that the app started, as the system would. */
    static VisualService runStartedService() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(VisualService.class, started).create().startCommand(0, 1).get();
    }

    /** A WebView that keeps every script evaluated in it, in order; tests name it in @Config. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }
}
