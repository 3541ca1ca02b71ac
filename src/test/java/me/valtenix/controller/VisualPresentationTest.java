/*
 * Tests VisualPresentation, the dialog that shows the output page on the external display. Each
 * test starts from a 1920x1080 presentation display named Projector, attached before MainActivity
 * is launched, and opens the output through the page's host object. RecordingWebView keeps every
 * script any WebView evaluates, which is how these tests see the states posted into the output
 * page. Sizes, display modes, served assets, MIME types and microphone grants are read back from
 * the output's window, its WebView's layout params and its WebView clients.
 */
package me.valtenix.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.RecordingWebView.class)
public class VisualPresentationTest {

    /**
     * The recording list is static and shared by every WebView and every test in the run.
     */
    private final List<String> scripts = AndroidHost.RecordingWebView.scripts;
    private Display projector;
    private AndroidHost host;

    @Before
    public void launchWithAProjector() {
        // Without this clear, scripts left by an earlier test would shift every index checked
        // below.
        scripts.clear();
        // Attaching before launch means the app finds the display from its first call.
        projector = AndroidHost.attachDisplay("Projector", 1920, 1080);
        host = AndroidHost.launch();
    }

    /**
     * Builds the exact script expected for a state. For example, {"n":2} becomes
     * window.postMessage(JSON.parse("{\"n\":2}"), "*"); with each quote escaped by a backslash.
     */
    private static String posted(String state) {
        return "window.postMessage(JSON.parse(\"" + state.replace("\"", "\\\"") + "\"), \"*\");";
    }

    /**
     * Reads the output WebView's layout size as "widthxheight", for example "1440x1080".
     */
    private static String size() {
        ViewGroup.LayoutParams params = AndroidHost.outputWebView().getLayoutParams();
        return params.width + "x" + params.height;
    }

