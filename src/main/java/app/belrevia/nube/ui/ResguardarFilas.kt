/*
 * Shows the selected upload items as a horizontally scrolling strip of cropped, rounded
 * thumbnails, each loaded by Coil from the item's uri. Reading elegidos.value during composition
 * makes the strip recompose whenever a new list is assigned to the state.
 */
package app.belrevia.nube.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

import app.belrevia.nube.core.ItemSubida

/**
 * Declared on LazyItemScope, so it is only callable inside a lazy list item, though the body never
 * uses the receiver.
 */
@Composable
internal fun LazyItemScope.ResguardarFilas(elegidos: MutableState<List<ItemSubida>>) {
    // A horizontal row nests inside a vertical lazy list without conflicting scroll axes.
    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Thumbnails of at most the first 60 selected items
        items(elegidos.value.take(60)) { a ->
            AsyncImage(
                model = a.uri,
                contentDescription = a.nombre,
                modifier = Modifier
                    .size(84.dp)
                    .clip(RoundedCornerShape(10.dp)),
                contentScale = ContentScale.Crop
            )
        }
    }
}
