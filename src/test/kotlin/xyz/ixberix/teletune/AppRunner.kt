package xyz.ixberix.teletune

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.DlnaRenderer
import standin.WebServices

/**
 * Runs TeleTune as a user would, with Robolectric as its host (README, "Run the app"): starts the
 * stand-ins on 127.0.0.1, launches MainActivity and performs the actions of -Dteletune.script (a
 * file, or actions separated by ';'): screen, tap TEXT, toggle TEXT, type TEXT ({code} is the sign-in
 * code the Telegram stand-in sent), back, wait MS, shot FILE, folder DIR. The device is on Wi-Fi.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppRunner {
    private lateinit var telegramDir: File
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        private var web: WebServices? = null
        private var renderer: DlnaRenderer? = null

        override fun before() {
            System.setProperty("teletune.ssdp.address", "127.0.0.1")
            telegramDir = File(System.getProperty("teletune.telegram.dir") ?: newTelegramFolder().path).also { it.mkdirs() }
            System.setProperty("teletune.telegram.dir", telegramDir.path)
            web = WebServices(File(System.getProperty("teletune.standin.dir", "examples/standin"))).also { it.publish() }
            renderer = DlnaRenderer("Stand-in renderer")
            // Android creates the manifest's content providers (WorkManager's start-up) with the process.
            startManifestProviders()
            setNetwork(wifi = true)
        }

        override fun after() {
            renderer?.close()
            web?.close()
        }
    }).around(compose)

    @Test
    fun run() {
        val script = System.getProperty("teletune.script") ?: "wait 2000;screen"
        val lines = if (File(script).isFile) File(script).readLines() else script.split(';')
        for (line in lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val command = line.substringBefore(' ')
            val argument = line.substringAfter(' ', "")
            when (command) {
                "screen" -> screen()
                "tap" -> tap(argument)
                "toggle" -> toggle(argument)
                "type" -> type(argument.replace("{code}", File(telegramDir, "login-code.txt").takeIf { it.isFile }?.readText().orEmpty()))
                "back" -> compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                "wait" -> pause(argument.toLong())
                "shot" -> shot(File(argument))
                "folder" -> folder(File(argument))
                else -> println("unknown action: $line")
            }
            compose.waitForIdle()
        }
    }

    private fun pause(ms: Long) = try {
        compose.await(ms) { false }
    } catch (e: ComposeTimeoutException) {
        // The time has passed.
    }

    private fun screen() {
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { print(it) }
    }

    private fun print(node: SemanticsNode) {
        val config = node.config
        config.getOrNull(SemanticsProperties.Text)?.forEach { println("text: $it") }
        config.getOrNull(SemanticsProperties.EditableText)?.let { println("field: $it") }
        config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("description: $it") }
        node.children.forEach { print(it) }
    }

    /** A node out of sight in a scrolling list is first scrolled into view, as a user would. */
    private fun scrollTo(matcher: SemanticsMatcher) {
        val lists = compose.onAllNodes(androidx.compose.ui.test.hasScrollToNodeAction())
        for (i in lists.fetchSemanticsNodes().indices) {
            if (compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()) break
            runCatching { lists[i].performScrollToNode(matcher) }
        }
    }

    private fun tap(text: String) {
        val matcher = hasText(text) or hasContentDescription(text)
        scrollTo(matcher)
        val clickable = compose.onAllNodes(matcher and hasClickAction())
        when {
            clickable.fetchSemanticsNodes().isNotEmpty() -> clickable[0].performClick()
            compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() -> compose.onAllNodes(matcher)[0].performClick()
            else -> println("nothing to tap: $text")
        }
    }

    /** Flips the switch in the row titled [title]. */
    private fun toggle(title: String) {
        scrollTo(hasText(title))
        val switch = compose.onAllNodes(isToggleable() and hasAnyAncestor(hasText(title)))
        if (switch.fetchSemanticsNodes().isEmpty()) println("no switch in the row: $title") else switch[0].performClick()
    }

    private fun type(text: String) {
        val focused = compose.onAllNodes(hasSetTextAction() and isFocused())
        val field = if (focused.fetchSemanticsNodes().isNotEmpty()) focused[0] else compose.onAllNodes(hasSetTextAction())[0]
        field.performTextInput(text)
    }

    /** Answers the system folder picker that the app opened with [dir], as the user's choice. */
    private fun folder(dir: File) {
        val picker = org.robolectric.Shadows.shadowOf(compose.activity).nextStartedActivityForResult ?: return println("no folder picker is open")
        org.robolectric.Shadows.shadowOf(compose.activity).receiveResult(
            picker.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(FolderDocumentsProvider.serve(dir.absoluteFile)),
        )
    }

    private fun shot(file: File) = try {
        file.absoluteFile.parentFile?.mkdirs()
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.path}")
    } catch (e: Throwable) {
        println("no screenshot: Robolectric's native graphics are not available here (${e.message})")
    }
}
