/*
 * Tests how MainActivity starts and which events switch it to the offline screen. Activities are
 * launched through TestApp, which uses the manifest's launch intent and sets the fake network
 * before setup runs. One test lists five offline triggers: a lost-network callback, a pause and
 * resume, a main-frame load error, a link click and a back press. Each runs on a fresh activity,
 * then all five are replayed to show that OffActivity starts only once per activity. Another test
 * shows that a lost secondary network, an error while still online and a sub-resource error keep
 * the page.
 */
package magic.world.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsOnlineAndLoadsStartPage() {
        MainActivity activity = TestApp.startOnline();

        WebView webView = activity.findViewById(R.id.webView);
        assertSame(webView, activity.webView);
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.supportMultipleWindows());
        assertTrue(settings.getJavaScriptCanOpenWindowsAutomatically());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue(TestApp.client(webView) instanceof MainActivity.MyWebViewClient);
        // Exactly one network callback is registered after start; onlyCallback relies on this.
        assertEquals(1, shadowOf(TestApp.connectivity()).getNetworkCallbacks().size());
        // currentUrl must be the URL the WebView last loaded, so the start page is loaded by the
        // time setup returns.
        assertEquals(activity.currentUrl, shadowOf(webView).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
        System.out.println("MainActivity loaded " + shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void startsOfflineScreenOnceWithoutNetwork() {
        // Offline before launch, so the check runs during setup itself.
        TestApp.setOnline(false);
        MainActivity activity = TestApp.launch().get();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OffActivity.class.getName(), started.getComponent().getClassName());
        // Null on a second pop: the offline screen is started only once across the whole setup
        // lifecycle.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachOfflineTriggerStartsOfflineScreenOncePerActivity() {
        // Each trigger gets the controller, to reach the lifecycle, the WebView client or the
        // activity's key handling.
        List<Consumer<ActivityController<MainActivity>>> triggers = Arrays.asList(
                controller -> onlyCallback().onLost(TestApp.connectivity().getActiveNetwork()),
                controller -> controller.pause().resume(),
                controller -> client(controller).onReceivedError(controller.get().webView,
                        TestApp.request("https://magicworld.example/", true), error()),
                controller -> assertTrue(client(controller).shouldOverrideUrlLoading(
                        controller.get().webView, "https://magicworld.example/shop")),
                controller -> {
                    // With history available, back would usually go back in the WebView; the test
                    // expects the offline screen to start instead.
                    shadowOf(controller.get().webView).setCanGoBack(true);
                    assertTrue(controller.get().onKeyDown(KeyEvent.KEYCODE_BACK,
                            new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
                });
        for (int i = 0; i < triggers.size(); i++) {
            // Launched online so that setup starts nothing, then set offline; setOnline does not
            // notify the callback, so only the trigger can notice.
            TestApp.setOnline(true);
            ActivityController<MainActivity> controller = TestApp.launch();
            MainActivity activity = controller.get();
            TestApp.setOnline(false);

            triggers.get(i).accept(controller);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals("trigger " + i, OffActivity.class.getName(), started.getComponent().getClassName());
            assertTrue(activity.isFinishing());
            // The other triggers, after this one, start nothing more.
            for (Consumer<ActivityController<MainActivity>> other : triggers) {
                // The loop also replays trigger i itself, so a repeat of the same event is covered
                // too.
                other.accept(controller);
            }
            assertNull("trigger " + i, shadowOf(activity).getNextStartedActivity());
            controller.destroy();
        }
    }

    @Test
    public void errorOrLostNetworkWhileOnlineAndSubResourceErrorKeepPage() {
        TestApp.setOnline(true);
        ActivityController<MainActivity> controller = TestApp.launch();
        MainActivity activity = controller.get();

        // Wi-Fi goes while mobile data stays: the active network still has INTERNET.
        onlyCallback().onLost(ShadowNetwork.newInstance(7));
        // A main-frame error while the network is still up keeps the page.
        client(controller).onReceivedError(activity.webView,
                TestApp.request("https://magicworld.example/", true), error());
        TestApp.setOnline(false);
        // Now offline, but the error is for a sub-resource (forMainFrame false), which must not
        // switch screens either.
        client(controller).onReceivedError(activity.webView,
                TestApp.request("https://magicworld.example/logo.png", false), error());

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    private static ConnectivityManager.NetworkCallback onlyCallback() {
        // Takes the first registered callback; after a launch there is exactly one.
        return shadowOf(TestApp.connectivity()).getNetworkCallbacks().iterator().next();
    }

    private static WebViewClient client(ActivityController<MainActivity> controller) {
        return TestApp.client(controller.get().webView);
    }

    private static WebResourceError error() {
        // A fixed host-lookup error; between calls, only the request passed with it changes.
        return new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }
}
