package app.belrevia.nube.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.belrevia.nube.core.MotorSubidas
import app.belrevia.nube.core.Reglas

@Composable
fun ColumnScope.resguardarTarjeta(m: Modelo, r: MotorSubidas.Resumen) {
    Text(
        when {
            // The uploading state wins over every other title, even when nothing is left pending.
            m.subiendo -> "Subiendo…"
            // The done message needs both zero pending and zero failed items, so a run with
            // failures ends on the plain "Progreso" title.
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
        color = mut, fontSize = 13.sp
    )
    Row(Modifier, Arrangement.spacedBy(8.dp), Alignment.Top) {
        // This has no else branch: when idle with nothing pending, no pause or resume button
        // appears.
        when {
            m.subiendo -> OutlinedButton(onClick = { m.motor.pausar() }) {
                Text("Pausar")
            }
            r.pendientes > 0 -> Button(onClick = { m.procesar() }) {
                Text("Reanudar")
            }
        }
        // Cancel is offered whenever items are pending, even while an upload is running.
        if (r.pendientes > 0) {
            OutlinedButton(onClick = { m.motor.cancelarTodo() }) {
                Text("Cancelar todo")
            }
        }
        // Clearing is only offered once the upload has stopped and nothing is pending.
        if (!m.subiendo && r.pendientes == 0) {
            TextButton(onClick = { m.motor.limpiarTerminados() }) { Text("Limpiar") }
        }
    }
}