    @Test
    public void opensOnTheExternalDisplayAndRebuildsOnlyForAnotherAspect() {
        // A blank aspect is taken as "fill".
        host.page.openVisual("{\"n\":1}", "  ");
        VisualPresentation output = AndroidHost.output();
        assertEquals(projector.getDisplayId(), output.getDisplay().getDisplayId());
        assertEquals("fill", output.getAspect());
        // The output WebView loads the visual page from the same local origin that serves the
        // controller page.
        assertEquals("https://localhost/visual/index.html", shadowOf(AndroidHost.outputWebView()).getLastLoadedUrl());
        assertEquals(VisualService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // The same aspect, trimmed and in another case, only delivers the state.
        host.page.openVisual("{\"n\":2}", " FILL ");
        // The same presentation object is kept, and the first script posted once the page loads is
        // state 2.
        assertSame(output, AndroidHost.output());
        AndroidHost.finishLoading();
        assertEquals(posted("{\"n\":2}"), scripts.get(0));

        // A different aspect dismisses the old presentation and shows a new one.
        host.page.openVisual("{\"n\":3}", "4:3");
        assertFalse(output.isShowing());
        assertNotSame(output, AndroidHost.output());
        assertEquals("4:3", AndroidHost.output().getAspect());
    }

    @Test
    public void statesWaitForThePageThenGoOutOldestFirstWithTheNewestReplayed() {
        // A send with no output opens one on "fill".
        host.page.sendToVisual("{\"n\":1}");
        assertEquals("fill", AndroidHost.output().getAspect());
        host.page.sendToVisual("{\"n\":2}");
        host.page.sendToVisual(" ");
        host.page.sendToVisual("{\"n\":3}");
        // Nothing is posted until the page reports that it has loaded.
        assertTrue(scripts.isEmpty());

        AndroidHost.finishLoading();
        // Once loaded, the waiting states go out in order. The blank send adds nothing, and the
        // newest, 3, is posted once more, giving three scripts. State 1, the one that opened the
        // output, is not among them.
        assertEquals(Arrays.asList(posted("{\"n\":2}"), posted("{\"n\":3}"), posted("{\"n\":3}")), scripts);
        // 120 ms after loading, one more script has gone out; its content is not checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
        assertEquals(4, scripts.size());
        // 280 ms later, 400 ms after loading, the fifth script is state 3 again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(280));
        assertEquals(posted("{\"n\":3}"), scripts.get(4));

        // After loading, a send is posted at once: state 4 is sixth, and nothing follows it.
        host.page.sendToVisual("{\"n\":4}");
        assertEquals(posted("{\"n\":4}"), scripts.get(5));
        assertEquals(6, scripts.size());
    }

    @Test
    public void theWebViewFitsTheAspectInsideThePanelAndFollowsItsDisplay() {
        // "fill" and every ratio that can't be read take the whole panel.
        for (String aspect : new String[] { "fill", "16:9:1", "a:b", "16:0" }) {
            // Three parts, letters and a zero term all count as unreadable ratios, so each fills
            // the panel. The aspect is passed as the failure message to name the failing case.
            host.page.openVisual("{}", aspect);
            assertEquals(aspect, "1920x1080", size());
        }
        // 4:3 inside 1920x1080 is bounded by the height: 1080 * 4 / 3 = 1440, giving 1440x1080,
        // centred.
        host.page.openVisual("{}", "4:3");
        assertEquals("1440x1080", size());
        assertEquals(Gravity.CENTER, ((FrameLayout.LayoutParams) AndroidHost.outputWebView().getLayoutParams()).gravity);
        // On a 1200x1200 panel the width bounds 4:3 instead: 1200 * 3 / 4 = 900, giving 1200x900.
        // The resize follows without reopening.
        ShadowDisplayManager.changeDisplay(projector.getDisplayId(), "w1200dp-h1200dp");
        ShadowLooper.idleMainLooper();
        assertEquals("1200x900", size());

        VisualPresentation output = AndroidHost.output();
        ShadowLooper.idleMainLooper(); // lays the window out while its display is still there
        // Drains the stop records left by the earlier rebuilds, so the check below sees only the
        // stop caused by removing the display.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) {} // the rebuilds' stops
        ShadowDisplayManager.removeDisplay(projector.getDisplayId());
        assertFalse(output.isShowing());
        // Losing the display stops the service with the output.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
    }

    @Test
    public void asksForTheLargestModeOfThePanelsDominantShape() {
        // One mode a shape: the smallest mode's shape, 6:5, wins the tie.
        ShadowDisplayManager.setSupportedModes(projector.getDisplayId(),
                new Display.Mode(0, 1920, 1080, 60f), new Display.Mode(2, 1440, 1200, 60f));
        host.page.openVisual("{}", "fill");
        // The tie between 1920x1080 and 1440x1200 goes to the 6:5 shape, so its only mode, id 2,
        // is asked for.
        assertEquals(2, AndroidHost.output().getWindow().getAttributes().preferredDisplayModeId);
        host.page.closeVisual();

        // 16:9 has the most modes, and its largest is the current one: nothing more is asked.
        ShadowDisplayManager.setSupportedModes(projector.getDisplayId(), new Display.Mode(3, 1280, 720, 60f),
                new Display.Mode(2, 1440, 1200, 60f), new Display.Mode(0, 1920, 1080, 60f));
        host.page.openVisual("{}", "fill");
        // Mode 0 is both the largest 16:9 mode and the current one. Across both opens only one
        // entry is logged under BlackboxVisual.
        assertEquals(0, AndroidHost.output().getWindow().getAttributes().preferredDisplayModeId);
        assertEquals(1, ShadowLog.getLogsForTag("BlackboxVisual").size());
    }

    @Test
    public void servesLocalPagesFromAssetsAndLeavesOtherOriginsToTheWebView() throws Exception {
        host.page.openVisual("{}", "fill");
        WebView view = AndroidHost.outputWebView();
        WebResourceResponse page = AndroidHost.fetch(view, "https://localhost/visual/index.html");
        // The page comes from the assets as utf-8 HTML. It listens for message events, which is
        // what the posted scripts send.
        assertEquals("text/html", page.getMimeType());
        assertEquals("utf-8", page.getEncoding());
        assertTrue(new String(page.getData().readAllBytes()).contains("addEventListener('message'"));

        // A missing file, a path with a ".." segment and a name containing ".." each get a 404
        // with no body. The path is passed as the failure message.
        for (String missing : new String[] { "/visual/none.js", "/visual/../index.html", "/a..b.js" }) {
            WebResourceResponse response = AndroidHost.fetch(view, "https://localhost" + missing);
            assertEquals(missing, 404, response.getStatusCode());
            assertNull(response.getData());
        }
        // Another host, or plain http on localhost, gets null, which leaves the request to the
        // WebView itself.
        assertNull(AndroidHost.fetch(view, "https://example.com/visual/index.html"));
        assertNull(AndroidHost.fetch(view, "http://localhost/visual/index.html"));
    }

    @Test
    public void mimeTypesFollowTheExtensionInAnyCase() throws Exception {
        // mimeTypeFor is private and static, so it is reached by reflection and invoked with a
        // null target.
        Method mimeTypeFor = VisualPresentation.class.getDeclaredMethod("mimeTypeFor", String.class);
        mimeTypeFor.setAccessible(true);
        // ".JS" maps as ".js" does, and a path without an extension falls back to
        // application/octet-stream.
        String[][] cases = {
            { "/x.JS", "application/javascript" }, { "/a.jpeg", "image/jpeg" }, { "/i.svg", "image/svg+xml" },
            { "/f.woff2", "font/woff2" }, { "/readme", "application/octet-stream" },
        };
        for (String[] c : cases) {
            assertEquals(c[0], c[1], mimeTypeFor.invoke(null, c[0]));
        }
    }

    @Test
    public void grantsTheMicrophoneAloneAndOnlyWhileTheAppHoldsRecordAudio() {
        // Without RECORD_AUDIO, a request for camera and microphone together is denied outright.
        host.page.openVisual("{}", "fill");
        Request both = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowOf(AndroidHost.outputWebView()).getWebChromeClient().onPermissionRequest(both);
        assertTrue(both.denied);

        // Once the app holds RECORD_AUDIO, the combined request gets only the microphone. A
        // camera-only request is denied, and grant is never called, so its granted stays null.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        both = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        Request video = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        shadowOf(AndroidHost.outputWebView()).getWebChromeClient().onPermissionRequest(both);
        shadowOf(AndroidHost.outputWebView()).getWebChromeClient().onPermissionRequest(video);
        assertArrayEquals(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE }, both.granted);
        assertFalse(both.denied);
        assertTrue(video.denied);
        assertNull(video.granted);
    }

    /** A page's permission request, as the WebView hands it to its chrome client. */
    private static class Request extends PermissionRequest {
        private final String[] resources;
        String[] granted;
        boolean denied;

        Request(String... resources) {
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse("https://localhost/"); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }
}
