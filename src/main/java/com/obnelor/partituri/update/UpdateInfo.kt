package com.obnelor.partituri.update

/** Manifestul de actualizare (version.json). */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String? = null, // hex
)
