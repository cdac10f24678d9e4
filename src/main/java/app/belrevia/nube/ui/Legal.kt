/*
 * Holds the privacy policy and terms of use as plain text, each built from a raw string template
 * that splices in the administrator notice constants so both documents share that wording. The
 * policy inserts the English and Spanish notices on their own lines. The terms insert only the
 * English constant and repeat the Spanish wording inline in parentheses. trimIndent drops the
 * blank first and last lines, so each text starts at its title line.
 */
package app.belrevia.nube.ui

/**
 * PRIVACIDAD picks up edits to this constant automatically, but clause 2 of TERMINOS copies its
 * wording by hand, so that copy must be changed separately to keep matching.
 */
const val AVISO_ADMIN_ES = "El administrador del servicio puede ver, reproducir y descargar todos los archivos que subas. Cada acceso queda registrado."
/**
 * This English notice is shorter than the Spanish one and leaves out the sentence about each
 * access being logged; both documents interpolate it.
 */
const val AVISO_ADMIN_EN = "Notice: the administrator of this service can view, play and download every file you upload."

/**
 * This is a plain val, not const, because trimIndent is a function call. The periods and limits
 * stated in the text are prose only; nothing in this file enforces them.
 */
val PRIVACIDAD = """
POLÍTICA DE PRIVACIDAD · Reels Downloader · Resguardar en Nube (vigente desde el 25/10/2026)

$AVISO_ADMIN_EN
$AVISO_ADMIN_ES

QUÉ GUARDAMOS
• Tu nombre de usuario. No pedimos correo ni contraseña: el teléfono genera una llave secreta aleatoria, la guarda cifrada (Android Keystore) y la usa para identificarte ante Supabase Auth.
• Solo las fotos y videos que VOS elegís subir (o toda tu galería si tocás “Resguardar toda mi galería” y confirmás), con nombre, tipo, tamaño, fecha y una huella SHA-256 para no duplicarlos.
• Registros técnicos de subidas y acciones (borrados, accesos del administrador, suspensiones).

QUÉ NO RECOPILAMOS
Contactos, ubicación, mensajes, micrófono, cámara, credenciales de redes sociales ni ningún otro dato. No hay subidas ocultas ni en segundo plano: las subidas corren con la app abierta y a la vista.

DESCARGAS DE REDES
Los videos que descargás de Instagram, Facebook, TikTok, YouTube u otras webs quedan solo en tu teléfono.

DÓNDE Y CUÁNTO TIEMPO
Proveedor: Supabase (PostgreSQL, Auth y Storage privado); panel web en Cloudflare. Acceso solo con enlaces temporales de 5 minutos. Tus archivos se guardan hasta que los borres o pidas eliminar la cuenta. El borrado es definitivo (no hay papelera). Los registros de auditoría se guardan hasta 12 meses.

TUS ORIGINALES
Subir a la nube NUNCA borra, mueve ni modifica las fotos y videos de tu teléfono.

BORRAR CUENTA O DATOS
Podés borrar cada archivo desde la app. Para eliminar la cuenta completa pedíselo al administrador indicando tu usuario; se procesa en hasta 30 días (Ley 25.326).

PERDER EL TELÉFONO
Sin contraseña, la llave vive solo en tu teléfono. Si lo perdés o lo cambiás, perdés el acceso salvo que el administrador lo restablezca con un código de un solo uso (queda registrado).
""".trimIndent()

/**
 * The clauses are numbered by hand inside one string, so inserting a clause means renumbering the
 * ones after it. The quotas in clause 5 are text and are not read by any code here.
 */
val TERMINOS = """
TÉRMINOS DE USO · Reels Downloader · Resguardar en Nube

1. Servicio para resguardar fotos y videos propios en una nube privada y descargar videos públicos de redes cuando la plataforma lo permite.
2. $AVISO_ADMIN_EN (El administrador del servicio puede ver, reproducir y descargar todos los archivos que subas. Cada acceso queda registrado.) Si no estás de acuerdo, no uses el servicio.
3. Subí solo contenido sobre el que tengas derechos. Prohibido contenido ilegal.
4. Las descargas de redes deben respetar los términos de cada plataforma y los derechos de autor. La app no evade DRM ni accede a contenido privado.
5. Límites por defecto: 250 MB por usuario y 50 MB por archivo (pueden cambiar).
6. El administrador puede suspender cuentas por uso indebido. Servicio “tal cual”: conservá tus originales.
""".trimIndent()
