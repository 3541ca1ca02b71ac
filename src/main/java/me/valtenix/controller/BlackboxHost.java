package me.valtenix.controller;

import android.webkit.JavascriptInterface;

/**
 * The web controller's entry into the native output. The controller page is given this object as
 * {@code window.BlackboxHost}.
 *
 * <p>{@link #openVisual} starts the output if it is not running; later states go through
 * {@link #sendToVisual}, which delivers them (and opens the output on the default aspect if none
 * is up). Every call is handed to the UI thread.
 */
public class BlackboxHost {

    private final MainActivity activity;

    public BlackboxHost(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void openVisual(final String stateJson, final String aspect) {
        // JavascriptInterface methods are called on a WebView background thread, not the UI
        // thread. The activity's output code creates windows and views, so each call is posted to
        // the UI thread instead of running here.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showVisual(stateJson, aspect);
            }
        });
    }

    @JavascriptInterface
    public void sendToVisual(final String stateJson) {
        // Posted for the same reason as openVisual. Calls reach the activity in the order the page
        // made them.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.sendToVisual(stateJson);
            }
        });
    }

    @JavascriptInterface
    public void focusVisual() {
        // Intentionally a no-op: the output window is not raised from here.
    }

    @JavascriptInterface
    public void closeVisual() {
        // Posted so a close runs after any open or send that is already queued on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.closeVisual();
            }
        });
    }
}
