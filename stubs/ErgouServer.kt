// Stand-in for the Ergou server, which can't be had here. On 127.0.0.1 (a free port) it answers
// the two calls the app makes of it over HTTP: GET /api/version, the JSON that the update check
// reads, computed from the APK file it is given, and GET /ergou/download, that file's bytes.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class ErgouServer(apk: File, versionCode: Int, versionName: String) {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/api/version") { ex ->
            val json = org.json.JSONObject().put("versionCode", versionCode).put("versionName", versionName)
                .put("apkUrl", "/ergou/download").put("apkSizeMB", apk.length() / 1048576.0)
            val bytes = json.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        http.createContext("/ergou/download") { ex ->
            ex.sendResponseHeaders(200, apk.length())
            ex.responseBody.use { out -> apk.inputStream().use { it.copyTo(out) } }
        }
        http.start()
    }

    fun stop() = http.stop(0)
}
