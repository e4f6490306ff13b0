/*
 * Launches MainActivity under Robolectric as a manual tool rather than an assertion test. It
 * prints the screen's texts whenever they change over about fifteen seconds. It also saves the
 * first frame and the last frame as PNG files. texts() reads the Compose semantics tree after
 * running pending main-looper work, and save() draws the decor view into a bitmap, which needs the
 * native graphics mode set on the class.
 */
package com.evdarix.television

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as Android would, on Robolectric (its host here): not a test, it runs only with
 * -Dtest=StartApp (see README). Prints the screen's texts each time they change (the splash's
 * countdown, then the licence screen) and saves target/screen-splash.png and target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        var last = texts(root)
        println("=== ${last.joinToString(" | ")}")
        save(root, "target/screen-splash.png")
        // The splash's delays run on real time here: poll until it has passed.
        repeat(150) {
            Thread.sleep(100)
            val now = texts(root)
            if (now != last) println("=== ${now.joinToString(" | ")}")
            last = now
        }
        save(root, "target/screen.png")
    }

    private fun texts(root: View): List<String> {
        // Running queued main-looper work first lets pending recompositions finish before the tree
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        // Assumes the content view's first child is the ComposeView; any other view fails the
        // cast.
        val compose = root.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as ComposeView
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            // Editable text is bracketed so input fields can be told apart from labels in the
            // printout.
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
            node.children.forEach(::walk)
        }
        // The unmerged tree lists each text node separately instead of merging children into their
        // clickable parents.
        walk((compose.getChildAt(0) as androidx.compose.ui.node.RootForTest).semanticsOwner.unmergedRootSemanticsNode)
        return texts
    }

    private fun save(root: View, path: String) {
        // Bitmap.createBitmap throws if the view has not been laid out and has zero width or
        // height.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target folder must already exist;
        // PNG ignores the quality value of 100.
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== saved ${File(path).absolutePath}")
    }
}
