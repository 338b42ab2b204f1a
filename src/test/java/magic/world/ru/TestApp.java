package magic.world.ru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.Collections;
import java.util.Map;

/** The app's start under Robolectric, with the network set through the ConnectivityManager shadow. */
final class TestApp {
    private TestApp() {}

    static ConnectivityManager connectivity() {
        return RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    }

    /**
     * Online: the default network is active and declares INTERNET. Offline: no active network.
     * Registered callbacks are not told; a test calls them itself where it needs them.
     */
    static void setOnline(boolean online) {
        ShadowConnectivityManager shadow = shadowOf(connectivity());
        shadow.setNetworkCallbacksEnabled(false);
        shadow.setDefaultNetworkActive(online);
        if (online) {
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadow.setNetworkCapabilities(connectivity().getActiveNetwork(), caps);
        }
        shadow.setNetworkCallbacksEnabled(true);
    }

    /** Starts the launcher activity that the manifest declares. */
    static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null || !MainActivity.class.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("MainActivity is not the launcher activity: " + intent);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The launcher activity started online, its start page loaded. */
    static MainActivity startOnline() {
        setOnline(true);
        return launch().get();
    }

    /** The routing client as the activity's WebView holds it. */
    static WebViewClient client(WebView webView) {
        return shadowOf(webView).getWebViewClient();
    }

    /** A request as the WebView hands it to its client. */
    static WebResourceRequest request(String url, boolean forMainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return forMainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
