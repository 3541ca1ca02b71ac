/*
 * Checks how MainActivity and its controller page reach each other through window.BlackboxHost
 * under Robolectric. Each test launches the activity through AndroidHost, calls the page's host
 * object as the page would, and reads the outcome from Robolectric's records of toasts, logs,
 * dialogs and started or stopped services. The display, when one is needed, is attached after
 * launch, so these tests also cover a display that appears or goes away while the app runs.
 */
package me.valtenix.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startsTheControllerPageWithTheHostRegistered() throws Exception {
        AndroidHost host = AndroidHost.launch();

        // Keep-screen-on is one bit among the window flags, so the test masks it rather than
        // comparing the whole value.
        assertTrue((host.activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // A null here would mean no interface is registered on the bridge's WebView under the name
        // BlackboxHost.
        assertNotNull(host.page);
        WebView controller = host.activity.getBridge().getWebView();
        assertEquals("https://localhost", shadowOf(controller).getLastLoadedUrl());
        // Capacitor serves the controller page from the assets' public/.
        String page = new String(AndroidHost.fetch(controller, "https://localhost/").getData().readAllBytes());
        // The served page must call openVisual on the host, which ties the asset to the interface
        // checked above.
        assertTrue(page.contains("window.BlackboxHost.openVisual("));
    }

    @Test
    public void withoutADisplayOnlyTheFirstCallOfARunShowsTheToast() {
        AndroidHost host = AndroidHost.launch();

        // Both calls find no display: neither shows an output, one toast is shown for the pair,
        // yet each call logs once under BlackboxController, giving two entries.
        host.page.openVisual("{\"n\":1}", "fill");
        host.page.sendToVisual("{\"n\":2}");
        assertNull(AndroidHost.output());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.no_external_display), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowLog.getLogsForTag("BlackboxController").size());

        // Finding a display clears the flag, so the next loss warns again.
        int id = AndroidHost.attachDisplay("Projector", 1920, 1080).getDisplayId();
        // With the projector attached, the same call now shows an output.
        host.page.openVisual("{\"n\":3}", "fill");
        assertNotNull(AndroidHost.output());
        host.page.closeVisual();
        ShadowDisplayManager.removeDisplay(id);
        // The display is gone again, so this open warns once more and the toast count reaches 2.
        host.page.openVisual("{\"n\":4}", "fill");
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void closingDismissesTheOutputAndStopsTheService() {
        AndroidHost host = AndroidHost.launch();
        // With nothing open, a close leaves nothing behind.
        host.page.closeVisual();
        assertNull(AndroidHost.output());
        // Closing with nothing open must also start no service.
        assertNull(shadowOf(app).peekNextStartedService());

        AndroidHost.attachDisplay("Projector", 1920, 1080);
        host.page.openVisual("{\"n\":1}", "fill");
        VisualPresentation output = AndroidHost.output();
        // Focusing must leave the open output showing.
        host.page.focusVisual();
        assertTrue(output.isShowing());
        host.page.closeVisual();
        assertFalse(output.isShowing());
        // Closing records a stop of VisualService, matched by its class name.
        assertEquals(VisualService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // The activity's destroy closes the output too.
        host.page.openVisual("{\"n\":2}", "fill");
        output = AndroidHost.output();
        // Driving the controller to destroy must close the output without any call from the page.
        host.controller.pause().stop().destroy();
        assertFalse(output.isShowing());
        assertNotNull(shadowOf(app).getNextStoppedService());
    }
}
