package com.prinevik.staff.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.prinevik.staff.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start, standing in for the phone: it starts the clinic portal server stand-in on a free
 * loopback port, points the app at it (staff.baseUrl), launches MainActivity under Robolectric
 * with native graphics, lets it settle and saves what the screen shows as target/start.png.
 * README's start command runs it; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneStart {
    @Test fun start() {
        val server = ClinicPortalServer()
        System.setProperty("staff.baseUrl", server.start())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("The screen as the phone shows it: $file")
        server.stop()
    }
}
