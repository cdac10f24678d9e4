package app.belrevia.nube.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.belrevia.nube.core.ItemSubida
import app.belrevia.nube.core.Reglas

/**
 * Card showing the selection total, how many files the rules reject, and actions that clear the
 * selection.
 */
@Composable
internal fun LazyItemScope.ResguardarTarjeta(
    elegidos: MutableState<List<ItemSubida>>,
    modelo: Modelo
) {
    Tarj {
        Text(
            "${elegidos.value.size} archivos · ${Reglas.formatoBytes(elegidos.value.sumOf { it.tamano.coerceAtLeast(0L) })}",
            fontWeight = FontWeight.Bold
        )
        // Files rejected by the rules, paired with the reason
        val bad = elegidos.value.mapNotNull { it.nombre to (Reglas.validar(it.nombre, it.mime, it.tamano) ?: return@mapNotNull null) }
        // Only the first rejection reason is shown, even when several files fail for different
        // reasons.
        if (bad.isNotEmpty()) Text("${bad.size} no se pueden subir (${bad.first().second}).", color = err, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The list is handed to subir before clearing, so the upload gets the full selection.
            Button(onClick = { modelo.subir(elegidos.value); elegidos.value = emptyList() }) { Text("Subir a la nube") }
            OutlinedButton(onClick = { elegidos.value = emptyList() }) { Text("Quitar todo") }
        }
    }
}
