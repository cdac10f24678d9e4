/*
 * Builds the backup card pieces. One overload wraps the pause row in a tinted card.
 * resguardarTarjeta draws status, progress and actions from a MotorSubidas.Resumen snapshot, and
 * picks its buttons from whether the model is uploading and how many items are pending. The
 * internal overload sums the chosen files, flags those Reglas.validar rejects, and hands the whole
 * list to modelo.subir.
 */
package app.belrevia.nube.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.belrevia.nube.core.ItemSubida
import app.belrevia.nube.core.MotorSubidas
import app.belrevia.nube.core.Reglas

@Composable fun LazyItemScope.ResguardarTarjeta(m: Modelo, items: State<List<ItemSubida>>) {
    // The card tints the pause row with Azul at 20% alpha and shape R16. It passes the same
    // model and state through without reading them.
    Card(shape = R16, colors = CardDefaults.cardColors(containerColor = Azul.copy(alpha = 0.2f))) { ResguardarFilaPausa(m, items) }
}

@Composable
fun ColumnScope.resguardarTarjeta(m: Modelo, r: MotorSubidas.Resumen) {
    Text(
        when {
            m.subiendo -> "Subiendo…"
            r.pendientes == 0 && r.fallidos == 0 ->
                "✅ Listo: ${r.completados} archivos resguardados. Tus originales siguen en tu teléfono."
            else -> "Progreso"
        },
        fontWeight = FontWeight.Bold
    )
    LinearProgressIndicator(
        progress = { r.progreso },
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
    )
    Text(
        "${r.completados}/${r.total} listos · ${r.fallidos} con error · " +
            "${Reglas.formatoBytes(r.bytesSubidos)} de ${Reglas.formatoBytes(r.bytesTotal)}",
        color = Mut, fontSize = 13.sp
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // This when has no else, so an idle model with nothing pending gets no primary button
        // here.
        when {
            m.subiendo -> OutlinedButton(onClick = { m.motor.pausar() }) {
                Text("Pausar")
            }
            r.pendientes > 0 -> Button(onClick = { m.procesar() }) {
                Text("Reanudar")
            }
        }
        // Cancel is offered whenever items are pending, including during an upload, alongside
        // Pausar.
        if (r.pendientes > 0) {
            OutlinedButton(onClick = { m.motor.cancelarTodo() }) {
                Text("Cancelar todo")
            }
        }
        if (!m.subiendo && r.pendientes == 0) {
            TextButton(onClick = { m.motor.limpiarTerminados() }) { Text("Limpiar") }
        }
    }
}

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
        // Only the first reason is shown: three rejected files give "3 no se pueden subir (…)"
        // with the first file's reason.
        if (bad.isNotEmpty()) Text("${bad.size} no se pueden subir (${bad.first().second}).", color = Err, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // subir must read the list before it is cleared. Rejected files are passed too,
            // because the list is not filtered.
            Button(onClick = { modelo.subir(elegidos.value); elegidos.value = emptyList() }) { Text("Subir a la nube") }
            OutlinedButton(onClick = { elegidos.value = emptyList() }) { Text("Quitar todo") }
        }
    }
}
