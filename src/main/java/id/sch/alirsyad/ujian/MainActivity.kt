/*
 * Shows a full-screen WebView that loads an exam-supervision server address kept in private
 * SharedPreferences, with a thin progress bar drawn over the page while it loads. onCreate builds
 * the layout in code, configures the WebView and its clients, then loads the stored address or the
 * built-in default. When the main page fails, an inline HTML page lets the user edit that address.
 * The offline page, the back-key exit dialog and the server dialog all lead to
 * saveServerUrlAndReload, which checks, stores and loads the new address. Page JavaScript reaches
 * the activity through the object registered as AndroidNative, whose calls are moved onto the UI
 * thread.
 */
package id.sch.alirsyad.ujian

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.dialog.MaterialAlertDialogBuilder

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate. onBackPressed checks isInitialized before using it, while the other
     * methods assume setup has completed.
     */
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var prefs: SharedPreferences

    /**
     * Used whenever no address has been stored; every read passes it as the default to
     * prefs.getString.
     */
    private val defaultServerUrl = "https://ujian.contoh.example/pengawas/"
    /**
     * saveServerUrlAndReload writes this key, and onCreate, the offline page and the server dialog
     * read it.
     */
    private val prefKeyServer = "SERVER_URL_PENGAWAS"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A failure anywhere in setup is logged and shown as a long toast instead of crashing, and
        // the activity stays open with whatever views were already set.
        try {
            prefs = getSharedPreferences("AL_IRSYAD_PENGAWAS_PREFS", Context.MODE_PRIVATE)

            val rootLayout = FrameLayout(this).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }

            webView = WebView(this).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            rootLayout.addView(webView)

            // A determinate bar 12 raw pixels tall, not dp. It is added after the WebView, so the
            // FrameLayout draws it on top, and it stays hidden until a load starts.
            progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    12
                )
                isIndeterminate = false
                max = 100
                visibility = View.GONE
            }
            rootLayout.addView(progressBar)

            setContentView(rootLayout)

            setupWebView()

            // The elvis fallback covers a null value returned for the key.
            val currentUrl = prefs.getString(prefKeyServer, defaultServerUrl) ?: defaultServerUrl
            // Together with LOAD_NO_CACHE, clearing the cache before the first load makes the page
            // come from the network.
            webView.clearCache(true)
            webView.loadUrl(currentUrl)

        } catch (e: Exception) {
            Log.e("PengawasContoh", "Error initializing MainActivity", e)
            Toast.makeText(this, "Gagal memulai aplikasi: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    private fun setupWebView() {
        val settings: WebSettings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.loadsImagesAutomatically = true
        settings.blockNetworkImage = false
        settings.blockNetworkLoads = false
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        // An https page may not load http subresources.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        val originalUA = settings.userAgentString
        // Keeps the default user agent and appends an app marker, so every request from this
        // WebView carries both in its User-Agent header.
        settings.userAgentString = "$originalUA ContohPengawasAPK/1.2 (Android; MobilePengawas)"

        // Exposes WebAppInterface to page script as window.AndroidNative. The offline page checks
        // for this name before calling saveServerUrl.
        webView.addJavascriptInterface(WebAppInterface(this), "AndroidNative")

        webView.webChromeClient = object : WebChromeClient() {
            // For example, progress 40 shows the bar at 40 of max 100, and 100 hides it.
            // onPageStarted and onPageFinished also toggle visibility, so the bar can be shown or
            // hidden by either path.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                if (newProgress < 100) {
                    progressBar.visibility = View.VISIBLE
                    progressBar.progress = newProgress
                } else {
                    progressBar.visibility = View.GONE
                }
            }

            // Returning true marks each message as handled, so page console output is not passed
            // on to default logging.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                return true
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progressBar.visibility = View.GONE
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // Every certificate error cancels the request without asking the user, so a server
                // with an invalid certificate never loads.
                handler?.cancel()
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // Only a main-frame failure replaces the page; a failing image or script inside a
                // loaded page leaves it as is.
                if (request?.isForMainFrame == true) {
                    showOfflineErrorPage()
                }
            }
        }
    }

    private fun showOfflineErrorPage() {
        val currentUrl = prefs.getString(prefKeyServer, defaultServerUrl) ?: defaultServerUrl
        // The stored URL is HTML-encoded before it is placed in the value attribute, so a quote or
        // angle bracket in it cannot end the attribute. In the script, text of 5 characters or
        // fewer after trimming is ignored. reloadApp navigates to defaultValue, which is the
        // address stored when the page was built, not the edited text.
        val errorHtml = """
            <!DOCTYPE html>
            <html lang="id">
            <head>
                <meta charset="UTF-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <title>Server Pengawas Belum Terhubung</title>
                <style>
                    body { font-family: system-ui, -apple-system, sans-serif; background: #f0fdf4; color: #14532d; margin: 0; padding: 24px; display: flex; flex-direction: column; align-items: center; justify-content: center; min-height: 90vh; box-sizing: border-box; }
                    .card { background: #ffffff; padding: 28px 24px; border-radius: 18px; box-shadow: 0 10px 25px -5px rgba(22, 101, 52, 0.15); width: 100%; max-width: 420px; text-align: center; }
                    .badge { display: inline-block; padding: 6px 14px; background: #fee2e2; color: #b91c1c; font-weight: 700; border-radius: 999px; font-size: 13px; margin-bottom: 12px; }
                    h2 { margin: 8px 0; color: #15803d; font-size: 20px; }
                    p { color: #4b5563; font-size: 14px; line-height: 1.5; margin-bottom: 18px; }
                    input[type="text"] { width: 100%; padding: 12px 14px; border: 1.5px solid #86efac; border-radius: 10px; font-size: 14px; box-sizing: border-box; margin-bottom: 14px; outline: none; }
                    button { width: 100%; padding: 13px; background: #16a34a; color: white; font-weight: 700; font-size: 15px; border: none; border-radius: 10px; cursor: pointer; margin-bottom: 8px; }
                    .btn-secondary { background: #e2e8f0; color: #334155; }
                </style>
            </head>
            <body>
                <div class="card">
                    <div class="badge">Koneksi Server Terputus</div>
                    <h2>MTSS PP CONTOH</h2>
                    <p>Aplikasi Pengawasan Ujian belum dapat terhubung ke Server Madrasah. Pastikan HP terhubung ke jaringan internet / Wi-Fi Madrasah atau masukkan URL Server Pengawas:</p>
                    <input type="text" id="serverInput" value="${TextUtils.htmlEncode(currentUrl)}" placeholder="Contoh: https://ujian.contoh.example/pengawas/">
                    <button onclick="saveAndConnect()">Simpan & Hubungkan</button>
                    <button class="btn-secondary" onclick="reloadApp()">Coba Lagi</button>
                </div>
                <script>
                    function saveAndConnect() {
                        var val = document.getElementById('serverInput').value.trim();
                        if (val.length > 5 && window.AndroidNative && window.AndroidNative.saveServerUrl) {
                            window.AndroidNative.saveServerUrl(val);
                        }
                    }
                    function reloadApp() { location.href = document.getElementById('serverInput').defaultValue; }
                </script>
            </body>
            </html>
        """.trimIndent()

        // The load is posted to the WebView's queue, so it runs on the UI thread after the current
        // client callback returns.
        webView.post {
            webView.loadDataWithBaseURL(null, errorHtml, "text/html", "UTF-8", null)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Steps back through WebView history first. Only with no history, or when setup never
        // created the WebView, does it offer to exit.
        if (::webView.isInitialized && webView.canGoBack()) {
            webView.goBack()
        } else {
            showExitDialog()
        }
    }

    /**
     * Hops to the UI thread itself, so it can be called from any thread. It prints the WebView's
     * current content with default attributes, leaving printer and paper choice to the system
     * print dialog. A failure shows a short toast.
     */
    fun printCurrentWebPage() {
        runOnUiThread {
            try {
                val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
                val jobName = "Berita_Acara_Ujian_Contoh"
                val printAdapter = webView.createPrintDocumentAdapter(jobName)
                
                val attributes = PrintAttributes.Builder().build()
                printManager.print(jobName, printAdapter, attributes)
            } catch (e: Exception) {
                Toast.makeText(this, "Gagal membuka fitur cetak: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun showExitDialog() {
        // Skips the dialog while the activity is closing, because a dialog cannot be attached to a
        // window that is going away.
        if (isFinishing || isDestroyed) return

        try {
            // The neutral button chains into the server dialog, so from the back key the user can
            // either leave or change the address.
            MaterialAlertDialogBuilder(this)
                .setTitle("Keluar Aplikasi Pengawasan")
                .setMessage("Apakah Anda yakin ingin keluar dari Aplikasi Pengawasan Ujian MTSS PP CONTOH?")
                .setPositiveButton("Ya, Keluar") { _, _ ->
                    finish()
                }
                .setNeutralButton("Pengaturan Server") { _, _ ->
                    showServerConfigDialog()
                }
                .setNegativeButton("Batal", null)
                .show()
        } catch (e: Exception) {
            // Abaikan error saat menampilkan dialog
        }
    }

    fun showServerConfigDialog() {
        if (isFinishing || isDestroyed) return

        try {
            val input = EditText(this)
            // Pre-fills the field with the stored address, or the default, so the user edits it in
            // place.
            val currentUrl = prefs.getString(prefKeyServer, defaultServerUrl) ?: defaultServerUrl
            input.setText(currentUrl)

            MaterialAlertDialogBuilder(this)
                .setTitle("Konfigurasi Server Pengawas")
                .setMessage("Ubah alamat URL / IP Server Pengawasan Ujian:")
                .setView(input)
                .setPositiveButton("Simpan & Muat Ulang") { _, _ ->
                    val newUrl = input.text.toString().trim()
                    // Blank input is ignored. Any other text goes on to the scheme and validity
                    // checks.
                    if (newUrl.isNotEmpty()) {
                        saveServerUrlAndReload(newUrl)
                    }
                }
                .setNegativeButton("Batal", null)
                .show()
        } catch (e: Exception) {
            // Abaikan error saat menampilkan dialog
        }
    }

    fun saveServerUrlAndReload(newUrl: String) {
        val url = if (newUrl.contains("://")) newUrl else "http://$newUrl"
        if (!URLUtil.isNetworkUrl(url)) return
        prefs.edit().putString(prefKeyServer, url).apply()
        webView.post {
            // The cache is cleared so the new server's pages are fetched fresh, and the post runs
            // this on the UI thread whatever thread called in.
            webView.clearCache(true)
            webView.loadUrl(url)
        }
        Toast.makeText(this, "URL Server diperbarui!", Toast.LENGTH_SHORT).show()
    }

    class WebAppInterface(private val activity: MainActivity) {
        
        @JavascriptInterface
        fun getAppVersion(): String {
            // A fixed string, not read from the build's version information.
            return "1.2.0"
        }

        @JavascriptInterface
        fun exitApp() {
            activity.runOnUiThread {
                activity.showExitDialog()
            }
        }

        @JavascriptInterface
        fun printPage() {
            // printCurrentWebPage posts to the UI thread again itself, so the print dialog opens
            // one queue turn later.
            activity.runOnUiThread {
                activity.printCurrentWebPage()
            }
        }

        @JavascriptInterface
        fun saveServerUrl(url: String) {
            // The text is not checked here. The offline page calls this only for trimmed text
            // longer than 5 characters, and saveServerUrlAndReload applies the scheme and
            // network-URL checks.
            activity.runOnUiThread {
                activity.saveServerUrlAndReload(url)
            }
        }
    }
}
