package me.valtenix.controller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.view.Display;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start in its host, Robolectric: a device with a WebView and an external presentation
 * display launches MainActivity, then the controller page opens the output through
 * window.BlackboxHost with the state and aspect given as -Dstate and -Daspect:
 *
 * <pre>mvn -q test -Dtest=Start -Dstate='{"scene": "intro"}' -Daspect=4:3</pre>
 *
 * It prints what came of it. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        String state = System.getProperty("state", "{\"scene\": \"intro\"}");
        String aspect = System.getProperty("aspect", "fill");
        AndroidHost.attachDisplay("Projector", 1920, 1080);
        AndroidHost host = AndroidHost.launch();
        System.out.println("controller page: " + shadowOf(host.activity.getBridge().getWebView()).getLastLoadedUrl());

        host.page.openVisual(state, aspect);
        ShadowLooper.idleMainLooper();
        VisualPresentation output = AndroidHost.output();
        if (output == null) {
            System.out.println("no output opened");
            return;
        }
        Display display = output.getDisplay();
        System.out.println("output display: " + display.getName() + " (display " + display.getDisplayId() + ", "
                + display.getMode().getPhysicalWidth() + "x" + display.getMode().getPhysicalHeight() + ")");

        WebView view = AndroidHost.outputWebView();
        String page = shadowOf(view).getLastLoadedUrl();
        WebResourceResponse served = AndroidHost.fetch(view, page);
        System.out.println("output page: " + page + " (" + served.getMimeType() + ", "
                + served.getData().readAllBytes().length + " bytes from assets)");
        ViewGroup.LayoutParams size = view.getLayoutParams();
        System.out.println("output WebView: " + size.width + "x" + size.height + ", aspect " + output.getAspect());
        AndroidHost.finishLoading();
        System.out.println("delivered to the page: " + shadowOf(view).getLastEvaluatedJavascript());

        VisualService service = AndroidHost.runStartedService();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
