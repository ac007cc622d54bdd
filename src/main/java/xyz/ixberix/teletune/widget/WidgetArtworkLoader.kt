package xyz.ixberix.teletune.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.util.Log
import android.widget.RemoteViews
import java.io.File
import java.net.URL
import java.util.concurrent.Executors

/** Loads a widget's artwork off the main thread and pushes the widget's views when done. */
object WidgetArtworkLoader {
    enum class ArtworkShape { SQUARE, CIRCLE }

    private const val TAG = "WidgetArtworkLoader"
    private const val SIZE_PX = 256
    private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "widget-artwork").apply { isDaemon = true } }

    fun updateWithArtwork(
        context: Context,
        manager: AppWidgetManager,
        widgetId: Int,
        views: RemoteViews,
        viewId: Int,
        url: String?,
        shape: ArtworkShape = ArtworkShape.SQUARE,
    ) {
        if (url.isNullOrBlank()) {
            manager.updateAppWidget(widgetId, views)
            return
        }
        executor.execute {
            try {
                load(url)?.let { views.setImageViewBitmap(viewId, if (shape == ArtworkShape.CIRCLE) circle(it) else it) }
            } catch (e: Exception) {
                Log.w(TAG, "artwork $url not loaded: ${e.message}")
            }
            manager.updateAppWidget(widgetId, views)
        }
    }

    private fun load(url: String): Bitmap? {
        val bytes = when {
            url.startsWith("http://") || url.startsWith("https://") -> URL(url).openStream().use { it.readBytes() }
            else -> File(url.removePrefix("file://")).takeIf { it.isFile }?.readBytes() ?: return null
        }
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        return Bitmap.createScaledBitmap(bitmap, SIZE_PX, SIZE_PX, true)
    }

    private fun circle(source: Bitmap): Bitmap {
        val output = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) }
        Canvas(output).drawCircle(source.width / 2f, source.height / 2f, minOf(source.width, source.height) / 2f, paint)
        return output
    }
}
