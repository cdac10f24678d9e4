package app.belrevia.nube.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.belrevia.nube.core.Estado
import app.belrevia.nube.core.ItemSubida
import app.belrevia.nube.core.Reglas
import app.belrevia.nube.data.Galeria
import kotlinx.coroutines.launch

/** 0 = sin permiso, 1 = solo algunas fotos (Android 14+), 2 = toda la galería. */
private fun accesoGaleria(ctx: Context): Int {
    val dados = permisosGaleria().filter { ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    return when {
        dados.any { it != Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED } -> 2
        dados.isNotEmpty() -> 1
        else -> 0
    }
}

@Composable
fun PantallaResguardar(m: Modelo) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val elegidos = remember { mutableStateOf<List<ItemSubida>>(emptyList()) }
    val acceso = remember { mutableStateOf(accesoGaleria(ctx)) }
    val escaneando = remember { mutableStateOf(false) }
    val confirmarTodo = remember { mutableStateOf<List<ItemSubida>?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        if (uris.isNotEmpty()) elegidos.value = Galeria.desdeUris(ctx, uris)
    }
    val pedir = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        acceso.value = accesoGaleria(ctx)
    }
    val items = m.motor.items.collectAsState()
    // Pantalla encendida mientras se sube: la subida corre solo con la app a la vista.
    DisposableEffect(m.subiendo) {
        val act = ctx as? Activity
        if (m.subiendo) act?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ResguardarDispose(act)
    }
    val contenido = ResguardarItemContent(picker, acceso, scope, m, ctx, pedir, escaneando, confirmarTodo)
    val lista = items.value
    val filas = ResguardarItemsContent(lista, m)
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { ResguardarTitulo(m) }
        item { contenido(this) }
        if (acceso.value > 0) item {
            OutlinedButton(onClick = {
                escaneando.value = true
                scope.launch { resguardarEscaneo(m, ctx, confirmarTodo, escaneando) }
            }, Modifier.fillMaxWidth(), enabled = !escaneando.value) { resguardarBotonTexto(escaneando) }
        }
        if (elegidos.value.isNotEmpty()) {
            item { ResguardarFilas(elegidos) }
            item { ResguardarTarjeta(elegidos, m) }
        }
        if (lista.isNotEmpty()) item { resguardarItem(m, m.motor.resumen(lista)) }
        if (!m.subiendo && lista.any { it.estado == Estado.PAUSADA }) item { ResguardarTarjeta(m, items) }
        items(lista.size, ResguardarItemsKey({ (it as ItemSubida).id }, lista),
            ResguardarItemsContentType(ResguardarItemsDefault, lista)) { i -> filas(this, i) }
    }
    confirmarTodo.value?.let { todo ->
        AlertDialog(
            onDismissRequest = { confirmarTodo.value = null },
            title = { Text("Resguardar toda mi galería") },
            text = { Text("${todo.size} archivos · ${Reglas.formatoBytes(todo.sumOf { it.tamano.coerceAtLeast(0L) })}") },
            confirmButton = { Button(onClick = { m.subir(todo); confirmarTodo.value = null }) { Text("Subir todo") } },
            dismissButton = { TextButton(onClick = { confirmarTodo.value = null }) { Text("Cancelar") } },
        )
    }
}
