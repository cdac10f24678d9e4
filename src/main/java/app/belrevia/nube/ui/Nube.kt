package app.belrevia.nube.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.belrevia.nube.core.Reglas
import app.belrevia.nube.data.ArchivoNube

private val TIPOS = listOf(null to "Todo", "photo" to "Fotos", "video" to "Videos")
private val ORDENES = listOf("recientes" to "Recientes", "antiguos" to "Antiguos", "nombre" to "Nombre", "tamano" to "Tamaño")

/** Los archivos en la nube: filtrar, buscar, ordenar, abrir, descargar y borrar. */
@Composable
fun PantallaNube(m: Modelo) {
    val ctx = LocalContext.current
    var tipo by rememberSaveable { mutableStateOf<String?>(null) }
    var q by rememberSaveable { mutableStateOf("") }
    var orden by rememberSaveable { mutableStateOf("recientes") }
    var archivos by remember { mutableStateOf<List<ArchivoNube>?>(null) }
    var aBorrar by remember { mutableStateOf<ArchivoNube?>(null) }
    var recarga by remember { mutableStateOf(0) }
    // Solo vale la respuesta del último pedido: una anterior puede llegar después.
    val vigente by rememberUpdatedState(listOf(tipo, q, orden, recarga))
    LaunchedEffect(tipo, q, orden, recarga) {
        val pedido = listOf(tipo, q, orden, recarga)
        m.archivos(tipo, q, orden) { if (pedido == vigente) archivos = it }
    }
    // La URL temporal se abre (o descarga) con la app que el teléfono tenga para ese tipo.
    fun abrir(a: ArchivoNube, descarga: Boolean) = m.url(a.id, descarga) { u ->
        ctx.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(u), a.mime))
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Encabezado("Mis archivos", m)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    TIPOS.forEach { (t, texto) -> FilterChip(tipo == t, { tipo = t }, { Text(texto) }) }
                }
                OutlinedTextField(q, { q = it }, Modifier.fillMaxWidth(), label = { Text("Buscar por nombre") }, singleLine = true)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    ORDENES.forEach { (o, texto) -> FilterChip(orden == o, { orden = o }, { Text(texto) }) }
                }
            }
        }
        val lista = archivos
        if (lista == null) item { Text("Cargando…", color = Mut) }
        else if (lista.isEmpty()) item { Text("No hay archivos.", color = Mut) }
        items(lista.orEmpty(), key = { it.id }) { a ->
            Tarj {
                Text(a.nombre, fontWeight = FontWeight.SemiBold)
                Text("${Reglas.formatoBytes(a.tamano)} · ${a.fecha.take(10)}", color = Mut, fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { abrir(a, false) }) { Text("Abrir") }
                    OutlinedButton(onClick = { abrir(a, true) }) { Text("Descargar") }
                    TextButton(onClick = { aBorrar = a }) { Text("Borrar", color = Err) }
                }
            }
        }
    }
    aBorrar?.let { a ->
        var confirmado by remember(a.id) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { aBorrar = null },
            title = { Text("Borrar de la nube") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Se borra para siempre. Escribí el nombre exacto para confirmar: ${a.nombre}")
                    OutlinedTextField(confirmado, { confirmado = it }, Modifier.padding(top = 4.dp), singleLine = true,
                        label = { Text("Nombre del archivo") })
                }
            },
            confirmButton = {
                Button(onClick = { m.borrar(a, confirmado) { aBorrar = null; recarga++ } }, enabled = confirmado == a.nombre) {
                    Text("Borrar")
                }
            },
            dismissButton = { TextButton(onClick = { aBorrar = null }) { Text("Cancelar") } },
        )
    }
}
