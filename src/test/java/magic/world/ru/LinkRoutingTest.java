/*
 * Checks how the activity's WebViewClient routes links: which URLs stay in the WebView
 * (shouldOverrideUrlLoading returns false) and which go to another app through a started intent.
 * Robolectric records each started intent, and the tests read them back. Each test starts the
 * activity online through TestApp in startOnline. The client is then driven directly, with URL
 * strings or with requests built by TestApp.request. Apps are faked by registering packages and
 * intent filters in the package manager shadow, so the same link can end in a chooser, a named
 * package or a web fallback. nextStarted pops one recorded intent, so checks consume started
 * activities in call order.
 */
package magic.world.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class LinkRoutingTest {
    /**
     * A fresh activity for each test, from startOnline; its shadow holds the queue of intents it
     * started.
     */
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void startOnline() {
        activity = TestApp.startOnline();
        webView = activity.webView;
        // Read back from the WebView shadow, so the tests drive the instance the activity
        // installed.
        client = TestApp.client(webView);
    }

    /**
     * Pops the oldest started intent, or null once the queue is empty; tests use null to assert
     * that nothing was started.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Asserts that url was opened outside by ACTION_VIEW of the URL itself. */
    private void assertOpenedOutside(String url) {
        // If nothing was started, the intent is null and getAction throws, so a link that stayed
        // inside fails here.
        Intent intent = nextStarted();
        // The URL doubles as the failure message, so a failure inside a loop names its link.
        assertEquals(url, Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /** An installed app whose activity handles action for the given schemes. */
    private static void installApp(String packageName, String action, String... schemes) throws Exception {
        // Registrations on this shadow change what intents resolve to for the rest of the test.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        packages.installPackage(info);
        // The activity name is built from the package, e.g. com.example.mail gives
        // com.example.mail.Main.
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        // DEFAULT is needed for implicit startActivity resolution, and BROWSABLE lets intents
        // carrying that category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        // With no schemes, as for the chooser app, the filter matches only intents that carry no
        // data.
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        packages.addIntentFilterForActivity(component, filter);
    }

    private static void installChrome() throws Exception {
        installApp("com.android.chrome", Intent.ACTION_VIEW, "http", "https");
    }

    @Test
    public void routesEachKindOfLink() {
        // The game's own host and the paystation entry and card pages must stay in the WebView and
        // start nothing.
        String[] staysInWebView = {
                "https://magicworld.example/market/item/7",
                "https://secure.xsolla.com/paystation4/?access_token=abc",
                "https://secure.xsolla.com/paystation4/card/",
        };
        for (String url : staysInWebView) {
            assertFalse(url, client.shouldOverrideUrlLoading(webView, TestApp.request(url, true)));
        }
        // A null URL also stays in and must not throw.
        assertFalse(client.shouldOverrideUrlLoading(webView, (String) null));
        // One null check covers the whole loop, since any intent started above would still be
        // queued.
        assertNull(nextStarted());

        // With no apps installed, each of these leaves as a plain ACTION_VIEW of the same URL: a
        // document, bank and payment pages, a provider page outside its paystation path, and a
        // custom scheme.
        String[] opensOutside = {
                "https://magicworld.example/rules.pdf",
                "https://qr.nspk.ru/AD100/bank100000000111",
                "https://yoomoney.ru/checkout/payments/v2/contract",
                "https://secure.xsolla.com/payment/external-pages/googlepay",
                "https://xsolla.com/about",
                "sberpay://pay?order=1",
        };
        for (String url : opensOutside) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, url));
            assertOpenedOutside(url);
        }

        assertTrue(client.shouldOverrideUrlLoading(webView, TestApp.request(
                "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end", true)));
        Intent intent = nextStarted();
        assertEquals("zxing://scan/", intent.getDataString());
        assertEquals("com.example.scanner", intent.getPackage());
        // The parsed intent keeps BROWSABLE and has no component, so only browsable activities of
        // the named package can receive it.
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(intent.getComponent());

        // No mail app here: the web mail page.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:support@magicworld.example"));
        // Only the bare page is opened; the mailto address is not carried into its URL.
        assertOpenedOutside("https://mail.google.com");
    }

    @Test
    public void firstMatchWinsWhereLinksOverlap() throws Exception {
        // With a browser installed for http and https, the bank link now resolves to a handler,
        // unlike in the first test, where it was viewed directly.
        installChrome();

        // A bank link alone goes through the chooser, as a handler resolves.
        String bank = "https://qr.nspk.ru/AD100/bank100000000111";
        assertTrue(client.shouldOverrideUrlLoading(webView, bank));
        Intent chooser = nextStarted();
        // The chooser wraps the real ACTION_VIEW in EXTRA_INTENT, so the URL is checked there.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(bank, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getDataString());

        // Downloadable files come first and go to Chrome; Xsolla payment pages go out, not in.
        for (String url : new String[] {bank + "/receipt.pdf", "https://secure.xsolla.com/payment/page/42"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, url));
            Intent intent = nextStarted();
            assertEquals(url, intent.getDataString());
            // An explicit package, not a chooser, is expected for both URLs.
            assertEquals(url, "com.android.chrome", intent.getPackage());
        }
    }

    @Test
    public void fallbacksWhenNoAppHandlesTheLink() throws Exception {
        // From here on, an intent that resolves to no activity cannot be started, which pushes
        // each link to its fallback.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        installChrome();

        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://scan/#Intent;scheme=zxing;"
                + "package=com.example.scanner;S.browser_fallback_url=https%3A%2F%2Fscanner.example%2F;end"));
        assertOpenedOutside("https://scanner.example/");

        // Without a fallback URL and without a store app: the store's web page.
        assertTrue(client.shouldOverrideUrlLoading(webView,
                "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        // The store page is built from the package named in the link: com.example.scanner gives
        // ?id=com.example.scanner.
        assertOpenedOutside("https://play.google.com/store/apps/details?id=com.example.scanner");

        // A payment scheme that no app handles: the chooser, which the system always has.
        installApp("com.android.intentresolver", Intent.ACTION_CHOOSER);
        assertTrue(client.shouldOverrideUrlLoading(webView, "tbank://pay"));
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("tbank://pay", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getDataString());

        // With a mail app: SENDTO with the fixed subject and body.
        installApp("com.example.mail", Intent.ACTION_SENDTO, "mailto");
        // The same address as in the first test now goes to SENDTO, because a mailto handler
        // resolves.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:support@magicworld.example"));
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The subject and body are Uri.encode'd and appended to the mailto URI after ? and &.
        assertEquals("mailto:support@magicworld.example?subject="
                + Uri.encode("Магический мир: RPG три в ряд") + "&body="
                + Uri.encode("Здравствуйте! Я пишу вам по поводу игры Магический мир: RPG три в ряд."),
                mail.getDataString());
    }
}
