package app.belrevia

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

class OlfatearWebViewClient(
    private val re: Regex,
    private val vistos: MutableSet<String>,
) : WebViewClient() {

    // Olfateo pasivo de toda URL que el WebView pida.
    override fun shouldInterceptRequest(view: WebView, req: WebResourceRequest): WebResourceResponse? {
        // This runs off the main thread for every request, including subresources.
        MainActivity.olfatearMirar(re, vistos, req.url.toString())
        // Returning null lets the WebView load the resource normally.
        return null
    }

    // Tras cargar, recoge las URLs de los elementos video y source de la página.
    override fun onPageFinished(view: WebView, url: String) {
        val js =
            "(function(){var a=[];document.querySelectorAll('video,source').forEach(function(e)" +
                "{if(e.currentSrc)a.push(e.currentSrc);if(e.src)a.push(e.src)});return a.join('\\n')})()"
        // The result arrives JSON-encoded, so line breaks appear as a literal backslash-n. An
        // empty page yields one empty string, which still reaches olfatearMirar.
        view.evaluateJavascript(js) { raw ->
            for (s in raw.trim('"').split("\\n")) MainActivity.olfatearMirar(re, vistos, s)
        }
    }
}
