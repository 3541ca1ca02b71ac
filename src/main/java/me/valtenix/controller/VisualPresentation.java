package me.valtenix.controller;

import android.Manifest;
import android.app.Presentation;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The visual output, standing on the external display.
 *
 * <p>A {@link Presentation} rather than an Activity: it is a window this app draws onto one
 * screen, which lets the controller stay on the phone while the image opens on the projector.
 *
 * <p>It loads the visual page, serving {@code https://localhost} requests from the APK's assets.
 * State comes in through {@link #sendToVisual} and is delivered to the page as a
 * {@code message} event.
 */
class VisualPresentation extends Presentation {

    private static final String TAG = "BlackboxVisual";

    private static final String HOST = "localhost";

    /** The filled aspect name: the output paints its own surface. Any other value is an "x:y" ratio. */
    private static final String ASPECT_FILL = "fill";

    private final String aspect;
    private final String visualUrl;

    private WebView webView;
    private boolean pageReady;

    /** States that arrived before the page could receive them, oldest first. */
    private final Deque<String> pendingStates = new ArrayDeque<>();

    /**
     * The newest state ever delivered, replayed after the page reports ready.
     *
     * <p>The page's scripts may not yet be listening the moment the page finishes loading, so the
     * newest state is delivered again a little later; an output only ever wants the latest one.
     */
    private String lastState;

    private DisplayManager displayManager;

    private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override public void onDisplayAdded(int displayId) {}
        @Override public void onDisplayRemoved(int displayId) {
            // getDisplay() is checked for null before reading its id. Losing our own display
            // dismisses the output, and the activity's dismiss listener then forgets it and stops
            // the service.
            if (getDisplay() != null && displayId == getDisplay().getDisplayId()) {
                dismiss();
            }
        }
        @Override public void onDisplayChanged(int displayId) {
            if (getDisplay() != null && displayId == getDisplay().getDisplayId()) {
                // A resolution or mode change on our display re-fits the WebView to the new pixel
                // size.
                applyAspectLayout();
            }
        }
    };

    VisualPresentation(Context context, Display display, String aspect, String initialStateJson, String webBaseUrl) {
        super(context, display);
        this.aspect = aspect;
        // The opening state never enters the queue; holding it as lastState is what gets it
        // replayed once the page finishes loading.
        this.lastState = normalize(initialStateJson);
        this.visualUrl = webBaseUrl + "visual/index.html";
    }

    /** The aspect this output is currently painting to; callers compare it before repainting. */
    String getAspect() {
        return aspect;
    }

    /** Blank means no state at all. */
    private static String normalize(String stateJson) {
        return stateJson == null || stateJson.trim().isEmpty() ? null : stateJson;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameLayout root = new FrameLayout(getContext());
        root.setBackgroundColor(Color.BLACK);

        webView = new WebView(getContext());
        webView.setBackgroundColor(Color.BLACK);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // There is no user sitting at an output; nothing it plays may wait on a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);

        // Permission requests from the page (e.g. microphone) are decided by grantAudioIfAllowed.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                grantAudioIfAllowed(request);
            }
        });

        // Serve the local page and its assets straight from the APK.
        webView.setWebViewClient(new LocalAssetClient());

        root.addView(webView);
        setContentView(root);

        displayManager = (DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE);

        // The mode is requested before the first layout and load. If the panel then switches size,
        // onDisplayChanged re-fits the WebView.
        requestPanelMode();

        applyAspectLayout();

        webView.loadUrl(visualUrl);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (displayManager != null) {
            // With a null handler, callbacks arrive on this thread's looper, so dismiss and
            // applyAspectLayout run on the UI thread.
            displayManager.registerDisplayListener(displayListener, null);
        }
        // The listener is off between onStop and onStart, so a display change made in that gap is
        // only picked up by this re-fit.
        applyAspectLayout();
    }

    @Override
    protected void onStop() {
        if (displayManager != null) {
            displayManager.unregisterDisplayListener(displayListener);
        }
        super.onStop();
    }

    /** Forward one serialised state for the page to render. Safe to call before onCreate. */
    void sendToVisual(String stateJson) {
        String json = normalize(stateJson);
        if (json == null) {
            return;
        }
        // lastState is updated even when the state is only queued, so the replay after loading
        // carries the newest one.
        lastState = json;

        // Never drop a state just because the page is not ready for it: queue it, in the order
        // it arrived, and let loading drain the queue.
        if (!pageReady) {
            // pageReady is never cleared, so once the first page load has finished every later
            // state goes straight to deliver.
            pendingStates.add(json);
        } else {
            deliver(json);
        }
    }

    private void deliver(String stateJson) {
        if (webView == null) {
            return;
        }
        // JSONObject.quote yields a correctly escaped JS string literal, so the state reaches the
        // page's message handler as a parsed object.
        String script = "window.postMessage(JSON.parse(" + JSONObject.quote(stateJson) + "), \"*\");";
        webView.evaluateJavascript(script, null);
    }

    private void flushPending(WebView view) {
        // Flush the queue, then replay the newest state now and after short delays, for a page
        // that is still waking up.
        while (!pendingStates.isEmpty()) {
            // Queued states go out oldest first, in arrival order.
            deliver(pendingStates.poll());
        }
        final String replay = lastState;
        if (replay != null) {
            // The newest state is sent now, at 120 ms and at 400 ms, on top of whatever the queue
            // held. The page must therefore accept the same state arriving several times.
            deliver(replay);
            view.postDelayed(new Runnable() {
                @Override public void run() { deliver(replay); }
            }, 120);
            view.postDelayed(new Runnable() {
                @Override public void run() { deliver(replay); }
            }, 400);
        }
    }

    /**
     * Size the WebView to the panel's own pixels, centred.
     *
     * <p>With a ratio, the WebView gets the largest size at that ratio that fits inside the panel,
     * leaving the remaining space black. {@link #ASPECT_FILL} (or an unparseable aspect) uses the
     * whole panel.
     */
    private void applyAspectLayout() {
        if (webView == null || getDisplay() == null) {
            return;
        }

        Point screen = new Point();
        // These are the panel's full pixels, the same size the FrameLayout root fills.
        getDisplay().getRealSize(screen);
        int screenW = screen.x;
        int screenH = screen.y;

        float ratio = ratioFor(aspect);
        int wantedW = screenW;
        int wantedH = screenH;
        if (ratio > 0 && screenW > 0 && screenH > 0) {
            // A 1920x1080 panel with "4:3": 1.78 > 1.33, so the width becomes round(1080 × 1.333)
            // = 1440, giving 1440x1080 with 240 px of black on each side. A 1440x1200 panel with
            // "16:9" is taller, so the height becomes round(1440 / 1.778) = 810.
            if ((float) screenW / screenH > ratio) {
                // Panel wider than the output: matched to the height, side space left black.
                wantedW = Math.round(screenH * ratio);
            } else {
                // Panel taller or equal: matched to the width, top and bottom left black.
                wantedH = Math.round(screenW / ratio);
            }
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(wantedW, wantedH);
        params.gravity = Gravity.CENTER;
        webView.setLayoutParams(params);
    }

    /** An "x:y" ratio as a float, or 0 for {@link #ASPECT_FILL} and anything unparseable. */
    private static float ratioFor(String aspect) {
        if (aspect == null || ASPECT_FILL.equalsIgnoreCase(aspect.trim())) {
            return 0;
        }
        // "16:9" gives 1.777…. "16", "16:9:1", "a:b", "0:9" and "-4:3" all give 0, which means
        // fill.
        String[] parts = aspect.split(":");
        if (parts.length != 2) {
            return 0;
        }
        try {
            float x = Float.parseFloat(parts[0].trim());
            float y = Float.parseFloat(parts[1].trim());
            if (x <= 0 || y <= 0) {
                return 0;
            }
            return x / y;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Ask the display for the mode chosen by {@link #choosePanelMode}, if it differs from the
     * current one. Only modes the panel already supports can be chosen.
     */
    private void requestPanelMode() {
        Display display = getDisplay();
        if (display == null) {
            return;
        }
        Display.Mode wanted = choosePanelMode(display.getSupportedModes());
        // Modes are compared by id, not by size, so a mode of the same size but a different id
        // still counts as a change.
        if (wanted == null || wanted.getModeId() == display.getMode().getModeId()) {
            // Nothing to change, or no way to tell: accept whatever the panel is doing.
            return;
        }
        try {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            // This only sets a preference on this window; the system decides whether the panel
            // actually switches.
            attrs.preferredDisplayModeId = wanted.getModeId();
            getWindow().setAttributes(attrs);
            Log.i(TAG, "Requested panel-shaped mode " + wanted.getPhysicalWidth()
                    + "x" + wanted.getPhysicalHeight() + " (mode " + wanted.getModeId() + ")");
        } catch (RuntimeException e) {
            // A panel that will not change its mode live must not strand the output.
            Log.w(TAG, "Display refused mode " + wanted.getModeId(), e);
        }
    }

    /**
     * The largest mode of the panel's dominant shape: the shape shared by the most modes, with a
     * tie going to the shape of the smallest mode. Null when there are no modes.
     */
    private static Display.Mode choosePanelMode(Display.Mode[] modes) {
        if (modes == null || modes.length == 0) {
            return null;
        }
        // Count the modes per reduced shape, and remember the smallest mode.
        Map<String, Integer> shapes = new LinkedHashMap<>();
        Display.Mode smallest = null;
        for (Display.Mode mode : modes) {
            String shape = shapeOf(mode);
            Integer seen = shapes.get(shape);
            shapes.put(shape, seen == null ? 1 : seen + 1);
            // Only a strictly smaller mode replaces smallest, so among equal pixel counts the
            // earliest mode in the array counts as smallest.
            if (smallest == null || pixels(mode) < pixels(smallest)) {
                smallest = mode;
            }
        }
        // The most common shape wins; if the smallest mode's shape has as many modes, it wins.
        String best = smallest == null ? null : shapeOf(smallest);
        int bestCount = 0;
        for (Map.Entry<String, Integer> entry : shapes.entrySet()) {
            // A strictly greater count is needed to take over, so ties here keep the shape seen
            // first, until the smallest-mode rule below decides.
            if (entry.getValue() > bestCount) {
                bestCount = entry.getValue();
                best = entry.getKey();
            }
        }
        Integer smallestShapeCount = shapes.get(smallest == null ? null : shapeOf(smallest));
        if (smallestShapeCount != null && smallestShapeCount == bestCount) {
            // Modes 1920x1080, 1280x720 and 1440x1200 give 16:9 twice and 6:5 once, so 16:9 wins
            // and 1920x1080 is chosen. With only 1920x1080 and 1440x1200 the count is tied at one
            // each. The smaller mode, 1440x1200 (1,728,000 px against 2,073,600), decides, so 6:5
            // wins.
            best = smallest == null ? best : shapeOf(smallest);
        }
        // When several modes share that shape, take the largest.
        Display.Mode target = null;
        for (Display.Mode mode : modes) {
            if (shapeOf(mode).equals(best) && (target == null || pixels(mode) > pixels(target))) {
                target = mode;
            }
        }
        return target;
    }

    /** The mode's physical width:height as reduced integers, "6:5" for 1440x1200. */
    private static String shapeOf(Display.Mode mode) {
        int width = mode.getPhysicalWidth();
        int height = mode.getPhysicalHeight();
        int g = greatestCommonDivisor(width, height);
        // 1920x1080 has a divisor of 120, giving "16:9". Modes that reduce to the same pair count
        // as one shape whatever their size.
        return (width / g) + ":" + (height / g);
    }

    private static int greatestCommonDivisor(int a, int b) {
        return b == 0 ? a : greatestCommonDivisor(b, a % b);
    }

    /** A mode's physical pixel count. */
    private static int pixels(Display.Mode mode) {
        return mode.getPhysicalWidth() * mode.getPhysicalHeight();
    }

    /**
     * Grant a WebView audio-capture request when the host app holds the microphone permission.
     *
     * <p>Only AUDIO_CAPTURE is ever granted, and only when the app itself holds RECORD_AUDIO;
     * every other request is logged and denied.
     */
    private void grantAudioIfAllowed(PermissionRequest request) {
        boolean micGranted = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
        for (String resource : request.getResources()) {
            // When a request asks for audio and video together, only the audio resource is
            // granted. Video is never granted, and without RECORD_AUDIO the whole request is
            // denied.
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) && micGranted) {
                request.grant(new String[] { resource });
                return;
            }
        }
        Log.w(TAG, "Denied a WebView permission request: " + Arrays.toString(request.getResources()));
        request.deny();
    }

    /**
     * Serves {@code https://localhost} requests from the APK's {@code public} assets; any other
     * origin falls through to the default loader.
     */
    private class LocalAssetClient extends WebViewClient {

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // Only the local origin is served from assets.
            if (!"https".equals(uri.getScheme()) || !HOST.equals(uri.getHost())) {
                // Returning null lets the WebView fetch this request normally.
                return null;
            }
            String path = uri.getPath();
            // Any path containing "..", even a file name like "a..b.js", gets a 404 rather than an
            // asset lookup.
            if (path == null || path.contains("..")) {
                return notFound();
            }
            try {
                InputStream stream = getContext().getAssets().open("public" + path);
                String mime = mimeTypeFor(path);
                // A charset is given only for text, JavaScript and JSON types. Images, media,
                // fonts and "image/svg+xml" go out with a null encoding.
                String encoding = mime.startsWith("text/") || mime.contains("javascript") || mime.contains("json")
                        ? "utf-8"
                        : null;
                return new WebResourceResponse(mime, encoding, stream);
            } catch (IOException e) {
                Log.w(TAG, "Missing asset for " + path);
                return notFound();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageReady = true;
            flushPending(view);
        }
    }

    private static WebResourceResponse notFound() {
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
                Collections.emptyMap(), null);
    }

    private static String mimeTypeFor(String path) {
        int dot = path.lastIndexOf('.');
        // The extension is compared in lower case, so "/x.JS" is served as JavaScript. A path with
        // no dot falls to application/octet-stream.
        String ext = dot >= 0 ? path.substring(dot + 1).toLowerCase() : "";
        switch (ext) {
            case "html": return "text/html";
            case "css": return "text/css";
            case "js": return "application/javascript";
            case "json": return "application/json";
            case "png": return "image/png";
            case "jpg":
            case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "svg": return "image/svg+xml";
            case "ico": return "image/x-icon";
            case "mp4": return "video/mp4";
            case "webm": return "video/webm";
            case "mp3": return "audio/mpeg";
            case "wav": return "audio/wav";
            case "woff2": return "font/woff2";
            default: return "application/octet-stream";
        }
    }
}
