package magic.world.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsOnlineAndLoadsStartPage() {
        TestApp.setOnline(true);
        MainActivity activity = TestApp.launch().get();

        WebView webView = activity.findViewById(R.id.webView);
        assertSame(webView, activity.webView);
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.supportMultipleWindows());
        assertTrue(settings.getJavaScriptCanOpenWindowsAutomatically());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertEquals(1, shadowOf(TestApp.connectivity()).getNetworkCallbacks().size());
        assertEquals(activity.currentUrl, shadowOf(webView).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
        System.out.println("MainActivity loaded " + shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void startsOfflineScreenOnceWithoutNetwork() {
        TestApp.setOnline(false);
        MainActivity activity = TestApp.launch().get();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OffActivity.class.getName(), started.getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
