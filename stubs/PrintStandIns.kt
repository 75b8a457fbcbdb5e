// Stand-in for the device's print framework, which Robolectric lacks: the WebView engine hands out a
// print adapter, and the print service keeps the job it is given. Nothing is laid out or printed.
// Registered for every run by the shadows= key of src/test/resources/robolectric.properties.
package id.sch.alirsyad.ujian.stubs

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

class WebViewPrintAdapter(val documentName: String) : PrintDocumentAdapter() {
    override fun onLayout(oldAttributes: PrintAttributes?, newAttributes: PrintAttributes?, cancellationSignal: CancellationSignal?,
                          callback: LayoutResultCallback, extras: Bundle?) = callback.onLayoutFailed("No print engine on this host")

    override fun onWrite(pages: Array<out PageRange>?, destination: ParcelFileDescriptor?, cancellationSignal: CancellationSignal?,
                         callback: WriteResultCallback) = callback.onWriteFailed("No print engine on this host")
}

@Implements(WebView::class)
class ShadowPrintingWebView : ShadowWebView() {
    @Implementation
    fun createPrintDocumentAdapter(documentName: String): PrintDocumentAdapter = WebViewPrintAdapter(documentName)
}

@Implements(PrintManager::class)
class ShadowPrintManager {
    var jobName: String? = null
    var adapter: PrintDocumentAdapter? = null

    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        jobName = printJobName
        adapter = documentAdapter
        // Always gives null here, whereas Android's PrintManager returns a PrintJob for the queued
        // job.
        return null
    }
}
