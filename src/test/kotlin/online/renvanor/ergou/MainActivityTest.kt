/*
 * Drives MainActivity under Robolectric through its screens: the setup form or the microphone
 * permission guide at launch, password and biometric unlock, and the WebView with its JavaScript
 * bridge, permission grants, file picker and update check. The top-level helpers are also used by
 * the other test classes. They grant or deny the microphone, toggle biometrics, walk the view tree
 * to read texts and fields and tap buttons, and idle the main looper until background work posts
 * back. The "ergou" preferences carry state from one launch to the next: token, password and the
 * "h5" base URL, which the @Before setup points at a port nothing serves.
 */
package online.renvanor.ergou

import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast
import stubs.ErgouServer
import java.io.File

val app get() = RuntimeEnvironment.getApplication()
/**
 * The activity reads token, pwd and h5 from this file, as the unlock and update tests show.
 */
val prefs get() = app.getSharedPreferences("ergou", 0)
fun mic(granted: Boolean) = shadowOf(app).run { if (granted) grantPermissions(RECORD_AUDIO) else denyPermissions(RECORD_AUDIO) }
/**
 * With false, a launch that has saved keys goes straight to the password screen.
 */
fun biometrics(on: Boolean) = Shadow.extract<ShadowBiometricManager>(
    app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(on)

/**
 * Lists a view and all its descendants depth-first, parents before children; a view that is not a
 * ViewGroup contributes only itself.
 */
fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
fun screen(a: Activity) = views(a.findViewById(android.R.id.content)!!)
/**
 * EditTexts are left out, so typed input never shows up among the label and button texts.
 */
fun texts(a: Activity) = screen(a).filterIsInstance<TextView>().filter { it !is EditText }.map { it.text.toString() }
fun fields(a: Activity) = screen(a).filterIsInstance<EditText>()
/**
 * Clicks the first TextView whose text matches exactly; first() throws if there is none, and the
 * assert fails if the view has no click listener.
 */
fun tap(a: Activity, text: String) = assertTrue(screen(a).first { it is TextView && it.text == text }.performClick())
fun web(a: Activity) = screen(a).filterIsInstance<WebView>().single()
/**
 * setup() runs create, start, resume and visible, so any permission request or prompt made in
 * those phases already exists on return.
 */
fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

/** Idles the main looper until [done], for work that background threads post back. */
fun idleUntil(done: () -> Boolean) {
    // Runs up to 200 rounds of 25 ms, about five seconds, and checks after each idle, so a
    // condition that is already met returns without sleeping.
    repeat(200) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(25) }
    fail("timed out")
}

