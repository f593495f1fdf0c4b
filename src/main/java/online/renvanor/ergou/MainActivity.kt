/*
 * Gates a web front end behind microphone permission, a one-time setup and an unlock step, then
 * hosts it in a WebView and offers APK updates from the same server. Control starts in onCreate
 * and runs through proceed, which shows the permission guide, the setup form or unlock; setup
 * leads into unlock, and unlock ends in loadWeb once biometrics or the password pass. The prefs
 * store holds "token", "pwd" and an optional "h5" base URL, and must be assigned before any other
 * member reads it. Network calls run on their own threads, and every UI change goes back through
 * runOnUiThread.
 */
package online.renvanor.ergou

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import java.io.File

// 二狗 Android 壳：WebView 载入 /app. 单密码 + 可选生物识别.
class MainActivity : AppCompatActivity() {
    private lateinit var prefs: SharedPreferences
    /**
     * Read from prefs on each access, so a changed "h5" value applies from the next use; an absent
     * key falls back to the given default.
     */
    private val H5_BASE get() = prefs.getString("h5", "https://h5-host.example")!!
    /**
     * Used both for the capability check and as the prompt's allowed authenticators, so the two
     * agree.
     */
    private val BIO = BiometricManager.Authenticators.BIOMETRIC_WEAK

    // WebView <input type=file> 的回调
    private var fileChooserCallback: android.webkit.ValueCallback<Array<Uri>>? = null
    /**
     * Shared by the version check and the APK download; OkHttp's 60-second read timeout applies to
     * each read, not to the whole transfer.
     */
    private val httpClient: okhttp3.OkHttpClient by lazy {
        okhttp3.OkHttpClient.Builder()
            .connectTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
            .build()
    }

