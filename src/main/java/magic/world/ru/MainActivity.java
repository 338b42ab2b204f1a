/*
 * Hosts the game's store page in a full-screen WebView and decides, for every link the page opens,
 * whether the WebView loads it or another app gets it through an intent. onCreate checks
 * connectivity first. With no network it hands over to OffActivity and finishes; otherwise it sets
 * up the WebView and registers a network callback. The isOfflineShown flag is shared by onResume,
 * the network callback, the Back key and the WebViewClient, so the offline screen is started at
 * most once per activity instance. MyWebViewClient runs each navigation through a fixed order of
 * checks (mail, file, bank identifier, intent, payment hosts, custom schemes), and the first match
 * decides. MyWebChromeClient stacks popup WebViews over the main one, and the Back key or the
 * page's own close request removes them.
 */
package magic.world.ru;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    /**
     * Stays null when onCreate leaves early for the offline screen, which is why onKeyDown tests
     * it for null before use.
     */
    WebView webView;
    /**
     * initWebView loads this value once; after that, onPageFinished stores the URL of each page
     * that finishes loading here.
     */
    String currentUrl = "https://magicworld.example/market/getapps/index.html";
    /**
     * Set by showNoInternetScreen before it leaves the activity, and cleared only in onAvailable,
     * which then reloads the page; every other offline path checks it first.
     */
    private boolean isOfflineShown = false;
    /**
     * Kept so onDestroy can unregister the same instance; stays null when onCreate returned before
     * registration.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Holds the first paystation entry URL seen by handlePaystationUrl; it is never reset, so
     * later entry URLs are not opened externally again for the life of this activity, including
     * those seen by popup clients.
     */
    private String openedPaystationUrl = null;

    // Список банковских идентификаторов, встречающихся в URL
    private static final String[] BANK_PREFIXES = {
            "bank100000000001",
            "bank100000000003",
            "bank100000000004",
            "bank100000000006",
            "bank100000000007",
            "bank100000000008",
            "bank100000000010",
            "bank100000000011",
            "bank100000000012",
            "bank100000000013",
            "bank100000000014",
            "bank100000000015",
            "bank100000000016",
            "bank100000000017",
            "bank100000000018",
            "bank100000000020",
            "bank100000000022",
            "bank100000000024",
            "bank100000000025",
            "bank100000000026",
            "bank100000000027",
            "bank100000000028",
            "bank100000000029",
            "bank100000000030",
            "bank100000000031",
            "bank100000000032",
            "bank100000000034",
            "bank100000000037",
            "bank100000000040",
            "bank100000000041",
            "bank100000000042",
            "bank100000000043",
            "bank100000000044",
            "bank100000000045",
            "bank100000000046",
            "bank100000000047",
            "bank100000000049",
            "bank100000000050",
            "bank100000000052",
            "bank100000000053",
            "bank100000000056",
            "bank100000000058",
            "bank100000000059",
            "bank100000000062",
            "bank100000000064",
            "bank100000000065",
            "bank100000000066",
            "bank100000000067",
            "bank100000000069",
            "bank100000000070",
            "bank100000000071",
            "bank100000000078",
            "bank100000000080",
            "bank100000000081",
            "bank100000000082",
            "bank100000000083",
            "bank100000000084",
            "bank100000000086",
            "bank100000000087",
            "bank100000000088",
            "bank100000000090",
            "bank100000000091",
            "bank100000000092",
            "bank100000000093",
            "bank100000000094",
            "bank100000000095",
            "bank100000000096",
            "bank100000000098",
            "bank100000000099",
            "bank100000000102",
            "bank100000000103",
            "bank100000000105",
            "bank100000000106",
            "bank100000000107",
            "bank100000000110",
            "bank100000000111",
            "bank100000000112",
            "bank100000000113",
            "bank100000000115",
            "bank100000000117",
            "bank100000000118",
            "bank100000000121",
            "bank100000000122",
            "bank100000000124",
            "bank100000000125",
            "bank100000000126",
            "bank100000000127",
            "bank100000000128",
            "bank100000000129",
            "bank100000000130",
            "bank100000000133",
            "bank100000000134",
            "bank100000000135",
            "bank100000000136",
            "bank100000000137",
            "bank100000000138",
            "bank100000000139",
            "bank100000000140",
            "bank100000000142",
            "bank100000000144",
            "bank100000000146",
            "bank100000000148",
            "bank100000000149",
            "bank100000000150",
            "bank100000000151",
            "bank100000000152",
            "bank100000000153",
            "bank100000000154",
            "bank100000000158",
            "bank100000000159",
            "bank100000000160",
            "bank100000000161",
            "bank100000000163",
            "bank100000000165",
            "bank100000000166",
            "bank100000000167",
            "bank100000000169",
            "bank100000000170",
            "bank100000000171",
            "bank100000000172",
            "bank100000000173",
            "bank100000000174",
            "bank100000000175",
            "bank100000000176",
            "bank100000000177",
            "bank100000000180",
            "bank100000000181",
            "bank100000000182",
            "bank100000000183",
            "bank100000000184",
            "bank100000000185",
            "bank100000000187",
            "bank100000000189",
            "bank100000000191",
            "bank100000000192",
            "bank100000000193",
            "bank100000000194",
            "bank100000000195",
            "bank100000000196",
            "bank100000000197",
            "bank100000000199",
            "bank100000000200",
            "bank100000000201",
            "bank100000000202",
            "bank100000000203",
            "bank100000000205",
            "bank100000000206",
            "bank100000000208",
            "bank100000000211",
            "bank100000000212",
            "bank100000000213",
            "bank100000000215",
            "bank100000000216",
            "bank100000000217",
            "bank100000000219",
            "bank100000000222",
            "bank100000000223",
            "bank100000000225",
            "bank100000000226",
            "bank100000000227",
            "bank100000000228",
            "bank100000000229",
            "bank100000000230",
            "bank100000000231",
            "bank100000000232",
            "bank100000000233",
            "bank100000000234",
            "bank100000000235",
            "bank100000000236",
            "bank100000000243",
            "bank100000000245",
            "bank100000000247",
            "bank100000000248",
            "bank100000000250",
            "bank100000000253",
            "bank100000000258",
            "bank100000000260",
            "bank100000000265",
            "bank100000000266",
            "bank100000000270",
            "bank100000000272",
            "bank100000000273",
            "bank100000000278",
            "bank100000000282",
            "bank100000000284",
            "bank100000000286",
            "bank100000000293",
            "bank100000000296",
            "bank100000000900",
            "bank110000000005"
    };

    /**
     * Setup stops after setContentView when there is no network, so webView and networkCallback
     * may both be null in the other lifecycle methods.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The check runs before initWebView, so without a network the page is never requested and
        // the offline screen replaces this activity straight away.
        if (!haveNetwork()) {
            showNoInternetScreen();
            return;
        }

        initWebView();
        // Registered after the WebView exists because onAvailable calls webView.reload().
        registerNetworkCallback();
    }

    /**
     * Finds the WebView from the layout, configures its settings and cookies, attaches both
     * clients and then loads currentUrl; the clients must be set before loadUrl so the first
     * navigation already goes through them.
     */
    private void initWebView() {
        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // Together with multiple-window support, this makes window.open and target=_blank go to
        // MyWebChromeClient.onCreateWindow instead of replacing the current page.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // With this mode an https page cannot load http subresources; popups created in
        // onCreateWindow get the same setting.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager cookieManager = CookieManager.getInstance();
        // Third-party cookies are enabled for this WebView so frames from other hosts embedded in
        // the page can store and send their cookies.
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // The WebViewClient routes navigations and watches requests; the chrome client creates and
        // closes popup windows.
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());
        webView.loadUrl(currentUrl);
    }



        /**
         * Listens for networks that declare internet capability. The callbacks arrive off the main
         * thread, so each one posts its work through runOnUiThread before touching the flag or the
         * WebView.
         */
        private void registerNetworkCallback() {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkRequest request = new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build();

                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onLost(Network network) {
                        // Показываем экран отсутствия интернета при потере сети
                        // The lost network may be one of several, so the active one is checked.
                        runOnUiThread(() -> {
                            if (!isOfflineShown && !haveNetwork()) {
                                showNoInternetScreen();
                            }
                        });
                    }

                    @Override
                    public void onAvailable(Network network) {
                        // При появлении интернета автоматически перезагружаем текущий URL
                        runOnUiThread(() -> {
                            // Registration itself reports already connected networks through
                            // onAvailable; this flag check keeps that first report from reloading
                            // the page that is just loading.
                            if (isOfflineShown) {
                                // Если был показан экран отсутствия интернета, перезагружаем
                                isOfflineShown = false;
                                webView.reload();
                            }
                        });
                    }
                };

                // If registration throws, the app still relies on the checks in onResume,
                // handleUrl, onKeyDown and onReceivedError to notice a lost connection.
                try {
                    cm.registerNetworkCallback(request, networkCallback);
                } catch (Exception ignored) {}
            }
        }

        /**
         * Returns true only when there is an active network and its capabilities include internet.
         * It reads the declared capability, not NET_CAPABILITY_VALIDATED, so it reports what the
         * network claims rather than a tested connection.
         */
        public boolean haveNetwork() {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

            if (connectivityManager == null) {
                return false;
            }

            // With no default network, for example when all links are down, this is null and the
            // method returns false.
            Network network = connectivityManager.getActiveNetwork();
            if (network == null) {
                return false;
            }

            NetworkCapabilities capabilities =
                    connectivityManager.getNetworkCapabilities(network);

            return capabilities != null &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }

    /**
     * The guard lets the callback, onResume, the Back key and the error handler all call this
     * freely; only the first call starts OffActivity. finish() then removes this activity, so the
     * WebView and its history are not kept behind the offline screen.
     */
    private void showNoInternetScreen() {
        if (isOfflineShown) return;
        isOfflineShown = true;
        startActivity(new Intent(this, OffActivity.class));
        finish();
    }

    /**
     * Back first closes the topmost popup, then steps through WebView history, and only with
     * neither falls through to default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes a popup window shown over the page first.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null) {
            // onCreateWindow adds popups as later siblings of the main WebView in the same parent,
            // so the last child is the topmost view. Example: with children [webView, popupA,
            // popupB], Back removes popupB, the next Back removes popupA, and only then does
            // history apply.
            ViewGroup root = (ViewGroup) webView.getParent();
            View top = root.getChildAt(root.getChildCount() - 1);
            if (top != webView) {
                // The popup is detached from the view hierarchy before destroy(), the order
                // WebView requires for releasing it.
                root.removeView(top);
                ((WebView) top).destroy();
                return true;
            }
        }
        // Without a popup, Back is intercepted only while the WebView has history. Otherwise the
        // default handling closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            // Going back needs a network to load the earlier page, so without one Back opens the
            // offline screen and the key is consumed.
            if (!haveNetwork()) {
                showNoInternetScreen();
                return true;
            }
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Unregisters the callback so it no longer posts work for a finished activity. networkCallback
     * is assigned before registration is attempted, so if registration threw, unregistering can
     * throw as well; both failures are swallowed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (networkCallback != null) {
            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm != null) {
                try {
                    cm.unregisterNetworkCallback(networkCallback);
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Catches a connection lost while the activity was paused. onResume also runs right after
     * onCreate, and when onCreate already showed the offline screen the flag prevents a second
     * start.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!haveNetwork()) {
            if (!isOfflineShown) {
                showNoInternetScreen();
            }
        }
    }

    // Кастомный WebViewClient для обработки ссылок
    public class MyWebViewClient extends WebViewClient {

        /**
         * WebView calls this for every resource request, subresources included, on a thread other
         * than the UI thread. The method only observes: it returns the default response, so
         * loading continues normally.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(
                WebView view,
                WebResourceRequest request
        ) {
            String url = request.getUrl().toString();
            handlePaystationUrl(url);
            return super.shouldInterceptRequest(view, request);
        }

        /**
         * Older string-based overload. If both overloads see the same request, the null check in
         * handlePaystationUrl still opens the URL only once.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(
                WebView view,
                String url
        ) {
            handlePaystationUrl(url);
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Because handleUrl returns false for an entry URL, the WebView loads it inside the app
         * while this method also opens it once in an external browser. The check-and-set runs
         * under a lock because request threads can overlap, and the browser launch is posted to
         * the UI thread.
         */
        private void handlePaystationUrl(String url) {
            if (!isPaystationMain(url)) return;
            // Однократно открываем только первый найденный paystation URL
            synchronized (this) {
                if (openedPaystationUrl == null) {
                    openedPaystationUrl = url;
                    runOnUiThread(() -> openInExternalBrowser(url));
                }
            }
        }

        /**
         * Called for navigations, not subresources. Returning true means the app has handled the
         * URL and the WebView stays where it is; false lets the WebView load it.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            return handleUrl(url);
        }

        /**
         * Older string-based overload with the same routing, used on platform versions that don't
         * call the request-based one.
         */
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(url);
        }

        /**
         * Matches an extension at the very end of the lowercased URL, or followed by "?" or "&".
         * Example: ".../Guide.PDF?v=2" lowercases to contain ".pdf?" and returns true;
         * ".../guide.pdf#p=2" and ".../img.png/view" return false because neither form applies.
         */
        private boolean isDownloadableFile(String url) {
            if (url == null) return false;

            String lowerUrl = url.toLowerCase();

            // Список расширений файлов, которые нужно скачивать
            String[] fileExtensions = {
                    ".pdf", ".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx",
                    ".txt", ".csv", ".zip", ".rar", ".7z", ".apk",
                    ".mp3", ".mp4", ".avi", ".mov", ".wmv", ".flv", ".mkv",
                    ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".svg", ".webp",
                    ".ico"
            };

            for (String ext : fileExtensions) {
                if (lowerUrl.endsWith(ext) ||
                        lowerUrl.contains(ext + "?") ||
                        lowerUrl.contains(ext + "&")) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Обработка URL с логикой внешний браузер vs WebView
         * @return true если URL обработан, false если WebView должен обработать
         */
        private boolean handleUrl(String url) {
            // A null URL is left to the WebView.
            if (url == null) {
                return false;
            }

            // Проверка сети
            if (!haveNetwork()) {
                // The navigation is consumed while the offline screen replaces the activity, so
                // nothing is left half-loaded.
                showNoInternetScreen();
                return true;
            }

            String urlLower = url.toLowerCase();

            // mailto → обрабатываем через Intent
            if (urlLower.startsWith("mailto:")) {
                // Mail links are checked before the file test, so a mailto address ending in
                // ".png" still goes to a mail app.
                handleMailtoUrl(url);
                return true;
            }

            // Проверяем, является ли ссылка файлом для скачивания
            if (isDownloadableFile(url)) {
                // The file test comes before every payment check, so a URL that contains a bank
                // identifier but ends in ".pdf" opens in the browser.
                openInExternalBrowser(url);
                return true;
            }

            // ПРОВЕРКА 1: Банковская ссылка - проверяем по идентификатору в URL
            if (isBankUrl(url)) {
                return handleBankUrl(url);
            }

            // ПРОВЕРКА 2: Android Intent URL
            else if (url.contains("#Intent;") || url.startsWith("intent://")) {
                // Intent links are caught here, before the payment-host checks, so their fallbacks
                // and market lookup are handled in handleIntentUrl.
                return handleIntentUrl(url);
            }

            // ПРОВЕРКА 3: YooMoney (ссылка ведет на страницу оплаты) - открываем во внешнем браузере
            else if (isYoomoneyUrl(url)) {
                // Any URL with the listed host text anywhere is opened externally and never loaded
                // in the WebView.
                openInExternalBrowser(url);
                return true;
            }

            // ПРОВЕРКА 3.5: Xsolla PayStation main
            else if (isPaystationMain(url)) {
                // Возвращаем false - WebView загрузит URL внутри приложения
                return false;
            }

            // ПРОВЕРКА 3.6: Xsolla способы оплаты (Google Pay, PayPal, Apple Pay и т.д.) - открываем во внешнем браузере
            else if (isXsollaExternalPayment(url)) {
                // Reached only for payment-host URLs that are not paystation entry links (those
                // carry access_token and were kept in the WebView just above). Because
                // isXsollaExternalPayment matches "external" and "redirect" anywhere, such URLs go
                // out here before the card test can see them.
                openInExternalBrowser(url);
                return true;
            }

            // ПРОВЕРКА 3.7: Xsolla URL карты/invoice - открываем внутри WebView, НЕ браузер
            else if (isXsollaCardPayment(url)) {
                // Returning false keeps card and invoice pages inside the WebView, so this branch
                // must stay after the external-payment test for the "/external" exclusions to
                // matter.
                return false;
            }

            // ПРОВЕРКА 3.8: Xsolla URL (общий случай) - открываем во внешнем браузере
            else if (isXsollaUrl(url)) {
                // Catch-all for payment-host URLs that matched neither the external nor the card
                // patterns; they open in the external browser.
                openInExternalBrowser(url);
                return true;
            }

            // ПРОВЕРКА 4: Банковские/платежные кастомные схемы → через Intent
            else if (isBankOrPaymentScheme(url)) {
                // Only non-http(s) URLs can reach a true result here, since isBankOrPaymentScheme
                // rejects both web schemes.
                return handleCustomScheme(url);
            }

            // ПРОВЕРКА 5: Все остальное - позволить WebView обработать
            else {
                // Plain web links and unknown schemes go to the WebView to load.
                return false;
            }
        }

        /**
         * Rebuilds the mail link with a fixed subject and body, then prefers an email app and
         * falls back to a web mail page; any exception is swallowed so the navigation still counts
         * as handled.
         */
        private void handleMailtoUrl(String url) {
            try {
                String subject = "Магический мир: RPG три в ряд";
                String intro = "Здравствуйте! Я пишу вам по поводу игры Магический мир: RPG три в ряд.";

                // Парсим mailto: и вытаскиваем e-mail
                Uri mailUri = Uri.parse(url);
                // For an opaque mailto URI this is everything after "mailto:". Its own query is
                // dropped, and the fixed subject and intro are appended to the address.
                String email = mailUri.getSchemeSpecificPart().split("\\?", 2)[0]; // часть после "mailto:"

                // Пересобираем mailto: с темой и текстом письма
                Uri normalizedMailUri = Uri.parse("mailto:" + email
                        + "?subject=" + Uri.encode(subject)
                        + "&body=" + Uri.encode(intro));

                // ACTION_SENDTO with mailto data resolves only to apps that send messages to that
                // address, not to general share targets.
                Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
                mailIntent.setData(normalizedMailUri);
                mailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if (mailIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(mailIntent);
                } else {
                    Intent fallbackIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://mail.google.com"));
                    fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(fallbackIntent);
                }
            } catch (Exception ignored) {
            }
        }
        /**
         * Обработка банковских URL
         */
        private boolean handleBankUrl(String url) {
            // Every path returns true, so the WebView never loads a bank URL itself, even when no
            // app opens it.
            try {
                Intent bankIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                bankIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // When an app resolves, a chooser wraps the view intent. When none resolves, the
                // direct start is still attempted; on ActivityNotFoundException a chooser with a
                // fresh view intent is started, and if that fails too the outer catch swallows it.
                if (bankIntent.resolveActivity(getPackageManager()) != null) {
                    Intent chooser = Intent.createChooser(bankIntent, "Выберите банковское приложение");
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(chooser);
                    return true;
                } else {
                    try {
                        startActivity(bankIntent);
                        return true;
                    } catch (ActivityNotFoundException e) {
                        Intent bankIntentView = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        bankIntentView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Intent chooser = Intent.createChooser(bankIntentView, "Открыть в приложении банка");
                        startActivity(chooser);
                        return true;
                    }
                }
            } catch (Exception e) {
                // Не удалось открыть, браузер как запасной вариант не используется
            }
            return true; // Все равно продолжаем выполнение
        }

        /**
         * Проверяет, является ли URL главным Xsolla PayStation (entrypoint)
         */
        private boolean isPaystationMain(String url) {
            // A URL counts as an entry link when its lowercased form contains one of the
            // paystation host-and-path fragments and also "access_token="; the same path without
            // that parameter returns false and falls to the later payment-host checks.
            if (url == null) return false;
            String urlLower = url.toLowerCase();

            boolean isXsollaPaystation =
                    urlLower.contains("secure.xsolla.com/paystation") ||
                            urlLower.contains("xsolla.com/paystation") ||
                            urlLower.contains("xsolla.net/paystation");

            if (!isXsollaPaystation) return false;

            // Entry-point ссылка
            return urlLower.contains("access_token=");
        }

        /**
         * Проверяет, является ли URL ссылкой YooMoney
         */
        private boolean isYoomoneyUrl(String url) {
            if (url == null) return false;
            String urlLower = url.toLowerCase();
            return urlLower.contains("yoomoney.ru") || urlLower.contains("yamoney.ru");
        }

        /**
         * Проверяет, является ли URL внешнем способом оплаты Xsolla (Google Pay, PayPal, Apple Pay и т.д.)
         * Такие URL должны открываться во внешнем браузере, а не в WebView
         */
        private boolean isXsollaExternalPayment(String url) {
            // A URL on the payment host counts as external when one of the fragments appears
            // anywhere, in the path or the query. Example: a payment-host URL whose query holds
            // "redirect_uri=" matches on "redirect" and opens in the browser.
            if (url == null) return false;
            String urlLower = url.toLowerCase();

            // Проверяем, что это Xsolla URL
            if (!urlLower.contains("xsolla.com") && !urlLower.contains("xsolla.net")) {
                return false;
            }

            // Страница для внешних способов оплаты
            if (urlLower.contains("/payment/external-pages/")) {
                return true;
            }

            // Проверяем паттерны внешних способов оплаты Xsolla
            return urlLower.contains("/payment/page/") ||
                   urlLower.contains("/external/") ||
                   urlLower.contains("google-pay") ||
                   urlLower.contains("googlepay") ||
                   urlLower.contains("paypal") ||
                   urlLower.contains("applepay") ||
                   urlLower.contains("samsungpay") ||
                   urlLower.contains("redirect") ||
                   urlLower.contains("external");
        }

        /**
         * Проверяет, является ли URL страницей карты/invoice от Xsolla
         * Такие URL должны открываться внутри WebView, а не в браузере
         */
        private boolean isXsollaCardPayment(String url) {
            // Only consulted for URLs that isXsollaExternalPayment rejected. "/pay" also matches
            // "/payment" and "/paystation", so most payment-host paths without the external
            // fragments land here and stay in the WebView.
            if (url == null) return false;
            String urlLower = url.toLowerCase();

            // Проверяем, что это Xsolla URL
            if (!urlLower.contains("xsolla.com") && !urlLower.contains("xsolla.net")) {
                return false;
            }

            // Проверяем паттерны для страниц карты/invoice Xsolla
            return (urlLower.contains("/payment/") && !urlLower.contains("/external-pages/") && !urlLower.contains("/external/")) ||
                   urlLower.contains("/card/") ||
                   urlLower.contains("/credit_card/") ||
                   urlLower.contains("payment_method=card") ||
                   urlLower.contains("payment_method=credit_card") ||
                   urlLower.contains("/transaction/") ||
                   urlLower.contains("/charge/") ||
                   (urlLower.contains("paystation") && urlLower.contains("invoice")) ||
                   urlLower.contains("/process") ||
                   (urlLower.contains("/pay") && !urlLower.contains("/external")) ||
                   urlLower.contains("/callback") ||
                   urlLower.contains("/complete");
        }

        /**
         * Проверяет, является ли URL общим URL Xsolla
         */
        private boolean isXsollaUrl(String url) {
            // Matches any URL that contains the bare host name anywhere in its lowercased text, so
            // it is the catch-all after the two more specific payment-host checks.
            if (url == null) return false;
            String urlLower = url.toLowerCase();
            return urlLower.contains("xsolla.com") ||
                   urlLower.contains("xsolla.net") ||
                   urlLower.contains("xsolla");
        }

        /**
         * Открывает URL во внешнем приложении, http/https - по возможности в Chrome
         */
        private void openInExternalBrowser(String url) {
            // The Chrome package is pinned only for http and https links when it is installed;
            // other schemes and devices without it let the system pick a handler. Start failures
            // are swallowed, and callers still report the URL as handled.
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Добавляем флаг, чтобы открыть в внешнем браузере, а не в нашем WebView
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Пытаемся открыть в Chrome, если он установлен
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    // Проверяем, установлен ли Chrome
                    if (isPackageInstalled("com.android.chrome")) {
                        browserIntent.setPackage("com.android.chrome");
                    }
                }

                startActivity(browserIntent);
            } catch (Exception e) {
                // Не удалось открыть
            }
        }

        /**
         * Проверяет, установлен ли пакет на устройстве
         */
        private boolean isPackageInstalled(String packageName) {
            // getPackageInfo throws NameNotFoundException when the package is unknown to the
            // package manager for this app, which this method reports as not installed.
            try {
                getPackageManager().getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        /**
         * Обработка Android Intent URL
         */
        private boolean handleIntentUrl(String url) {
            // Parses the URL into an intent, starts it, and on ActivityNotFoundException falls
            // back first to the URL's browser_fallback_url extra and then to the app's store page.
            // Every path returns true.
            try {
                Intent intent;
                if (url.contains("#Intent;")) {
                    // Парсим полный intent:// URL
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                } else if (url.startsWith("intent://")) {
                    // Парсим intent:// URL
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                } else {
                    // Если это просто URL, пытаемся открыть через ACTION_VIEW
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }

                // Intent со страницы не должен адресоваться к конкретным компонентам
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // With the component and selector cleared, resolution uses only the action, data,
                // categories and package the URL declared, and BROWSABLE restricts matches to
                // activities that accept links from browsers.
                intent.setComponent(null);
                intent.setSelector(null);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Извлекаем package name из интента
                String packageName = intent.getPackage();

                try {
                    startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    // Приложение не найдено
                    // Пытаемся открыть через browser_fallback_url
                    String browserFallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (browserFallbackUrl != null && !browserFallbackUrl.isEmpty()) {
                        openInExternalBrowser(browserFallbackUrl);
                        return true;
                    }
                    // Попытка открыть через Play Market
                    if (packageName != null) {
                        try {
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + packageName));
                            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(marketIntent);
                            return true;
                        } catch (Exception e2) {
                            // Если и Play Market не открывается, открываем веб-версию
                            openInExternalBrowser("https://play.google.com/store/apps/details?id=" + packageName);
                            return true;
                        }
                    }
                    return true;
                }
            } catch (Exception e) {
                // Не удалось обработать intent URL
            }
            // A malformed intent URL makes parseUri throw; the failure is swallowed and the
            // navigation is still consumed.
            return true; // Все равно продолжаем выполнение
        }

        /**
         * Обработка кастомных схем (платежные схемы)
         */
        private boolean handleCustomScheme(String url) {
            // Если URL содержит #Intent;, обрабатываем как intent
            if (url.contains("#Intent;")) {
                // URLs in intent form get the intent parsing, component clearing and fallbacks
                // from handleIntentUrl instead of a plain view intent.
                return handleIntentUrl(url);
            }

            try {
                // The custom scheme is passed as data of a view intent, so any app that registered
                // that scheme can take it.
                Intent customIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                customIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    startActivity(customIntent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    // Ищем подходящее приложение
                    Intent chooser = Intent.createChooser(customIntent, "Выберите приложение");
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(chooser);
                    return true;
                }
            } catch (Exception e) {
                // Не удалось открыть кастомную схему
            }
            return true; // Все равно продолжаем выполнение
        }

        /**
         * Проверяет, является ли URL банковской или платежной кастомной схемой
         */
        private boolean isBankOrPaymentScheme(String url) {
            // Checks prefixes on the lowercased URL. Example: "TG:resolve?domain=x" lowercases to
            // start with "tg:" and returns true, while an unlisted scheme such as "foo:" returns
            // false and is left to the WebView.
            if (url == null) return false;

            // intent-ссылки тоже считаем схемой
            if (url.contains("#Intent;") || url.startsWith("intent://")) {
                return true;
            }

            // Не обрабатываем обычные http/https как схемы
            if (url.startsWith("http://") || url.startsWith("https://")) {
                return false;
            }
            if (url.toLowerCase().startsWith("mailto:")) {
                return true;
            }
            // Список банковских и платежных схем
            String[] schemes = {
                    "sberpay:",           // СберПэй
                    "tinkoffbank:",       // Т-Банк
                    "tbank:",             // Т-Банк (новый)
                    "vtb:",               // ВТБ
                    "sbolpay:",           // СБОЛ
                    "mirpay:",            // Мир Pay
                    "paypal:",            // PayPal
                    "ideal:",             // iDEAL
                    "catch:",
                    "piastrix:",          // Piastrix
                    "tg:",                // Telegram
                    "yoomoney:",          // YooMoney
                    "yandex:",            // Яндекс
                    "qiwi:",              // QIWI
                    "webmoney:",          // WebMoney
                    "alipay:",            // AliPay
                    "weixin:",            // WeChat Pay
                    "wechat:",            // WeChat Pay
                    "unionpay:",          // UnionPay
                    "upi:",               // UPI
                    "steam:",             // Steam
                    "appmarket:",
                    "samsungapps:",       // Samsung Apps
                    "market:",            // Google Play
                    "itms-apps:",         // iOS App Store
                    "itunes:",            // iTunes
                    "xsolla:",            // Xsolla
                    "pay:",               // Общая платежная схема
                    "payment:",           // Общая платежная схема
                    "bank:",              // Банковская схема
                    "card:"               // Карта
        };

            // Each entry ends with ":", so "pay:" matches only that exact scheme and not "paypal:"
            // or "payment:", which have their own entries.
            String urlLower = url.toLowerCase();
            for (String scheme : schemes) {
                if (urlLower.startsWith(scheme)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Проверяет, содержит ли URL один из банковских идентификаторов
         */
        private boolean isBankUrl(String url) {
            // Case-sensitive substring search of the raw URL against every entry in BANK_PREFIXES,
            // stopping at the first hit; an identifier anywhere, including a query parameter,
            // counts, but an uppercase "BANK..." form does not.
            if (url == null) return false;

            // Проверяем все банковские идентификаторы
            for (String prefix : BANK_PREFIXES) {
                if (url.contains(prefix)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Updated only when a page finishes, so a page that fails partway leaves the previous
            // value in place.
            currentUrl = url;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // With a network present, a main-frame error is left to the WebView's own error page,
            // so failures on a working connection don't close the activity.
            super.onReceivedError(view, request, error);
            // Показываем экран отсутствия интернета только при ошибке основного фрейма
            if (request.isForMainFrame()) {
                // Дополнительная проверка сети, чтобы не показывать при временных ошибках загрузки
                if (!haveNetwork() && !isOfflineShown) {
                    showNoInternetScreen();
                }
            }
        }
    }

    // Кастомный WebChromeClient для поддержки новых окон
    private class MyWebChromeClient extends WebChromeClient {
        /**
         * Creates the popup WebView, stacks it over the opener in the same parent and hands it
         * back through the transport; the WebView then loads the requested window into it.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            WebView newWebView = new WebView(MainActivity.this);

            WebSettings newWebSettings = newWebView.getSettings();
            newWebSettings.setJavaScriptEnabled(true);
            newWebSettings.setDomStorageEnabled(true);
            newWebSettings.setAllowFileAccess(true);
            newWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

            // Each popup gets its own MyWebViewClient, so its navigations go through the same
            // handleUrl routing and the shared outer fields.
            newWebView.setWebViewClient(new MyWebViewClient());
            // Sharing this chrome client means a popup's close request also reaches onCloseWindow
            // below.
            newWebView.setWebChromeClient(this);
            // The popup is shown over the page that opened it until it is closed.
            ((ViewGroup) view.getParent()).addView(newWebView);

            // setWebView must run before sendToTarget; the message tells the opener's WebView that
            // the new window is ready.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();

            return true;
        }

        /**
         * Runs when page script closes a popup; it mirrors the Back-key path by detaching the view
         * before destroying it.
         */
        @Override
        public void onCloseWindow(WebView window) {
            ((ViewGroup) window.getParent()).removeView(window);
            window.destroy();
        }
    }
}
