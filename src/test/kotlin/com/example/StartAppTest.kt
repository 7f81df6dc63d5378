/*
 * Launches the app and waits for a given text: the system property start.waitFor, or the sign-in
 * label by default. It then prints every text in the Compose semantics tree and saves a PNG of the
 * window. visibleTexts finds the first Compose root under the decor view and walks its unmerged
 * semantics nodes, so texts merged into a parent are still listed one by one.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): the Supabase replacement (stubs/supabase) runs on the loopback and Robolectric, the
 * Android host, launches MainActivity; prints the texts on the screen and writes target/screenshots/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest : AppTestBase() {
    @Test
    fun startMainActivity() {
        waitForText(System.getProperty("start.waitFor", "تسجيل الدخول"))
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        println("VISIBLE TEXTS: ${visibleTexts(view)}")
        // The bitmap takes the decor view's laid-out size, and under the NATIVE graphics mode the
        // draw renders real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshots/start.png")
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREENSHOT ${bitmap.width}x${bitmap.height} -> ${file.absolutePath}")
    }

    companion object {
        fun visibleTexts(view: View): List<String> {
            val root = findComposeRoot(view) ?: return emptyList()
            val out = mutableListOf<String>()
            fun walk(n: SemanticsNode) {
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
                // Editable fields and icon descriptions are tagged [field:…] and [icon:…] to set
                // them apart from plain text.
                n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[field:${it.text}]" }
                n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[icon:$it]" }
                n.children.forEach(::walk)
            }
            walk(root.semanticsOwner.unmergedRootSemanticsNode)
            return out
        }

        private fun findComposeRoot(v: View): ViewRootForTest? {
            // The search is depth-first, so the first ViewRootForTest in child order wins; a tree
            // with none gives null, and visibleTexts then returns an empty list.
            if (v is ViewRootForTest) return v
            if (v is ViewGroup) for (i in 0 until v.childCount) findComposeRoot(v.getChildAt(i))?.let { return it }
            return null
        }
    }
}
