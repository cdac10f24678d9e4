package app.belrevia.nube.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import app.belrevia.nube.core.ItemSubida

@Composable fun LazyItemScope.ResguardarTarjeta(m: Modelo, items: State<List<ItemSubida>>) {
    // The card tints the pause row with violeta at 20% alpha and shape R16. It passes the same
    // model and state through without reading them.
    Card(shape = R16, colors = CardDefaults.cardColors(containerColor = violeta.copy(alpha = 0.2f))) { ResguardarFilaPausa(m, items) }
}
