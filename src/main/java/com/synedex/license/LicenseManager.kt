package com.synedex.license

import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Stores the activation code and tells whether the full version is unlocked.
 * The code is validated against this device's ID and the app signature,
 * so a valid code only unlocks this device and the official build.
 */
class LicenseManager(context: Context) {

    /**
     * The signature check runs once at construction; every later code is judged against this
     * result.
     */
    private val prefs = context.getSharedPreferences("license", Context.MODE_PRIVATE)
    private val officialApk = signedOfficially(context)

    /** This device's ID, as used by the activation codes. */
    val deviceId: String = LicenseCodec.deviceId(androidId(context))

    /**
     * Declared after prefs, officialApk and deviceId because valid() reads all three and property
     * initializers run in declaration order.
     */
    private val _activated = MutableStateFlow(
        // The stored code is checked once, when the manager is created.
        valid(prefs.getString(KEY_CODE, null)) == null
    )
    val activated: StateFlow<Boolean> = _activated.asStateFlow()

    init {
        // Keep the global edition flag in sync.
        Edition.activated = _activated.value
    }

    /** Tries to activate with [code]. Returns an error message, or null on success. */
    fun activate(code: String): String? {
        valid(code)?.let { return it }
        // Saved only after validation passes, so a rejected code never overwrites a working one.
        prefs.edit().putString(KEY_CODE, code.trim()).apply()
        _activated.value = true
        Edition.activated = true
        return null
    }

    private fun valid(code: String?): String? {
        // Null, empty or whitespace-only input gets the paste prompt before any signature or codec
        // check.
        val c = code?.takeIf { it.isNotBlank() } ?: return "cole o codigo de ativacao"
        // A build not signed officially rejects every code, even one LicenseCodec would accept.
        if (!officialApk)
            return "esta copia do app foi modificada: baixe o app oficial em $DOWNLOAD_URL"
        return when (val r = LicenseCodec.verify(c, deviceId)) {
            is LicenseCodec.Result.Valid ->
                if (r.license.full) null else "codigo sem a versao completa"
            is LicenseCodec.Result.Invalid -> r.reason
        }
    }

    /**
     * The device's Android ID. When it is missing or the fixed non-identifying
     * value, a random ID stored for this install is used instead.
     */
    private fun androidId(context: Context): String {
        val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        if (!id.isNullOrBlank() && id != "9774d56d682e549c") return id
        // Runs from the deviceId initializer, so prefs must already exist; the random ID is made
        // once and then reused, keeping deviceId stable across launches.
        return prefs.getString(KEY_FALLBACK, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_FALLBACK, it).apply()
        }
    }

    companion object {
        private const val KEY_CODE = "code"
        private const val KEY_FALLBACK = "fallback_id"

        private const val DOWNLOAD_URL = "https://downloads.example"

        /** SHA-256 of the official APK signing certificate. */
        const val OFFICIAL_CERT_SHA256 =
            "40a961b1e4679c674537af470bbd3dd56f3aebc192304c9f3b709914d1a617c6"

        /**
         * True when this APK is signed with the official certificate. A copy
         * signed with a different key is rejected before any unlock code is tried.
         */
        fun signedOfficially(context: Context): Boolean = runCatching {
            val info = context.packageManager.getPackageInfo(
                context.packageName, PackageManager.GET_SIGNING_CERTIFICATES
            )
            val signers = info.signingInfo?.apkContentsSigners ?: return@runCatching false
            // Every signer must match; an empty list, a missing signingInfo or any thrown lookup
            // error counts as unofficial.
            signers.isNotEmpty() && signers.all { sig ->
                MessageDigest.getInstance("SHA-256").digest(sig.toByteArray())
                    .joinToString("") { "%02x".format(it) } == OFFICIAL_CERT_SHA256
            }
        }.getOrDefault(false)
    }
}