    /**
     * Whether granted or denied, the request's result comes back through
     * onRequestPermissionsResult, which calls proceed.
     */
    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        // Must run before proceed, since proceed and H5_BASE both read prefs.
        prefs = getSharedPreferences("ergou", MODE_PRIVATE)
        if (hasMic()) proceed()
        else ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), 1)
    }

    override fun onRequestPermissionsResult(req: Int, perms: Array<String>, res: IntArray) {
        super.onRequestPermissionsResult(req, perms, res)
        // The request code and results are not inspected; proceed checks hasMic again and shows
        // the guide if access is still missing.
        awaitingPerm = false; proceed()
    }

    // 从系统授权页返回后自动重试
    override fun onResume() {
        super.onResume()
        // awaitingPerm is set only by permissionGuide, so this retry fires only after the guide
        // was shown and the user comes back, for example from the settings page, with access
        // granted.
        if (awaitingPerm && hasMic()) { awaitingPerm = false; proceed() }
    }

    private var awaitingPerm = false

    private fun hasMic() = ContextCompat.checkSelfPermission(
        this, Manifest.permission.RECORD_AUDIO
    ) == PackageManager.PERMISSION_GRANTED

    private fun proceed() {
        // Microphone access is checked first; after that, a stored token picks unlock over setup,
        // and even an empty saved token counts as stored.
        if (!hasMic()) { permissionGuide(); return }
        if (prefs.getString("token", null) == null) showSetup() else unlock()
    }

    // 无麦时: 提示 + 跳系统授权页 + 重试
    private fun permissionGuide() {
        // Lets onResume retry automatically when the user returns from system settings.
        awaitingPerm = true
        val go = MaterialButton(this).apply {
            text = "去授权（系统设置）"
            setOnClickListener {
                startActivity(Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
            }
        }
        val retry = MaterialButton(this).apply {
            text = "我已授权,重试"
            setOnClickListener {
                // If access is still missing, the system dialog is shown again, and its result
                // routes back through proceed.
                if (hasMic()) { awaitingPerm = false; proceed() }
                else ActivityCompat.requestPermissions(this@MainActivity, arrayOf(Manifest.permission.RECORD_AUDIO), 1)
            }
        }
        setContentView(col(avatar(96), tv("二狗要用麦克风才能听你说话", 18f),
            tv("请到系统设置里打开「麦克风」权限", 13f), go, retry))
    }

    private fun showSetup() {
        val token = field("token（工作机 ~/.ergou/token）")
        val pwd = field("设置解锁密码").apply { inputType = pwType() }
        val save = MaterialButton(this).apply {
            text = "保存"
            setOnClickListener {
                // The token is trimmed but the password is stored as typed; both are saved even
                // when empty.
                prefs.edit().putString("token", token.text.toString().trim())
                    .putString("pwd", pwd.text.toString()).apply()
                // First setup goes straight into unlock, so it also passes the biometric or
                // password step.
                unlock()
            }
        }
        setContentView(col(avatar(96), tv("二狗 · 首次配置", 22f), token, pwd, save))
    }

    private fun unlock() {
        val can = BiometricManager.from(this).canAuthenticate(BIO) ==
            BiometricManager.BIOMETRIC_SUCCESS
        if (can) {
            val prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this),
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) = loadWeb()
                    // This also fires when the "用密码" button is tapped or the prompt is cancelled,
                    // so every non-success exit lands on the password screen; single failed
                    // attempts keep the prompt open.
                    override fun onAuthenticationError(c: Int, m: CharSequence) = passwordLock()
                })
            prompt.authenticate(BiometricPrompt.PromptInfo.Builder()
                .setTitle(" ")
                .setAllowedAuthenticators(BIO)
                .setNegativeButtonText("用密码")
                .build())
        } else passwordLock()
    }

    private fun passwordLock() {
        val pwd = field("输入密码").apply { inputType = pwType() }
        val ok = MaterialButton(this).apply {
            text = "解锁"
            setOnClickListener {
                // The default "" means an empty entry matches when no password was saved.
                if (pwd.text.toString() == prefs.getString("pwd", "")) loadWeb()
                else Toast.makeText(this@MainActivity, "密码不对", Toast.LENGTH_SHORT).show()
            }
        }
        setContentView(col(avatar(120), tv("二狗", 30f), pwd, ok))
    }

    private fun loadWeb() {
        val web = WebView(this)
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Lets the page start audio without a tap.
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_DEFAULT
        }
        // H5 调 Ergou.checkUpdateFromWeb() 手动触发检查
        web.addJavascriptInterface(ErgouBridge(), "Ergou")
        // 启动时静默检查一次(后台线程)
        Thread { checkUpdate(silent = true) }.start()
        web.webChromeClient = object : android.webkit.WebChromeClient() {
            // WebView 的权限申请(如 getUserMedia 麦克风) — 自动授予
            override fun onPermissionRequest(req: android.webkit.PermissionRequest) {
                // Grants every resource the page asks for, with no check.
                runOnUiThread { req.grant(req.resources) }
            }
            // <input type=file> 触发 — 弹系统文件选择器
            override fun onShowFileChooser(
                view: WebView,
                filePathCallback: android.webkit.ValueCallback<Array<Uri>>,
                fileChooserParams: android.webkit.WebChromeClient.FileChooserParams?
            ): Boolean {
                // Any earlier pending callback is answered with null before it is replaced, so it
                // is not left waiting.
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = filePathCallback
                val mime = fileChooserParams?.acceptTypes?.firstOrNull()?.takeIf { it.isNotEmpty() } ?: "image/*"
                return try {
                    // Returning true promises the callback will be answered by pickFile; if the
                    // launch throws, false is returned and the callback is dropped.
                    pickFile.launch(mime); true
                } catch (e: Exception) {
                    fileChooserCallback = null; false
                }
            }
        }
        // The token goes into the query string, and the base comes from H5_BASE at call time.
        web.loadUrl("$H5_BASE/app?token=" + prefs.getString("token", ""))
        setContentView(web)
    }

    /**
     * Registered as a property initializer, so the launcher exists before the activity starts, as
     * registerForActivityResult requires.
     */
    private val pickFile = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.GetContent()
    ) { uri ->
        fileChooserCallback?.onReceiveValue(if (uri != null) arrayOf(uri) else null)
        // Cleared so a later onShowFileChooser does not answer an already-used callback.
        fileChooserCallback = null
    }

    inner class ErgouBridge {
        @android.webkit.JavascriptInterface
        fun checkUpdateFromWeb() { Thread { checkUpdate(silent = false) }.start() }

        @android.webkit.JavascriptInterface
        fun currentVersion(): String = try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: "?"
        } catch (e: Exception) { "?" }
    }

    // 检查最新版本(从 server /api/version), 比当前高 → 弹对话框下载安装
    private fun checkUpdate(silent: Boolean) {
        // Network, HTTP and JSON errors all end in the catch, which shows a toast only for a
        // manual check.
        try {
            val req = okhttp3.Request.Builder().url("$H5_BASE/api/version").build()
            httpClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return
                val body = resp.body?.string() ?: return
                val j = org.json.JSONObject(body)
                // A missing versionCode gives 0, which is never above the installed code.
                val remoteCode = j.optInt("versionCode", 0)
                val remoteName = j.optString("versionName", "?")
                // Later appended to H5_BASE, so it is expected to be a path.
                val apkUrl = j.optString("apkUrl", "/ergou/download")
                // Gives -1 when absent; the size is shown only if it is above 0.
                val apkSizeMB = j.optDouble("apkSizeMB", -1.0)
                val localCode = packageManager.getPackageInfo(packageName, 0).longVersionCode
                runOnUiThread {
                    // With remote 12 and local 11, the dialog appears; with equal codes, only a
                    // manual check shows the up-to-date toast.
                    if (remoteCode > localCode) {
                        AlertDialog.Builder(this)
                            .setTitle("发现新版本 v$remoteName")
                            .setMessage(if (apkSizeMB > 0) "大小 %.1f MB,立即更新?".format(apkSizeMB) else "立即更新?")
                            .setPositiveButton("更新") { _, _ -> Thread { downloadAndInstall(H5_BASE + apkUrl, remoteName) }.start() }
                            .setNegativeButton("以后再说", null)
                            .show()
                    } else if (!silent) {
                        Toast.makeText(this, "已是最新版 v$remoteName", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        } catch (e: Exception) {
            if (!silent) runOnUiThread {
                Toast.makeText(this, "检查失败: ${e.message}", Toast.LENGTH_SHORT).show() }
        }
    }

    // 下载 APK 到 app cache, 完成后调系统安装器
    private fun downloadAndInstall(url: String, version: String) {
        try {
            val tmpDir = File(cacheDir, "updates").apply { mkdirs() }
            val tmp = File(tmpDir, "ergou-$version.apk")
            // The version string comes from the server, so a name that leaves the updates folder
            // is refused: "1/2" resolves under updates/ergou-1, not updates.
            if (tmp.canonicalFile.parentFile != tmpDir.canonicalFile) {
                throw IllegalArgumentException("版本名无效: $version")
            }
            val req = okhttp3.Request.Builder().url(url).build()
            // Only the host is compared with H5_BASE, not the scheme or port; an invalid URL
            // already throws in url() and lands in the catch.
            if (req.url.host != Uri.parse(H5_BASE).host) {
                throw IllegalArgumentException("下载地址无效")
            }
            httpClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) { runOnUiThread {
                    Toast.makeText(this, "下载失败 ${resp.code}", Toast.LENGTH_SHORT).show() }; return }
                // Streams the body into tmp, replacing any earlier file of the same version.
                resp.body?.byteStream()?.use { input -> tmp.outputStream().use { output -> input.copyTo(output) } }
            }
            // getUriForFile throws unless a FileProvider with this authority is declared.
            val uri = androidx.core.content.FileProvider.getUriForFile(
                this, "$packageName.fileprovider", tmp)
            val install = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI; NEW_TASK is added to the
                // install intent.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            runOnUiThread { startActivity(install) }
        } catch (e: Exception) {
            runOnUiThread { Toast.makeText(this, "更新失败: ${e.message}", Toast.LENGTH_SHORT).show() }
        }
    }

    private fun pwType() = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    private fun field(h: String) = EditText(this).apply { hint = h; setTextColor(0xFFE5E7EB.toInt()) }
    private fun tv(t: String, s: Float) = TextView(this).apply {
        text = t; textSize = s; setTextColor(0xFFE5E7EB.toInt()); gravity = Gravity.CENTER; setPadding(0, 8, 0, 8) }
    private fun avatar(dp: Int) = ImageView(this).apply {
        // Converts dp to pixels, so 96 dp at a density of 2.0 gives 192 px.
        val px = (dp * resources.displayMetrics.density).toInt()
        layoutParams = LinearLayout.LayoutParams(px, px).apply { bottomMargin = 48 }
        setImageResource(R.drawable.ergou_avatar)
    }
    private fun col(vararg v: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        // The padding here, like the margin and padding in the helpers above, is in raw pixels,
        // not dp.
        setPadding(60, 160, 60, 60); gravity = Gravity.CENTER_HORIZONTAL
        v.forEach { addView(it) }
    }
}
