package app.belrevia.nube.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.belrevia.nube.core.Reglas

/** La pantalla de [Modelo.pantalla], con los avisos de [Modelo.mensaje] abajo. */
@Composable
fun App(m: Modelo) {
    val avisos = remember { SnackbarHostState() }
    LaunchedEffect(m.mensaje) { m.mensaje?.let { avisos.showSnackbar(it); m.mensaje = null } }
    Scaffold(snackbarHost = { SnackbarHost(avisos) }, containerColor = Fondo) { pad ->
        Box(Modifier.padding(pad)) {
            when (m.pantalla) {
                Pantalla.INGRESO -> Ingreso(m)
                Pantalla.CONSENTIMIENTO -> Consentimiento(m)
                Pantalla.INICIO -> Inicio(m)
                Pantalla.RESGUARDAR -> PantallaResguardar(m)
                Pantalla.NUBE -> PantallaNube(m)
                Pantalla.PERFIL -> Perfil(m)
                Pantalla.PRIVACIDAD -> TextoLegal("Privacidad", PRIVACIDAD, m)
                Pantalla.TERMINOS -> TextoLegal("Términos", TERMINOS, m)
            }
        }
    }
}

/** Columna desplazable con el margen de todas las pantallas. */
@Composable
private fun Hoja(contenido: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) { contenido() }
}

@Composable
private fun LinksLegales(m: Modelo) {
    Row {
        TextButton(onClick = { m.pantalla = Pantalla.PRIVACIDAD }) { Text("Privacidad") }
        TextButton(onClick = { m.pantalla = Pantalla.TERMINOS }) { Text("Términos") }
    }
}

@Composable
private fun Ingreso(m: Modelo) = Hoja {
    var usuario by rememberSaveable { mutableStateOf("") }
    var codigo by rememberSaveable { mutableStateOf("") }
    Text("Resguardar en Nube", fontSize = 24.sp, fontWeight = FontWeight.Bold)
    Text("Elegí un nombre de usuario. No hace falta correo ni contraseña: tu teléfono guarda una llave secreta.",
        color = Mut)
    OutlinedTextField(usuario, { usuario = it }, Modifier.fillMaxWidth(), label = { Text("Usuario") }, singleLine = true)
    Button(onClick = { m.registrar(usuario) { usuario = "" } }, Modifier.fillMaxWidth(), shape = R16) { Text("Crear cuenta") }
    HorizontalDivider()
    Text("¿Cambiaste de teléfono? Pedile un código al administrador y restaurá tu cuenta.", color = Mut)
    OutlinedTextField(codigo, { codigo = it }, Modifier.fillMaxWidth(), label = { Text("Código") }, singleLine = true)
    OutlinedButton(onClick = { m.restaurar(usuario, codigo) { codigo = "" } }, Modifier.fillMaxWidth()) {
        Text("Restaurar cuenta")
    }
    LinksLegales(m)
    TextButton(onClick = { m.volverAlDescargador() }) { Text("Volver al descargador") }
}

@Composable
private fun Consentimiento(m: Modelo) = Hoja {
    Text("Antes de usar la nube", fontSize = 22.sp, fontWeight = FontWeight.Bold)
    Tarj {
        Text(AVISO_ADMIN_ES, fontWeight = FontWeight.SemiBold)
        Text(AVISO_ADMIN_EN, color = Mut, fontSize = 13.sp)
    }
    LinksLegales(m)
    Button(onClick = { m.aceptarTerminos {} }, Modifier.fillMaxWidth(), shape = R16) { Text("Entiendo y acepto") }
    OutlinedButton(onClick = { m.pantalla = Pantalla.INICIO }, Modifier.fillMaxWidth()) { Text("Ahora no") }
}

/** Uso del espacio en la nube. */
@Composable
private fun Uso(m: Modelo) = Tarj {
    val a = m.almacenamiento
    Text("@${m.sesion.usuario}", fontWeight = FontWeight.Bold)
    if (a == null) Text("Consultando tu espacio…", color = Mut)
    else {
        Text("${Reglas.formatoBytes(a.usados)} de ${Reglas.formatoBytes(a.cuota)} · ${a.cantidad} archivos", color = Mut)
        LinearProgressIndicator(progress = { if (a.cuota > 0) a.usados.toFloat() / a.cuota else 0f },
            modifier = Modifier.fillMaxWidth())
    }
}

@Composable
private fun Inicio(m: Modelo) = Hoja {
    LaunchedEffect(Unit) { m.refrescarYo() }
    Text("Resguardar en Nube", fontSize = 24.sp, fontWeight = FontWeight.Bold)
    Uso(m)
    Button(onClick = { m.irANube(Pantalla.RESGUARDAR) }, Modifier.fillMaxWidth(), shape = R16) { Text("Resguardar en Nube") }
    Button(onClick = { m.irANube(Pantalla.NUBE) }, Modifier.fillMaxWidth(), shape = R16) { Text("Mis archivos en la nube") }
    OutlinedButton(onClick = { m.pantalla = Pantalla.PERFIL }, Modifier.fillMaxWidth()) { Text("Perfil") }
    TextButton(onClick = { m.volverAlDescargador() }) { Text("Volver al descargador") }
}

@Composable
private fun Perfil(m: Modelo) = Hoja {
    Encabezado("Perfil", m)
    Uso(m)
    m.almacenamiento?.let {
        Text("Máximo por archivo: ${Reglas.formatoBytes(it.maxArchivo)} · Términos ${if (it.terminos) "aceptados" else "pendientes"}",
            color = Mut, fontSize = 13.sp)
    }
    LinksLegales(m)
    Text("Olvidar este dispositivo borra la llave de este teléfono. Para volver a entrar vas a necesitar un código del administrador.",
        color = Mut, fontSize = 13.sp)
    OutlinedButton(onClick = { m.olvidarDispositivo() }, Modifier.fillMaxWidth()) {
        Text("Olvidar este dispositivo", color = Err)
    }
}

@Composable
private fun TextoLegal(titulo: String, texto: String, m: Modelo) = Hoja {
    Encabezado(titulo, m)
    Text(texto, fontSize = 14.sp)
}