/** MainActivity with token and password kept, unlocked by biometrics, on its WebView. */
fun unlocked(): MainActivity {
    mic(true)
    // With both keys set, launch skips setup and opens the biometric prompt, which the next lines
    // complete.
    prefs.edit().putString("token", "tk").putString("pwd", "pw").apply()
    val a = launch().get()
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    idleUntil { screen(a).any { it is WebView } }
    return a
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // no server listens here: the silent update check fails quietly
    @Before fun noServer() = prefs.edit().putString("h5", "http://127.0.0.1:9").apply()

    @Test fun launchOpensSetupOrPermissionGuide() {
        mic(true)
        val a = launch().get()
        assertEquals(2, fields(a).size)
        assertTrue("保存" in texts(a))

        mic(false)
        val b = launch().get()
        assertArrayEquals(arrayOf(RECORD_AUDIO), shadowOf(b).lastRequestedPermission.requestedPermissions)
        // Robolectric does not answer permission requests, so the denial is delivered by hand with
        // request code 1.
        b.onRequestPermissionsResult(1, arrayOf(RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue("二狗要用麦克风才能听你说话" in texts(b))
    }

    /**
     * The first guide button opens this package's app-details settings page, and the second
     * requests the permission again. Once the grant is given, a pause and resume switches the
     * guide to the setup form.
     */
    @Test fun permissionGuideOpensSettingsRetriesAndResumes() {
        mic(false)
        val c = launch()
        val a = c.get()
        a.onRequestPermissionsResult(1, arrayOf(RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        tap(a, "去授权（系统设置）")
        val settings = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.parse("package:online.renvanor.ergou"), settings.data)

        val first = shadowOf(a).lastRequestedPermission
        tap(a, "我已授权,重试")
        // assertNotSame shows that a new request was made, not the earlier one left in place.
        assertNotSame(first, shadowOf(a).lastRequestedPermission)
        assertArrayEquals(arrayOf(RECORD_AUDIO), shadowOf(a).lastRequestedPermission.requestedPermissions)

        mic(true)
        // The grant changes only in the shadow, so the activity can see it only by checking again
        // on resume.
        c.pause().resume()
        assertTrue("保存" in texts(a))
    }

    @Test fun setupKeepsTokenAndPasswordThenPasswordUnlocks() {
        mic(true)
        biometrics(false)
        val a = launch().get()
        // Input is trimmed before saving, as the later URL shows: "  tk \n" comes back as
        // token=tk.
        fields(a)[0].setText("  tk \n")
        fields(a)[1].setText("pw")
        tap(a, "保存")

        // The second launch sees the saved keys with biometrics off and shows the password screen.
        // A wrong password toasts and keeps that screen; the right one loads h5 + "/app?token=" +
        // token.
        val b = launch().get()
        assertTrue("解锁" in texts(b))
        fields(b).single().setText("nope")
        tap(b, "解锁")
        assertEquals("密码不对", ShadowToast.getTextOfLatestToast())
        assertTrue("解锁" in texts(b))
        fields(b).single().setText("pw")
        tap(b, "解锁")
        assertEquals("http://127.0.0.1:9/app?token=tk", shadowOf(web(b)).lastLoadedUrl)
    }

    @Test fun biometricsUnlockOrFallBackToPassword() {
        val a = unlocked()
        assertTrue(shadowOf(web(a)).lastLoadedUrl.endsWith("/app?token=tk"))

        val b = launch().get()
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
        // A cancel error from the prompt falls back to the password screen, which appears only
        // after idling.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BIOMETRIC_ERROR_USER_CANCELED, "cancelled")
        idleUntil { "解锁" in texts(b) }
    }

    @Test fun webPageGetsBridgePermissionsAndFilePicker() {
        val a = unlocked()
        val web = web(a)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        // The bridge reports "1.0", the version that the same-version server in the update test
        // gets an up-to-date toast for.
        assertEquals("1.0", (shadowOf(web).getJavascriptInterface("Ergou") as MainActivity.ErgouBridge).currentVersion())

        val chrome = shadowOf(web).webChromeClient
        val asked = arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        var granted: Array<String>? = null
        // The requested audio capture must be granted in full: deny() fails the test, and granted
        // stays null if neither is called.
        chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("http://127.0.0.1:9")
            override fun getResources() = asked
            override fun grant(r: Array<String>) { granted = r }
            override fun deny() = fail()
        })
        assertArrayEquals(asked, granted)

        val picked = mutableListOf<Array<Uri>?>()
        val photo = Uri.parse("content://media/1")
        for ((accept, result) in listOf("" to Intent().setData(photo), "audio/*" to null)) {
            val params = object : WebChromeClient.FileChooserParams() {
                override fun getMode() = MODE_OPEN
                override fun getAcceptTypes() = arrayOf(accept)
                override fun isCaptureEnabled() = false
                override fun getTitle() = null
                override fun getFilenameHint() = null
                override fun createIntent() = Intent()
            }
            assertTrue(chrome.onShowFileChooser(web, ValueCallback { picked += it }, params))
            val launched = shadowOf(a).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, launched.action)
            assertEquals(accept.ifEmpty { "image/*" }, launched.type)
            shadowOf(a).receiveResult(launched, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        }
        assertArrayEquals(arrayOf(photo), picked[0])
        assertNull(picked[1])
    }

    @Test fun updateCheckDownloadsAndInstalls() {
        // 300,000 bytes / 1,048,576 ≈ 0.286 MB, which the dialog shows rounded as 0.3 MB.
        val apk = File.createTempFile("served", ".apk").apply { writeBytes(ByteArray(300_000) { it.toByte() }) }
        val newer = ErgouServer(apk, 2, "2.0")
        prefs.edit().putString("h5", newer.base).apply()
        val a = unlocked()
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null } // the silent check at start
        // shown tracks the last dialog seen, so check() waits for a different one and not for the
        // dismissed start dialog.
        var shown = ShadowAlertDialog.getLatestAlertDialog().apply { dismiss() }
        val bridge = shadowOf(web(a)).getJavascriptInterface("Ergou") as MainActivity.ErgouBridge

        fun check(): AlertDialog {
            bridge.checkUpdateFromWeb()
            idleUntil { ShadowAlertDialog.getLatestAlertDialog() != shown }
            shown = ShadowAlertDialog.getLatestAlertDialog()
            return shown
        }
        val dialog = check()
        assertEquals("发现新版本 v2.0", shadowOf(dialog).title)
        assertEquals("大小 0.3 MB,立即更新?", shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { shadowOf(a).peekNextStartedActivity() != null }
        val install = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer gets a FileProvider content URI for cache/updates/ergou-<versionName>.apk,
        // and the next assert compares that file's bytes with the served APK.
        assertEquals("content://online.renvanor.ergou.fileprovider/updates/ergou-2.0.apk", install.data.toString())
        val updates = File(a.cacheDir, "updates")
        assertArrayEquals(apk.readBytes(), File(updates, "ergou-2.0.apk").readBytes())
        newer.stop()

        // After this server stops, its base refuses connections, so the next check toasts a
        // failure.
        val same = ErgouServer(apk, 1, "1.0")
        prefs.edit().putString("h5", same.base).apply()
        bridge.checkUpdateFromWeb()
        idleUntil { ShadowToast.getTextOfLatestToast() == "已是最新版 v1.0" }
        same.stop()
        bridge.checkUpdateFromWeb()
        idleUntil { ShadowToast.getTextOfLatestToast().startsWith("检查失败: ") }

        // A versionName of "../x" would put the file outside updates. The download is refused with
        // an invalid-version toast, and the directory still holds only the earlier APK.
        val escaping = ErgouServer(apk, 2, "../x")
        prefs.edit().putString("h5", escaping.base).apply()
        check().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast().startsWith("更新失败: 版本名无效") }
        assertArrayEquals(arrayOf("ergou-2.0.apk"), updates.list())
        escaping.stop()
    }
}
