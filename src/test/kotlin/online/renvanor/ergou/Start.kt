package online.renvanor.ergou

import android.app.AlertDialog
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricPrompt
import stubs.ErgouServer
import java.io.File

/**
 * The start, not a test (`mvn test -Dtest=Start`): runs the app in its host, Robolectric, against the
 * stand-in server (stubs/) offering target/ergou.ap_ as version 2, through first run, unlock and update,
 * and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun run() {
        // target/ergou.ap_ must exist, because the download streams it.
        val server = ErgouServer(File("target/ergou.ap_"), 2, "1.1")
        prefs.edit().putString("h5", server.base).apply()
        mic(true)
        val a = launch().get()
        println("setup screen: " + texts(a))
        fields(a)[0].setText("demo-token")
        fields(a)[1].setText("1234")
        tap(a, "保存")
        // Biometrics are not disabled here, so saving leads straight to the prompt.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idleUntil { screen(a).any { it is WebView } }
        println("WebView opened: " + shadowOf(web(a)).lastLoadedUrl)
        // The server offers version 2, so the silent check at start shows the update dialog.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        println("update dialog: ${shadowOf(dialog).title} / ${shadowOf(dialog).message}")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { shadowOf(a).peekNextStartedActivity() != null }
        println("installer started: " + shadowOf(a).nextStartedActivity.run { "$action $data $type" })
        server.stop()
    }
}
