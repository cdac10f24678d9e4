/*
 * Defines the dark palette and a shared corner shape, and wraps content in a Material 3 dark
 * scheme built from those colors.
 */
package app.belrevia.nube.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The scheme's primary color. */
val Azul = Color(0xFF3B82F6)
/**
 * This is used as the secondary role.
 */
val Azul2 = Color(0xFF93C5FD)
val Fondo = Color(0xFF111827)
val Tarjeta = Color(0xFF1F2937)
val Tarjeta2 = Color(0xFF374151)
val Texto = Color(0xFFF9FAFB)
/**
 * This is mapped to onSurfaceVariant, the role for muted secondary text.
 */
val Mut = Color(0xFF9CA3AF)
val Ok = Color(0xFF34D399)
val Err = Color(0xFFF87171)
val negro = Color.Black

/** Esquinas de las tarjetas y botones grandes. */
val R16 = RoundedCornerShape(16.dp)

/**
 * Only the roles listed below are set; darkColorScheme keeps its own defaults for every other
 * role.
 */
@Composable
fun TemaResguardar(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = darkColorScheme(
        primary = Azul, onPrimary = Color.White, secondary = Azul2,
        background = Fondo, onBackground = Texto, surface = Tarjeta,
        onSurface = Texto, surfaceVariant = Tarjeta2, onSurfaceVariant = Mut, error = Err
    ), content = content)
}
