/*
 * The app's start here: starts the stand-ins in stubs/, launches MainActivity under Robolectric
 * (its host on this machine), saves a picture of the main screen to target/main-screen.png, and
 * stops. Run by the README's start command.
 */
package start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syvozo.yardsaleevaluator.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.StubServer

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        // The server must be up before the activity starts, because the app's calls go to
        // yardsale.api.url; a server already on that port is kept.
        StubServer.start()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            shadowOf(Looper.getMainLooper()).idle()
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The path is relative to the working directory, and the target folder must
                // already exist or opening the stream throws.
                File("target/main-screen.png").outputStream().use {
                    // PNG is lossless, so the quality value of 100 is ignored.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                }
            }
        }
        println("Main screen saved to target/main-screen.png")
    }
}
