/*
 * Turns an image into a MemphisPalette and gives it to Compose with animated color changes.
 * extractDynamicPalette loads the image through Coil on the IO dispatcher and runs Palette on a
 * small software bitmap. It picks three swatches with fallbacks, boosts them, and stores the
 * result in a shared cache keyed by the model's toString. rememberDynamicPalette starts from a
 * cached or seed palette, swaps in the extracted one when it arrives, and chooses light or dark
 * surfaces on each call.
 */
package xyz.ixberix.teletune.ui

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.Color as AndroidColor
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.palette.graphics.Palette
import coil.ImageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Both functions read it, and extraction writes it from IO threads, hence a concurrent map.
 * Entries are never removed, so once a key has a palette, even a fallback one, later calls return
 * it without loading.
 */
private val paletteCache: MutableMap<String, MemphisPalette> = ConcurrentHashMap()

/**
 * Saturation boost that keeps every hue recognizable: only colors that are either
 * desaturated (sat < 0.65) or too dark get pushed toward a pop.
 * Vibrant colors are left exactly as Palette extracted them.
 */
private fun boostColorForMemphis(colorInt: Int): Color {
    val hsv = FloatArray(3)
    AndroidColor.colorToHSV(colorInt, hsv)
    // The extracted saturation, before the boost below, tells a near-white color.
    val extractedSaturation = hsv[1]
    // Muted colors get at least 0.65 saturation: 0.3 becomes 0.42, then is raised to 0.65, while
    // 0.55 becomes 0.77.
    if (hsv[1] < 0.65f) {
        hsv[1] = (hsv[1] * 1.4f).coerceIn(0.65f, 1.0f)
    }
    // Dark colors are set to a fixed brightness of 0.65 rather than scaled, so very dark and
    // fairly dark swatches come out equally bright.
    if (hsv[2] < 0.45f) {
        hsv[2] = 0.65f
    } else if (hsv[2] > 0.95f && extractedSaturation < 0.2f) {
        // Near-white colors are replaced by the brand pink.
        return MemphisUiPink
    }
    return Color(AndroidColor.HSVToColor(hsv))
}

suspend fun extractDynamicPalette(
    context: Context,
    imageModel: Any?,
    fallbackSeed: String? = null,
): MemphisPalette = withContext(Dispatchers.IO) {
    // Null or blank models skip loading and caching and return the seed palette.
    if (imageModel == null || (imageModel is String && imageModel.isBlank())) {
        return@withContext MemphisPalette.fromSeed(fallbackSeed)
    }
    val cacheKey = imageModel.toString()
    paletteCache[cacheKey]?.let { return@withContext it }

    try {
        // An uncached call builds a new ImageLoader every time.
        val loader = ImageLoader(context)

        val request = ImageRequest.Builder(context)
            .data(imageModel)
            .allowHardware(false) // Palette API requires a readable bitmap
            .size(200, 200) // Downsample before palette extraction
            .build()

        val result = loader.execute(request)
        if (result is SuccessResult) {
            val drawable = result.drawable
            // Drawables that are not BitmapDrawable yield no bitmap and fall through to the cached
            // fallback below.
            val bitmap = (drawable as? BitmapDrawable)?.bitmap
            if (bitmap != null) {
                val p = Palette.from(bitmap)
                    .maximumColorCount(16)
                    .generate()

                var vibrant = p.vibrantSwatch?.rgb
                val darkVibrant = p.darkVibrantSwatch?.rgb
                val lightVibrant = p.lightVibrantSwatch?.rgb
                val dominant = p.dominantSwatch?.rgb
                val muted = p.mutedSwatch?.rgb

                // Tiers -> Memphis hierarchy with real fallbacks (vibrant -> dominant ->
                // darkVibrant -> fixed brand color), so every image yields a palette.
                val tPrimary = vibrant ?: dominant ?: darkVibrant ?: MemphisUiPink.toArgb()
                val tSecondary = lightVibrant ?: vibrant ?: muted ?: MemphisUiYellow.toArgb()
                val tTertiary = darkVibrant ?: muted ?: MemphisUiTeal.toArgb()

                val primary = boostColorForMemphis(tPrimary)
                val secondary = boostColorForMemphis(tSecondary)
                val tertiary = boostColorForMemphis(tTertiary)

                // Luminance-based readable 'onPrimary' fallback for buttons
                val onPrimary = if (primary.luminance() > 0.55f) MemphisUiBlack else Color.White

                // The background and surface here are light-theme values; rememberDynamicPalette
                // replaces them and the four-color stripe.
                val mPalette = MemphisPalette(
                    primary = primary,
                    secondary = secondary,
                    tertiary = tertiary,
                    background = MemphisUiCream,
                    surface = Color.White,
                    onSurface = MemphisUiBlack,
                    onPrimary = onPrimary,
                    accentStripe = listOf(primary, secondary, tertiary, MemphisUiTeal)
                )
                paletteCache[cacheKey] = mPalette
                return@withContext mPalette
            }
        }
    } catch (e: Throwable) {
        // A cancelled extraction caches nothing, so the image's colors can still come later.
        if (e is CancellationException) throw e
        // drop to fallback
    }

    // Without a seed, the model string seeds the fallback, so the same image always gets the same
    // fallback colors. Caching it means a failed load is not retried for that key.
    val fallback = MemphisPalette.fromSeed(fallbackSeed ?: cacheKey)
    paletteCache[cacheKey] = fallback
    fallback
}

