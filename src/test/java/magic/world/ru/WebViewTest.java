/*
 * Tests MainActivity's WebView wiring beyond link routing: interception of paystation entry
 * requests, pop-up windows made through the WebChromeClient, and the back key. Pop-ups are
 * requested as the WebView requests them, with a WebViewTransport passed in a Message to
 * onCreateWindow. The activity is expected to put the new WebView into the transport and into the
 * main WebView's parent. Back is checked in order: a shown pop-up closes first, then the WebView
 * goes back in history, and only then does the activity finish.
 */
package magic.world.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    @Test
    public void opensFirstPaystationEntryOnceAndPassesEveryRequestOn() {
        MainActivity activity = TestApp.startOnline();
        WebViewClient client = TestApp.client(activity.webView);
        String entry = "https://secure.xsolla.com/paystation4/?access_token=first";

        // A sub-resource request under the paystation path passes on (null) and opens nothing.
        assertNull(client.shouldInterceptRequest(activity.webView,
                TestApp.request("https://secure.xsolla.com/paystation4/card/", false)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The first main-frame entry still loads (null result) and is also opened outside as
        // ACTION_VIEW.
        assertNull(client.shouldInterceptRequest(activity.webView, TestApp.request(entry, true)));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(entry, opened.getDataString());

        // A second entry, here through the String overload, opens nothing: only the first entry is
        // sent out.
        assertNull(client.shouldInterceptRequest(activity.webView,
                "https://secure.xsolla.com/paystation4/?access_token=second"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void popUpWindowGetsNewWebViewWithSameRouting() {
        MainActivity activity = TestApp.startOnline();
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        // WebViewTransport is an inner class, so it is created on the WebView instance.
        WebView.WebViewTransport transport = activity.webView.new WebViewTransport();
        // The transport travels as the message's obj, where onCreateWindow is expected to find it.
        Message resultMsg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);

        // Not a dialog, with a user gesture; true means a window was created.
        assertTrue(chrome.onCreateWindow(activity.webView, false, true, resultMsg));
        WebView popUp = transport.getWebView();
        assertNotSame(activity.webView, popUp);
        // The pop-up shares the chrome client, so its close and any nested windows take the same
        // path.
        assertSame(chrome, shadowOf(popUp).getWebChromeClient());
        assertTrue(popUp.getSettings().getJavaScriptEnabled());
        ViewGroup root = (ViewGroup) activity.webView.getParent();
        // Added as the last child of the main WebView's parent, so it is drawn on top.
        assertSame(popUp, root.getChildAt(root.getChildCount() - 1));

        String yoomoney = "https://yoomoney.ru/checkout";
        // A payment link in the pop-up is routed outside as it is in the main WebView, and is
        // started from the activity.
        assertTrue(TestApp.client(popUp).shouldOverrideUrlLoading(popUp, yoomoney));
        assertEquals(yoomoney, shadowOf(activity).getNextStartedActivity().getDataString());

        // Closing must both detach the pop-up and destroy it.
        chrome.onCloseWindow(popUp);
        assertNull(popUp.getParent());
        assertTrue(shadowOf(popUp).wasDestroyCalled());
    }

    @Test
    public void backClosesShownPopUpWindowFirst() {
        MainActivity activity = TestApp.startOnline();
        WebView.WebViewTransport transport = activity.webView.new WebViewTransport();
        shadowOf(activity.webView).getWebChromeClient().onCreateWindow(activity.webView, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        // History exists, yet back must close the pop-up and not call goBack.
        shadowOf(activity.webView).setCanGoBack(true);

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertNull(transport.getWebView().getParent());
        assertTrue(shadowOf(transport.getWebView()).wasDestroyCalled());
        assertEquals(0, shadowOf(activity.webView).getGoBackInvocations());
    }

    @Test
    public void backGoesBackInHistoryElseClosesActivity() {
        MainActivity activity = TestApp.startOnline();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        shadowOf(activity.webView).setCanGoBack(true);
        // With history, back is consumed and calls goBack once.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());

        shadowOf(activity.webView).setCanGoBack(false);
        // Without history, the down and up events go through dispatchKeyEvent; goBack stays at
        // one, and the activity finishes without starting anything.
        activity.dispatchKeyEvent(back);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
