package app.belrevia.nube.core

import org.json.JSONObject

enum class Estado { EN_COLA, CALCULANDO, SUBIENDO, PAUSADA, COMPLETADA, YA_EXISTIA, FALLIDA, CANCELADA }

/** Un archivo de la cola de subidas, con lo necesario para reanudarlo tras cerrar la app. */
data class ItemSubida(
    val id: String,
    val uri: String,
    val nombre: String,
    val mime: String,
    val tamano: Long,
    val estado: Estado = Estado.EN_COLA,
    val subidos: Long = 0,
    val sha256: String? = null,
    val fileId: String? = null,
    val storagePath: String? = null,
    val tusUrl: String? = null,
    val error: String? = null,
    val fin: Long? = null,
) {
    /** Todavía no terminó (ni bien, ni mal, ni cancelado). */
    val pendiente get() = estado in setOf(Estado.EN_COLA, Estado.CALCULANDO, Estado.SUBIENDO, Estado.PAUSADA)
    /** Subida en curso. */
    val activo get() = estado == Estado.CALCULANDO || estado == Estado.SUBIENDO

    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("uri", uri).put("nombre", nombre).put("mime", mime).put("tamano", tamano)
        .put("estado", estado.name).put("subidos", subidos).put("sha256", sha256).put("fileId", fileId)
        .put("storagePath", storagePath).put("tusUrl", tusUrl).put("error", error).put("fin", fin)

    companion object {
        fun fromJson(o: JSONObject): ItemSubida {
            fun texto(k: String) = if (o.isNull(k)) null else o.getString(k)
            return ItemSubida(
                o.getString("id"), o.getString("uri"), o.getString("nombre"), o.getString("mime"),
                o.getLong("tamano"), Estado.valueOf(o.getString("estado")), o.optLong("subidos"),
                texto("sha256"), texto("fileId"), texto("storagePath"), texto("tusUrl"), texto("error"),
                if (o.isNull("fin")) null else o.getLong("fin"),
            )
        }
    }
}
