package com.synedex.start

import com.synedex.AppTestRunner
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import com.synedex.MainActivity
import com.synedex.StandInServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: the app in its host here, Robolectric, opened as a user opens it.
 * Each section in turn is shown, written as a PNG to target/screens/ and its texts printed.
 * Not a test: surefire runs it only when asked for by name.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class StartApp {
    init { StandInServer.start() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val out = File("target/screens").apply { mkdirs() }
        // The welcome dialog of the first start, then the update offer, answered as a user would.
        fun dismiss(offer: String) {
            runCatching { rule.waitUntil(5_000) { rule.onAllNodesWithText(offer, substring = true).fetchSemanticsNodes().isNotEmpty() } }
            if (rule.onAllNodesWithText("AGORA NAO").fetchSemanticsNodes().isNotEmpty())
                rule.onAllNodesWithText("AGORA NAO")[0].performClick()
        }
        dismiss("Bem-vindo")
        dismiss("ATUALIZAR")
        listOf("PALCO", "SETLIST", "SONS", "MIDI", "AUDIO").forEach { tab ->
            rule.onAllNodesWithText(tab)[0].performClick()
            rule.waitForIdle()
            shadowOf(Looper.getMainLooper()).idle()
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val png = File(out, "${tab.lowercase()}.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val texts = rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { root ->
                generateSequence(listOf(root)) { level -> level.flatMap { it.children }.takeIf { it.isNotEmpty() } }
                    .flatten().mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") }
                    .filter { it.isNotBlank() }.toList()
            }
            println("== $tab (${png.path})")
            println(texts.joinToString(" | "))
        }
    }
}
