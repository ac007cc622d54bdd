package xyz.ixberix.teletune

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var folder: File
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = launchAfter(compose) {
        folder = newTelegramFolder()
        File(folder, "password.txt").writeText("segreta")
    }

    private fun waitForText(text: String) = compose.waitForText(text)

    @Test
    fun `signed out it asks for the phone, then code and password lead to the four tabs`() {
        waitForText("Continua")
        compose.onNode(hasSetTextAction()).performTextInput("3331234567")
        compose.onNodeWithText("Continua").performClick()
        waitForText("Codice")
        compose.onNode(hasSetTextAction()).performTextInput(File(folder, "login-code.txt").readText())
        waitForText("Password")
        compose.onNode(hasSetTextAction()).performTextInput("segreta")
        compose.onNodeWithText("Accedi").performClick()
        waitForText("Brani offline")
        compose.onNode(hasText("Playlist") and hasClickAction()).performClick()
        waitForText("Nessuna playlist creata")
        compose.onNode(hasText("Esplora") and hasClickAction()).performClick()
        waitForText("Nessuna musica locale")
        compose.onNode(hasText("Impostazioni") and hasClickAction()).performClick()
        waitForText("Material You")
    }
}
