/*
 * Builds signed license codes with a key pair made in the test, and checks LicenseCodec.verify and
 * verifyPack against them and against the app's own key. A payload holds the version, a 1, six
 * device bytes, a short 20000 and an int 7, plus four pack bytes in version 2. An ECDSA signature
 * follows, and the whole is written in base32.
 */
package com.synedex.license

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.ByteBuffer
import java.security.KeyPairGenerator
import java.security.Signature

class LicenseCodecTest {
    private val device = LicenseCodec.deviceId("test-android-id")
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()

    /** Signs with a key made here, never the app's: the app's own key verifies none of these. */
    private fun code(version: Int, deviceId: String, pack: ByteArray = ByteArray(0)): String {
        // Version 1 takes 14 bytes (1 + 1 + 6 device bytes + 2 + 4), and version 2 adds 4 pack
        // bytes for 18.
        val payload = ByteBuffer.allocate(if (version == 2) 18 else 14).apply {
            put(version.toByte()); put(1); put(LicenseCodec.deviceBytes(deviceId)!!)
            // These two numbers come back as License(20000, 7, true) when verification passes.
            putShort(20000); putInt(7); put(pack)
        }.array()
        val sig = Signature.getInstance("SHA256withECDSA").run {
            initSign(keys.private); update(payload); sign()
        }
        return base32(payload + sig)
    }

    /**
     * Base32 with an alphabet lacking I, L, O and U, and no padding. Each byte shifts 8 bits in,
     * and every full group of 5 is written from the top; leftover bits are shifted up into a last
     * group. For one byte 0xFF, that gives Z (31), then 3 bits 111 shifted to 11100, which is 28,
     * W.
     */
    private fun base32(bytes: ByteArray): String {
        val alphabet = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
        val sb = StringBuilder()
        var value = 0
        var bits = 0
        for (b in bytes) {
            value = (value shl 8) or (b.toInt() and 0xff); bits += 8
            while (bits >= 5) { bits -= 5; sb.append(alphabet[(value shr bits) and 31]) }
        }
        if (bits > 0) sb.append(alphabet[(value shl (5 - bits)) and 31])
        return sb.toString()
    }

    @Test
    fun theAppsKeyRefusesACodeItDidNotSign() {
        val result = LicenseCodec.verify(code(1, device), device)
        assertEquals(LicenseCodec.Result.Invalid("codigo invalido"), result)
        // A string with no base32 letters is invalid. "ABCD" decodes too short and gets the
        // incomplete message.
        assertTrue(LicenseCodec.verify("!!", device) is LicenseCodec.Result.Invalid)
        assertEquals(LicenseCodec.Result.Invalid("codigo incompleto: confira se copiou inteiro"),
            LicenseCodec.verify("ABCD", device))
    }

    @Test
    fun aSignedCodeIsBoundToItsDeviceAndVersion() {
        val other = LicenseCodec.deviceId("another-phone")
        assertEquals(LicenseCodec.Result.Valid(LicenseCodec.License(20000, 7, true)),
            LicenseCodec.verify(code(1, device), device, keys.public))
        assertEquals(LicenseCodec.Result.Invalid("este codigo e de outro aparelho"),
            LicenseCodec.verify(code(1, other), device, keys.public))
        // A version-1 code carries no pack, so verifyPack refuses it.
        assertTrue(LicenseCodec.verifyPack(code(1, device), device, "p", keys.public) is LicenseCodec.Result.Invalid)
        val pack = LicenseCodec.packBytes("strings")
        assertEquals(LicenseCodec.Result.Valid(LicenseCodec.License(20000, 7, true)),
            LicenseCodec.verifyPack(code(2, device, pack), device, "strings", keys.public))
        assertEquals(LicenseCodec.Result.Invalid("este codigo e de outro pacote"),
            LicenseCodec.verifyPack(code(2, device, pack), device, "brass", keys.public))
    }

    @Test
    fun deviceIdsAndBase32AcceptTheirLooseForms() {
        assertTrue(Regex("[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}").matches(device))
        assertTrue(LicenseCodec.deviceBytes(device.lowercase().replace("-", ""))!!
            .contentEquals(LicenseCodec.deviceBytes(device)))
        assertNull(LicenseCodec.deviceBytes("12-34"))
        // Decoding reads o as 0 and i and l as 1, and skips hyphens, so both strings decode alike.
        assertTrue(LicenseCodec.decodeBase32("o1-il")!!.contentEquals(LicenseCodec.decodeBase32("0111")))
    }
}
