package app.belrevia

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import app.belrevia.nube.ResguardarActivity
import app.belrevia.nube.core.Reglas
import app.belrevia.nube.ui.Err
import app.belrevia.nube.ui.Mut
import app.belrevia.nube.ui.R16
import app.belrevia.nube.ui.TemaResguardar

/** El descargador: abre el link de un video en un WebView y lista los videos y manifiestos que pide. */
class MainActivity : ComponentActivity() {
    // Videos sueltos y manifiestos HLS/DASH.
    private val re = Regex("""\.(mp4|m3u8|mpd)\b""", RegexOption.IGNORE_CASE)
    // Lo hallado, como estado de Compose para que la lista se actualice al instante.
    private val hallados = mutableStateListOf<String>()
    private val vistos = object : AbstractMutableSet<String>() {
        override val size get() = hallados.size
        override fun iterator() = hallados.iterator()
        override fun add(element: String) = element !in hallados && hallados.add(element)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Texto compartido desde otra app ("Mirá este reel https://...").
        val compartido = intent.takeIf { it.action == Intent.ACTION_SEND }
            ?.getStringExtra(Intent.EXTRA_TEXT)?.let { Reglas.extraerLink(it) }.orEmpty()
        setContent {
            TemaResguardar {
                var texto by rememberSaveable { mutableStateOf(compartido) }
                var abierto by rememberSaveable { mutableStateOf<String?>(null) }
                var aviso by rememberSaveable { mutableStateOf<String?>(null) }
                Surface(Modifier.fillMaxSize()) {
                    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("Descargar video", fontSize = 24.sp, fontWeight = FontWeight.Bold)
                        OutlinedTextField(texto, { texto = it }, Modifier.fillMaxWidth(), label = { Text("Link del video") })
                        Button(onClick = {
                            val link = Reglas.extraerLink(texto)
                            val red = link?.let { Reglas.detectarRed(it) }
                            aviso = if (red == null) "Ese link no es de ${Reglas.Red.entries.joinToString { it.etiqueta }}." else red.etiqueta
                            abierto = if (red == null) null else link
                        }, Modifier.fillMaxWidth(), shape = R16) { Text("Abrir") }
                        aviso?.let { Text(it, color = if (abierto == null) Err else Mut) }
                        abierto?.let { link ->
                            AndroidView({ ctx ->
                                WebView(ctx).apply {
                                    settings.javaScriptEnabled = true
                                    webViewClient = OlfatearWebViewClient(re, vistos)
                                    loadUrl(link)
                                }
                            }, Modifier.fillMaxWidth().height(220.dp), update = { if (it.url != link) it.loadUrl(link) })
                        }
                        LazyColumn(Modifier.weight(1f)) {
                            items(hallados.sortedWith(PrioridadManifiesto())) { Text(it, color = Mut, fontSize = 13.sp) }
                        }
                        OutlinedButton(onClick = { startActivity(Intent(this@MainActivity, ResguardarActivity::class.java)) },
                            Modifier.fillMaxWidth()) { Text("Resguardar en Nube") }
                    }
                }
            }
        }
    }

    companion object {
        /** Guarda [url] en [vistos] si [re] la reconoce. Se llama desde cualquier hilo del WebView. */
        fun olfatearMirar(re: Regex, vistos: MutableSet<String>, url: String) {
            if (url.isNotBlank() && re.containsMatchIn(url)) synchronized(vistos) { vistos.add(url) }
        }
    }
}
