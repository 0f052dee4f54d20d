// Example start: does the host's part. It starts the backend replacement, points the app at it,
// launches SplashActivity as the launcher would, answers the agreement screen with "agree", and
// shows what appears: each screen's texts on stdout and a picture in target/screens/.
// Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renlalio.baselibrary.ui.OpenAgreementActivity
import com.renlalio.location.activity.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stub.backend.BackendServer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val server = BackendServer.start()
        System.setProperty("location.server", server.url)
        println("backend replacement at ${server.url}")

        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().visible().get()
        Thread.sleep(500) // Glide decodes the splash picture on its own threads
        shadowOf(Looper.getMainLooper()).idle()
        show(splash, "splash")
        // First start: the agreement screen asks; the user agrees.
        val asked = shadowOf(splash).nextStartedActivity
        val agreement = Robolectric.buildActivity(OpenAgreementActivity::class.java, asked).setup().visible().get()
        show(agreement, "agreement")
        agreement.findViewById<View>(com.renlalio.baselibrary.R.id.sure).performClick()
        shadowOf(splash).receiveResult(asked, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))

        val home = Robolectric.buildActivity(Class.forName(shadowOf(splash).nextStartedActivity.component!!.className) as Class<Activity>)
            .setup().visible().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        show(home, "home")
        server.stop()
    }

    private fun show(activity: Activity, name: String) {
        val root = activity.window.decorView.rootView
        println("== ${activity.javaClass.simpleName}")
        texts(root).forEach { println("  $it") }
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  picture: ${file.path}")
        }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown || !view.getGlobalVisibleRect(Rect()) -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
