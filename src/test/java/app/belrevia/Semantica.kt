package app.belrevia

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Maneja las pantallas de Compose por su semántica, en todas las ventanas (diálogos incluidos). */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
object Semantica {
    /**
     * Walks the view tree depth-first and collects every Compose root; a ViewRootForTest is taken
     * as is and its children are not searched.
     */
    private fun compose(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { compose(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Covers every window registered in WindowManagerGlobal, so dialogs and popups are reached as
     * well as the activity, in viewRootNames order.
     */
    private fun raices(): List<ViewRootForTest> =
        WindowManagerGlobal.getInstance().let { g -> g.viewRootNames.map { g.getRootView(it) } }.flatMap(::compose)

    fun nodos(): List<SemanticsNode> {
        // Pre-order: each node comes before its children, so later entries are deeper nodes or
        // nodes in later windows.
        fun todos(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::todos)
        return raices().flatMap { todos(it.semanticsOwner.rootSemanticsNode) }
    }

    /**
     * Joins the Text list and then the editable text with spaces; a node with neither gives "".
     */
    fun texto(n: SemanticsNode) = (n.config.getOrNull(SemanticsProperties.Text).orEmpty() +
        listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText))).joinToString(" ")

    fun textos() = nodos().joinToString("\n") { texto(it) }

    /** Toca el último control habilitado (el de más arriba) con el texto [t]. */
    fun tocar(t: String) {
        // The last match in pre-order is the deepest one or the one in the newest window, such as
        // a dialog over its screen.
        val n = nodos().lastOrNull {
            it.config.contains(SemanticsActions.OnClick) && !it.config.contains(SemanticsProperties.Disabled) && texto(it) == t
        } ?: throw AssertionError("No está \"$t\". En pantalla:\n" + textos())
        // If the OnClick action is null, !! throws here.
        n.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    fun escribir(etiqueta: String, valor: String) {
        // The label only has to be contained in the node text, unlike tocar, which needs an exact
        // match.
        val n = nodos().lastOrNull { it.config.contains(SemanticsActions.SetText) && texto(it).contains(etiqueta) }
            ?: throw AssertionError("No está el campo \"$etiqueta\". En pantalla:\n" + textos())
        n.config[SemanticsActions.SetText].action!!(AnnotatedString(valor))
        idle()
    }

    /**
     * Un cuadro: avisa a Compose de los estados cambiados (como su propia regla de pruebas), corre
     * lo pendiente del hilo principal y lo que Compose mide al dibujar.
     */
    fun idle() {
        Snapshot.sendApplyNotifications()
        // 16 ms is about one frame at 60 Hz, so frame-timed callbacks get to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        raices().forEach { it.measureAndLayoutForTest() }
        // Runs the work that measuring and layout posted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Deja correr el hilo principal (y el trabajo de fondo) hasta que [cond] se cumpla; un cuadro
     * más dibuja lo que cambió en el último paso.
     */
    fun esperar(cond: () -> Boolean) {
        // Up to 800 rounds, each with at least 10 ms of sleep, so it waits 8 s or more; cond is
        // checked only after an idle.
        repeat(800) { idle(); if (cond()) { idle(); return }; Thread.sleep(10) }
        throw AssertionError("No se cumplió a tiempo. En pantalla:\n" + textos())
    }
}