@Composable
fun rememberDynamicPalette(
    imageModel: Any?,
    fallbackSeed: String? = null,
    dark: Boolean = false,
): MemphisPalette {
    val context = LocalContext.current
    // The initial value comes from the cache when possible, so a palette already extracted shows
    // at once instead of fading in from seed colors.
    val paletteState = remember(imageModel, fallbackSeed) { 
        mutableStateOf(
            if (imageModel != null && imageModel.toString().isBlank().not()) {
                // A blank check on toString also covers non-String models whose text is blank.
                paletteCache[imageModel.toString()] ?: MemphisPalette.fromSeed(fallbackSeed ?: imageModel.toString())
            } else {
                MemphisPalette.fromSeed(fallbackSeed)
            }
        )
    }

    // A change of model or seed restarts this effect and cancels the running extraction, whose
    // CancellationException is rethrown without caching.
    LaunchedEffect(imageModel, fallbackSeed) {
        if (imageModel == null || imageModel.toString().isBlank()) {
            paletteState.value = MemphisPalette.fromSeed(fallbackSeed)
        } else {
            paletteState.value = extractDynamicPalette(context, imageModel, fallbackSeed)
        }
    }

    // Each role fades over 500 ms to its new target instead of jumping.
    val animPrimary by animateColorAsState(paletteState.value.primary, tween(500), label = "palPrimary")
    val animSecondary by animateColorAsState(paletteState.value.secondary, tween(500), label = "palSecondary")
    val animTertiary by animateColorAsState(paletteState.value.tertiary, tween(500), label = "palTertiary")
    val animOnPrimary by animateColorAsState(paletteState.value.onPrimary, tween(500), label = "palOnPrimary")

    // Only these three colors depend on dark, so theme switches need no new extraction.
    val targetSurf = if (dark) Color(0xFF0C0E14) else MemphisUiCream
    val targetCard = if (dark) Color(0xFF161922) else Color.White
    val targetOutl = if (dark) Color(0xFFF8FAFC) else MemphisUiBlack

    // The stripe is rebuilt from the three animated colors only, which drops the extra teal that
    // extraction adds.
    return remember(animPrimary, animSecondary, animTertiary, animOnPrimary, paletteState.value, dark) {
        paletteState.value.copy(
            primary = animPrimary,
            secondary = animSecondary,
            tertiary = animTertiary,
            background = targetSurf,
            surface = targetCard,
            onSurface = targetOutl,
            onPrimary = animOnPrimary,
            accentStripe = listOf(animPrimary, animSecondary, animTertiary)
        )
    }
}
