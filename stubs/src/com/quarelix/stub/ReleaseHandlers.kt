// Backend stand-in for tests and local runs, not the real server.
package com.quarelix.stub

import com.quarelix.data.AppVersion
import com.quarelix.data.UpdateNoteItem
import java.security.MessageDigest

/**
 * checkVersion: the release file given at start (served at /release/<name>), or null without one.
 * Its SHA-256 is the file's own unless start was given another (to publish a wrong checksum); it is
 * offered as forced when start was told so.
 */
fun releaseHandlers(st: StandInState): Map<String, Handler> {
    val f = st.releaseFile
    val version = f?.let {
        val sha = MessageDigest.getInstance("SHA-256").digest(it.readBytes()).joinToString("") { b -> "%02x".format(b) }
        AppVersion(st.versionCode, st.versionName, "/release/${it.name}", it.length(),
            listOf(UpdateNoteItem("新增", "本地发布 ${it.name}")), force = st.releaseForce, sha256 = st.releaseSha256 ?: sha)
    }
    return mapOf("checkVersion" to { _, _ -> version })
}
