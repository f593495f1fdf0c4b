package online.renvanor.ergou

import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app get() = RuntimeEnvironment.getApplication()
fun mic(granted: Boolean) = shadowOf(app).run { if (granted) grantPermissions(RECORD_AUDIO) else denyPermissions(RECORD_AUDIO) }

fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
fun screen(a: Activity) = views(a.findViewById(android.R.id.content)!!)
fun texts(a: Activity) = screen(a).filterIsInstance<TextView>().filter { it !is EditText }.map { it.text.toString() }
fun fields(a: Activity) = screen(a).filterIsInstance<EditText>()
fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun launchOpensSetupOrPermissionGuide() {
        mic(true)
        val a = launch().get()
        assertEquals(2, fields(a).size)
        assertTrue("保存" in texts(a))

        mic(false)
        val b = launch().get()
        assertArrayEquals(arrayOf(RECORD_AUDIO), shadowOf(b).lastRequestedPermission.requestedPermissions)
        b.onRequestPermissionsResult(1, arrayOf(RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue("二狗要用麦克风才能听你说话" in texts(b))
    }
}
