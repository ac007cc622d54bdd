/*
 * Tests the What's new dialog. Setup stores last seen version code 27, so this launch shows the
 * dialog. Dismissing it must store 28 and make resolveWhatsNewOnLaunch return false, and Settings
 * must reopen it on demand.
 */
package xyz.ixberix.teletune.ui

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.ixberix.teletune.MainActivity
import xyz.ixberix.teletune.appContext
import xyz.ixberix.teletune.await
import xyz.ixberix.teletune.launchAfter
import xyz.ixberix.teletune.signedIn
import xyz.ixberix.teletune.waitForText

@RunWith(RobolectricTestRunner::class)
class WhatsNewTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so each use fetches the preferences from appContext.
     */
    private val prefs get() = appContext.getSharedPreferences("teletune_auth", Context.MODE_PRIVATE)

    @get:Rule
    val rules: RuleChain = launchAfter(compose) {
        signedIn()
        // The user last saw version code 27; this start runs 28.
        prefs.edit().putInt(KEY_LAST_SEEN_VERSION_CODE, 27).commit()
    }

    /**
     * Ho capito is the dialog's dismiss button, so no node with that text means the dialog is
     * closed.
     */
    private fun noDialog() = compose.onAllNodes(hasText("Ho capito")).fetchSemanticsNodes().isEmpty()

    @Test
    fun `the first start of a new version shows What's new once, and Settings shows it again`() {
        compose.waitForText("Cosa c'è di nuovo")
        compose.onNodeWithText("Ho capito").performClick()
        compose.await { noDialog() }
        assertEquals(28, prefs.getInt(KEY_LAST_SEEN_VERSION_CODE, 0))
        // With 28 stored and 28 running, the launch no longer asks for the dialog.
        assertEquals(false, resolveWhatsNewOnLaunch(prefs, 28))

        compose.onNode(hasText("Impostazioni") and hasClickAction()).performClick()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Cosa c'è di nuovo"))
        compose.onNodeWithText("Cosa c'è di nuovo").performClick()
        compose.waitForText("Ho capito")
        compose.onNodeWithText("Ho capito").performClick()
        compose.await { noDialog() }
    }
}
