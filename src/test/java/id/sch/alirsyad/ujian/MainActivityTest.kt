/*
 * Drives MainActivity under Robolectric from its launcher intent and checks how it loads the
 * server page, shows load progress, handles load errors, saves the server URL, answers back and
 * exit, and prints. The checks go through shadows of the WebView, main looper, dialogs and toasts.
 * Each test builds a fresh activity with start(). Extension properties reach the WebView and
 * progress bar by their child position in the content root, and the JavaScript interface by its
 * registered name. Calls that post work are followed by idle() before asserting, and saved URLs
 * are read back from shared preferences under the SERVER_URL_PENGAWAS key.
 */
package id.sch.alirsyad.ujian

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import id.sch.alirsyad.ujian.stubs.ShadowPrintManager
import id.sch.alirsyad.ujian.stubs.WebViewPrintAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val defaultUrl = "https://ujian.contoh.example/pengawas/"
    /**
     * A getter, so each read asks the current test's application for the file. The tests expect
     * MainActivity to store the server URL in this file, so with another file name every saved-URL
     * check would read null.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("AL_IRSYAD_PENGAWAS_PREFS", Context.MODE_PRIVATE)

    /** Starts the app as the host does: the activity that the launcher intent of the package names. */
    private fun start(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The !! makes a package without a launcher entry fail here rather than later.
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // setup() drives the activity through create, start, resume and visible, so the first load
        // has already been requested when the test reads the WebView. The cast fails if the
        // launcher names any class other than MainActivity.
        return Robolectric.buildActivity(activityClass, intent).setup().get() as MainActivity
    }

    /**
     * These helpers rely on layout order. The content frame's first child is the root group, whose
     * child 0 must be the WebView and child 1 the ProgressBar; reordering them breaks the casts
     * with a ClassCastException.
     */
    private val MainActivity.root get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    private val MainActivity.webView get() = root.getChildAt(0) as WebView
    private val MainActivity.progressBar get() = root.getChildAt(1) as ProgressBar
    /**
     * Returns the object the activity registered under the name AndroidNative, so tests call the
     * page-facing methods directly, as page JavaScript would.
     */
    private val MainActivity.native get() = shadowOf(webView).getJavascriptInterface("AndroidNative") as MainActivity.WebAppInterface
    /**
     * Runs the tasks posted to the main looper, so that work a call hands off has happened before
     * its effects are asserted.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Finds the title by the AppCompat alert layout id. field() assumes the dialog's custom view
     * holds a lone EditText.
     */
    private fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
    private fun AlertDialog.field() = findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText
    /**
     * Clicks and then idles, so that a reload or next dialog started by the button's listener
     * exists before the next assertion.
     */
    private fun AlertDialog.click(which: Int) { getButton(which).performClick(); idle() }

    /**
     * A request for defaultUrl whose only varying part is the main-frame flag, which the error
     * tests use to separate the offline page from doing nothing.
     */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(defaultUrl)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * A failed host lookup fed to onReceivedError. The error tests vary only the main-frame flag,
     * never this code.
     */
    private val hostNotFound = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    @Test
    fun startsFromLauncherIntentAndLoadsServer() {
        val activity = start()
        val settings = activity.webView.settings
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.mixedContentMode)
        // The app marker is appended to the WebView's user agent, so only the suffix, with its
        // leading space, is checked.
        assertTrue(settings.userAgentString.endsWith(" ContohPengawasAPK/1.2 (Android; MobilePengawas)"))
        assertEquals(defaultUrl, shadowOf(activity.webView).lastLoadedUrl)
        println("Started ${activity.componentName.className} from the launcher intent; WebView loaded ${shadowOf(activity.webView).lastLoadedUrl}")
    }

    @Test
    fun appVersionIsAnsweredToThePage() {
        assertEquals("1.2.0", start().native.getAppVersion())
    }

    @Test
    fun progressBarFollowsPageLoad() {
        val activity = start()
        val (webView, bar) = activity.webView to activity.progressBar
        shadowOf(webView).webViewClient.onPageStarted(webView, defaultUrl, null)
        assertEquals(View.VISIBLE, bar.visibility)
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 40)
        assertEquals(View.VISIBLE to 40, bar.visibility to bar.progress)
        // A progress of 100 already hides the bar. The bar is then shown by hand, so the last step
        // proves that onPageFinished hides it on its own.
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 100)
        assertEquals(View.GONE, bar.visibility)
        bar.visibility = View.VISIBLE
        shadowOf(webView).webViewClient.onPageFinished(webView, defaultUrl)
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun mainFrameErrorShowsOfflinePageWithEscapedServerUrl() {
        // A URL with & and quotes tests escaping. In the offline page, ?a=1&b="2" must appear
        // inside the value attribute as ?a=1&amp;b=&quot;2&quot;. commit() writes synchronously,
        // before start() creates the activity.
        prefs.edit().putString("SERVER_URL_PENGAWAS", "http://ujian.example/?a=1&b=\"2\"").commit()
        val activity = start()
        shadowOf(activity.webView).webViewClient.onReceivedError(activity.webView, request(mainFrame = true), hostNotFound)
        idle()
        // The offline page is loaded as HTML through loadDataWithBaseURL, so the shadow's record
        // of that call holds the page text.
        val page = shadowOf(activity.webView).lastLoadDataWithBaseURL.data
        assertTrue(page.contains("Koneksi Server Terputus"))
        assertTrue(page.contains("value=\"http://ujian.example/?a=1&amp;b=&quot;2&quot;\""))
    }

    @Test
    fun subResourceErrorLoadsNothingAndSslErrorCancels() {
        val activity = start()
        val client = shadowOf(activity.webView).webViewClient
        client.onReceivedError(activity.webView, request(mainFrame = false), hostNotFound)
        idle()
        // A failed sub-resource must not replace the page, so no loadDataWithBaseURL call may be
        // recorded at all.
        assertNull(shadowOf(activity.webView).lastLoadDataWithBaseURL)
        var cancelled = false
        // The handler only records cancel(). The SslError passed is null, so this passes only if
        // the client cancels without reading the error.
        client.onReceivedSslError(activity.webView, object : SslErrorHandler() { override fun cancel() { cancelled = true } }, null)
        assertTrue(cancelled)
    }

    @Test
    fun pageSavesServerUrlForThisAndNextStart() {
        val newUrl = "http://ujian.example/pengawas/"
        val activity = start()
        // A file: URL is refused, so nothing is stored and the WebView stays on the default URL.
        activity.native.saveServerUrl("file:///sdcard/ujian.html")
        idle()
        assertNull(prefs.getString("SERVER_URL_PENGAWAS", null))
        assertEquals(defaultUrl, shadowOf(activity.webView).lastLoadedUrl)
        activity.native.saveServerUrl(newUrl)
        idle()
        assertEquals(newUrl, prefs.getString("SERVER_URL_PENGAWAS", null))
        assertEquals(newUrl, shadowOf(activity.webView).lastLoadedUrl)
        assertEquals("URL Server diperbarui!", ShadowToast.getTextOfLatestToast())
        // A second start() builds a new activity that reads the stored URL at launch, showing the
        // save outlasts this instance.
        assertEquals(newUrl, shadowOf(start().webView).lastLoadedUrl)
    }

    @Test
    fun backGoesBackInHistoryElseAsksToExit() {
        val activity = start()
        shadowOf(activity.webView).apply { pushEntryToHistory(defaultUrl); pushEntryToHistory("http://ujian.example/halaman-2") }
        // With two history entries, the first back returns one page and opens no dialog; with one
        // entry left, the second back asks to exit.
        activity.onBackPressed()
        assertEquals(defaultUrl, activity.webView.url)
        assertNull(ShadowDialog.getLatestDialog())
        activity.onBackPressed()
        assertEquals("Keluar Aplikasi Pengawasan", latestDialog().title())
    }

    @Test
    fun exitDialogCancelsOpensServerSettingsOrFinishes() {
        val activity = start()
        // A lambda, so each button is tried on its own freshly opened exit dialog.
        val exitDialog = { activity.native.exitApp(); idle(); latestDialog() }
        exitDialog().apply { click(DialogInterface.BUTTON_NEGATIVE); assertFalse(isShowing) }
        assertFalse(activity.isFinishing)
        exitDialog().click(DialogInterface.BUTTON_NEUTRAL)
        assertEquals("Konfigurasi Server Pengawas", latestDialog().title())
        // Positive is tried last because it finishes the activity; negative and neutral must leave
        // it running.
        exitDialog().click(DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun serverDialogSavesTrimmedUrlAndIgnoresBlank() {
        val activity = start()
        activity.showServerConfigDialog()
        // The field starts with the current URL, here the default. Spaces trim to an empty string,
        // which is ignored: nothing is stored and nothing reloads.
        latestDialog().apply { assertEquals(defaultUrl, field().text.toString()); field().setText("   ") }.click(DialogInterface.BUTTON_POSITIVE)
        assertNull(prefs.getString("SERVER_URL_PENGAWAS", null))
        assertEquals(defaultUrl, shadowOf(activity.webView).lastLoadedUrl)
        activity.showServerConfigDialog()
        // Surrounding spaces are stripped before the URL is both saved and loaded.
        latestDialog().apply { field().setText("  http://ujian.example/  ") }.click(DialogInterface.BUTTON_POSITIVE)
        assertEquals("http://ujian.example/", prefs.getString("SERVER_URL_PENGAWAS", null))
        assertEquals("http://ujian.example/", shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun pagePrintsThroughPrintManager() {
        val activity = start()
        activity.native.printPage()
        idle()
        // Shadow.extract reaches ShadowPrintManager, which keeps the last job name and adapter.
        // The cast checks that the WebView's own print adapter was passed, with the same name for
        // job and document.
        val printManager = Shadow.extract<ShadowPrintManager>(activity.getSystemService(Context.PRINT_SERVICE))
        assertEquals("Berita_Acara_Ujian_Contoh", printManager.jobName)
        assertEquals("Berita_Acara_Ujian_Contoh", (printManager.adapter as WebViewPrintAdapter).documentName)
    }
}
