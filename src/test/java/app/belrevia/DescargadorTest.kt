package app.belrevia

import android.content.Intent
import android.webkit.WebView
import app.belrevia.Semantica.esperar
import app.belrevia.Semantica.escribir
import app.belrevia.Semantica.textos
import app.belrevia.Semantica.tocar
import app.belrevia.nube.ResguardarActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DescargadorTest {
    @Test fun elBotonAbreElResguardo() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tocar("Resguardar en Nube")
        assertEquals(ResguardarActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }

    @Test fun olfateaLosVideosYListaPrimeroLosManifiestos() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        escribir("Link del video", "https://www.instagram.com/reel/abc/")
        tocar("Abrir")
        esperar { textos().contains("Instagram") }
        val web = act.window.decorView.let { buscarWebView(it) }!!
        assertEquals("https://www.instagram.com/reel/abc/", shadowOf(web).lastLoadedUrl)
        val cliente = shadowOf(web).webViewClient as OlfatearWebViewClient
        for (u in listOf("https://cdn.ig/v.mp4?x=1", "https://cdn.ig/estilo.css", "https://cdn.ig/lista.m3u8", ""))
            cliente.shouldInterceptRequest(web, pedido(u))
        esperar { textos().contains("lista.m3u8") }
        val t = textos()
        assertTrue(t.indexOf("lista.m3u8") < t.indexOf("v.mp4?x=1"))
        assertTrue("estilo.css" !in t)
    }

    @Test fun elTextoCompartidoTraeElLinkYUnaRedDesconocidaSeRechaza() {
        val compartir = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Mirá este reel https://vm.tiktok.com/ZM123/.")
        Robolectric.buildActivity(MainActivity::class.java, compartir).setup()
        assertTrue(textos().contains("https://vm.tiktok.com/ZM123/"))
        tocar("Abrir")
        assertTrue(textos().contains("TikTok"))
        escribir("Link del video", "https://youtube.com/watch?v=1")
        tocar("Abrir")
        assertTrue(textos().contains("Ese link no es de Instagram, Facebook, TikTok."))
    }

    private fun buscarWebView(v: android.view.View): WebView? = when (v) {
        is WebView -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { buscarWebView(v.getChildAt(it)) }
        else -> null
    }

    private fun pedido(u: String) = object : android.webkit.WebResourceRequest {
        override fun getUrl() = android.net.Uri.parse(u)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
