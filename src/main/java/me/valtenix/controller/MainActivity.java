package me.valtenix.controller;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

/**
 * The console: the web controller on the phone screen, with the visual output shown on an
 * external presentation display when one is connected.
 *
 * <p>The controller page reaches this activity through {@link BlackboxHost}; the output itself
 * lives in a {@link VisualPresentation}.
 */
public class MainActivity extends BridgeActivity {

    private static final String TAG = "BlackboxController";

    /** What the output paints when it isn't fitting a panel: its full surface. */
    private static final String DEFAULT_ASPECT = "fill";

    private DisplayManager displayManager;
    private VisualPresentation presentation;
    private boolean warnedNoDisplay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep the phone awake mid-show; it is the console.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);

        // The name must match the global the controller page calls, window.BlackboxHost.
        getBridge().getWebView().addJavascriptInterface(new BlackboxHost(this), "BlackboxHost");
    }

    @Override
    public void onDestroy() {
        closeVisual();
        super.onDestroy();
    }

    /**
     * Start the output on the external display, or update the one that is already running. Opening
     * twice just delivers a state, which is what lets the controller open the projector and push
     * control changes through the same call.
     *
     * @param stateJson the working state exactly as the controller holds it, serialised.
     * @param aspect    an {@code "x:y"} ratio the output should paint inside itself, or
     *                  {@code "fill"} to use the whole panel.
     */
    void showVisual(String stateJson, String aspect) {
        // A null or blank aspect falls back to "fill". Any other value is trimmed, so " 16:9 " and
        // "16:9" count as the same aspect in the comparison below.
        String resolvedAspect = aspect == null || aspect.trim().isEmpty() ? DEFAULT_ASPECT : aspect.trim();

        Display target = findPresentationDisplay();
        if (target == null) {
            Log.w(TAG, "No presentation display available; connect the projector and choose Desktop mode");
            // Every call without a display logs, but only the first of a run shows the toast. The
            // flag clears only once a display is found again.
            if (!warnedNoDisplay) {
                warnedNoDisplay = true;
                Toast.makeText(this, R.string.no_external_display, Toast.LENGTH_LONG).show();
            }
            return;
        }
        warnedNoDisplay = false;

        // A running output keeps its aspect for as long as it is open; painting a new aspect
        // means tearing it down and standing a fresh one on the display.
        if (presentation != null && !presentation.getAspect().equalsIgnoreCase(resolvedAspect)) {
            // The comparison ignores case, so "FILL" does not rebuild a "fill" output. closeVisual
            // leaves presentation null and stops the service, so the branch below builds a new
            // output and starts the service again.
            closeVisual();
        }

        // Say which screen, what it physically is, and what is being painted on it.
        Display.Mode mode = target.getMode();
        Log.i(TAG, "Projecting onto " + target.getName() + " (display " + target.getDisplayId()
                + ") at " + mode.getPhysicalWidth() + "x" + mode.getPhysicalHeight()
                + ", aspect " + resolvedAspect);

        if (presentation == null) {
            presentation = new VisualPresentation(this, target, resolvedAspect, stateJson, webBaseUrl());
            // Only forget the presentation that was actually dismissed, not a newer one, and stop
            // the service with it (its display may have gone without a close).
            presentation.setOnDismissListener(d -> {
                if (presentation == d) {
                    presentation = null;
                    VisualService.stop(this);
                }
            });
            presentation.show();
            // The foreground service runs for as long as the output is open.
            requestNotificationPermission();
            // The display name is passed so the notification can name the screen. It is read here
            // because target is only known inside this call.
            VisualService.start(this, target.getName());
        } else {
            presentation.sendToVisual(stateJson);
        }
    }

    private void requestNotificationPermission() {
        // Only needed on Android 13 and later; the result of the request is not acted on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.POST_NOTIFICATIONS }, 1);
    }

    /** The controller page's origin with a trailing slash, so the output loads from the same host. */
    private String webBaseUrl() {
        String served = getBridge().getServerUrl();
        String base = served != null && !served.trim().isEmpty()
                ? served.trim()
                : getBridge().getScheme() + "://" + getBridge().getHost();
        return base.endsWith("/") ? base : base + "/";
    }

    /** Send a new state to the running output, opening one on the default aspect if none is up. */
    void sendToVisual(String stateJson) {
        if (presentation == null) {
            // Nothing running yet: a send is as good a way to start it as an explicit open.
            showVisual(stateJson, DEFAULT_ASPECT);
            return;
        }
        presentation.sendToVisual(stateJson);
    }

    /** Tear down the output window if one is up, and stop the foreground service. */
    void closeVisual() {
        // This is also called from onDestroy. With no output up it only stops the service, so
        // repeated calls leave nothing behind.
        if (presentation != null) {
            presentation.dismiss();
            presentation = null;
        }
        VisualService.stop(this);
    }

    /**
     * The display to paint on: whatever {@link DisplayManager} reports as a presentation-capable
     * screen other than the default one. None means no external display is connected.
     */
    private Display findPresentationDisplay() {
        // Null only before onCreate has run; treated as no display connected.
        if (displayManager == null) return null;
        Display[] displays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        for (Display display : displays) {
            // The default display is skipped even if it reports the presentation category. The
            // first other display in the order DisplayManager returns wins.
            if (display.getDisplayId() != Display.DEFAULT_DISPLAY) {
                return display;
            }
        }
        return null;
    }
}
