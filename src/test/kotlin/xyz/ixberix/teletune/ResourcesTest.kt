package xyz.ixberix.teletune

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    @Test
    fun `app resources resolve with the ids R names`() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("TeleTune", context.getString(R.string.app_name))
        assertEquals("Riproduci tutto", context.getString(R.string.playlists_play_all))
    }
}
