/*
 * Renders one list item with two ways to back up media: a system picker for chosen photos and
 * videos, and a card that scans the whole gallery. The acceso value picks the card's message and
 * which of its two buttons appear. The scan button sets escaneando and launches resguardarEscaneo
 * in the given scope, handing it confirmarTodo and escaneando. The permission button launches
 * pedir with permisosGaleria().
 */
package app.belrevia.nube.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.belrevia.nube.core.ItemSubida
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * All launchers and states come from the caller, and invoke reads their current values on each
 * recomposition.
 */
internal class ResguardarItemContent(
    private val picker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val acceso: MutableState<Int>,
    private val scope: CoroutineScope,
    private val modelo: Modelo,
    private val ctx: Context,
    private val pedir: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val escaneando: MutableState<Boolean>,
    private val confirmarTodo: MutableState<List<ItemSubida>?>
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
      // Keyed on picker, so the click lambda is rebuilt only when a different launcher is passed
      // in.
      val onElegir = remember(picker) {
        {
          // ImageAndVideo limits the picker to images and videos. The chosen URIs go to the
          // launcher's registered callback, not back to this code.
          picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
        }
      }
      Button(onElegir, modifier = Modifier.fillMaxWidth().height(52.dp), shape = R16) {
        Text("Elegir fotos y videos", fontWeight = FontWeight.SemiBold)
      }
      Tarj {
        Text("Resguardar toda mi galería", fontWeight = FontWeight.Bold)
        // acceso: 1 = solo algunas fotos, 2 = acceso total, otro valor = sin permiso
        Text(
            when (acceso.value) {
              1 -> "Diste acceso solo a algunas fotos: se subirán únicamente esas. Podés dar acceso total."
              2 -> "Sube todas tus fotos y videos. Te mostramos cuántos son y cuánto pesan antes de empezar."
              else -> "Necesita el permiso de fotos y videos."
            },
            color = Mut, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
          // Any positive value shows the scan button. With 1 it still shows, and the message says
          // that only the shared photos will be uploaded.
          if (acceso.value > 0) {
            val onEscanear: () -> Unit = remember(scope, modelo, ctx) {
              {
                // Set before the coroutine starts so the button disables on this same frame; a
                // second tap before resguardarEscaneo runs would otherwise launch a parallel scan.
                escaneando.value = true
                scope.launch { resguardarEscaneo(modelo, ctx, confirmarTodo, escaneando) }
              }
            }
            // Disabled for as long as escaneando is true, and this code never sets it back to
            // false.
            Button(onEscanear, enabled = !escaneando.value) {
              Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                  verticalAlignment = Alignment.CenterVertically) {
                if (escaneando.value) {
                  CircularProgressIndicator(Modifier.size(16.dp), color = negro, strokeWidth = 2.dp)
                }
                Text(
                    if (escaneando.value) "Revisando…"
                    else "Revisar toda mi galería")
              }
            }
          }
          // Shown for 1 as well as for 0, so partial access offers both scan and permission
          // buttons, while 2 hides this one.
          if (acceso.value < 2) {
            // The permission results map goes to pedir's own callback.
            val onPedirPermiso = remember(pedir) { { pedir.launch(permisosGaleria()) } }
            OutlinedButton(onPedirPermiso) {
              Text("Dar permiso")
            }
          }
        }
      }
    }
  }
}
