package com.jalberix.wiatag.ui.login

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View.MeasureSpec
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.FileOutputStream

/**
 * Starts the app as the launcher does and shows its first screen: prints its texts and writes
 * target/start-screen.png with native graphics. Run: mvn -B test -Dtest=LoginStartShot
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LoginStartShot {
    @Test
    fun firstScreen() {
        com.jalberix.wiatag.TestSupport.resetStatics()
        val activity = LoginRig.launch().get()
        val root = activity.window.decorView
        println("App ${LoginRig.app.javaClass.name}, first screen ${LoginRig.top(activity)?.javaClass?.simpleName}:")
        LoginRig.texts(root).forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        root.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY))
        root.layout(0, 0, 480, 800)
        root.draw(Canvas(bitmap))
        FileOutputStream("target/start-screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/start-screen.png")
    }
}
