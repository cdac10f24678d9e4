package app.belrevia.nube.data

/** Metadatos de un archivo subido (lo que devuelve la API web). */
data class ArchivoNube(
    val id: String, val nombre: String, val mime: String,
    val media: String, val tamano: Long, val fecha: String,
)
