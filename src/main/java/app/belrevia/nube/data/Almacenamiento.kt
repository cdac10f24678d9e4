package app.belrevia.nube.data

/** Uso de almacenamiento y límites del usuario (endpoint /me). */
data class Almacenamiento(
    val usados: Long, val cuota: Long, val cantidad: Int,
    val maxArchivo: Long, val email: String, val terminos: Boolean,
)
