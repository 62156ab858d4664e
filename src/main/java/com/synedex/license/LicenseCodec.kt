package com.synedex.license

import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Validador de licença — a metade CLIENTE.
 *
 * Formato:
 *   - bytes = [VERSÃO 1B][FLAGS 1B][ID DO APARELHO 6B][DIA DE EMISSÃO 2B BE][SERIAL 4B BE]
 *     (a versão 2 acrescenta 4B com o hash do pacote)
 *   - assinatura ECDSA P-256/SHA-256 do payload, anexada
 *   - tudo codificado em CROCKFORD BASE32 (I/L lidos como 1, O como 0; traços e espaços
 *     ignorados)
 * Vínculo ao aparelho e integridade saem da ASSINATURA: o app não guarda segredo nem chama
 * servidor; qualquer alteração no código quebra a verificação. A validação devolve o
 * resultado e o chamador decide o que fazer.
 */
object LicenseCodec {

    /** Chave pública (X.509 DER em base64) embutida no app; só verifica, sem segredo nem rede. */
    const val PUBLIC_KEY =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEXDvbVyRoP2Xvh/Z8/YB6RbZDd5WCgcV7+sRt2kh" +
        "qLrQ2NmXdM4islIB9GH616nrQJE+Is62fy/r/rBgOKWN3YQ=="

    private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ" // Crockford base32
    private const val PAYLOAD = 14                 // bytes: 1+1+6+2+4 (versão 1)
    private const val PAYLOAD_PACK = 18            // versão 2 carrega o HASH do PACK
    const val PACK_VERSION = 2                     // código de PACOTE de timbre

    data class License(
        /** Dia de emissão gravado no código. */
        val issuedDay: Int,
        val serial: Int,
        /** true = licença cheia (bit 0 das flags). */
        val full: Boolean,
    )

    sealed interface Result {
        data class Valid(val license: License) : Result
        data class Invalid(val reason: String) : Result
    }

    private val publicKey: PublicKey by lazy {
        KeyFactory.getInstance("EC").generatePublic(
            X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)),
        )
    }

    /**
     * ID do aparelho: SHA-256("synedex-device:" + androidId), 6 primeiros bytes em hex,
     * em grupos de 4 dígitos.
     */
    fun deviceId(androidId: String): String {
        val h = MessageDigest.getInstance("SHA-256")
            .digest("synedex-device:$androidId".toByteArray(Charsets.UTF_8))
        val hex = h.take(6).joinToString("") { "%02X".format(it) } // 6 bytes (12 hex)
        // The 12 hex digits are split 4-4-4, for example "3A0F-91C2-7B44".
        return "${hex.substring(0, 4)}-${hex.substring(4, 8)}-${hex.substring(8, 12)}"
    }

    /** Bytes do ID do aparelho (aceita com/sem hífen, qualquer caixa). Null se inválido. */
    fun deviceBytes(deviceId: String): ByteArray? {
        // Keeping letters and digits drops hyphens and spaces. The check uppercases each
        // character, and toInt(16) accepts either case.
        val hex = deviceId.filter { it.isLetterOrDigit() }
        if (hex.length != 12 || hex.any { it.uppercaseChar() !in "0123456789ABCDEF" }) return null
        return ByteArray(6) { i -> hex.substring(i * 2, i * 2 + 2).toInt(16).toByte() }
    }

    /**
     * Valida um código de ativação (versão 1) contra o ID do aparelho e a chave pública.
     * Mensagens em português para o campo do app (assinatura válida, mas de outro aparelho,
     * TEM de avisar).
     */
    fun verify(code: String, deviceId: String, publicKey: PublicKey = this.publicKey): Result =
        when (val d = decode(code, deviceId, publicKey)) {
            is Decoded.Bad -> Result.Invalid(d.reason)
            is Decoded.Ok -> when (d.version) {
                // Only bit 0 is read, and the sign extension from toInt leaves that bit unchanged.
                1 -> Result.Valid(License(d.day, d.serial, d.flags and 1 == 1))
                2 -> Result.Invalid(
                    "este e um codigo de pacote de timbres: use em SONS > BAIXAR TIMBRES",
                )
                else -> Result.Invalid("codigo de uma versao mais nova do app: atualize o app")
            }
        }

    /**
     * Valida um código de PACOTE (versão 2): assinatura + aparelho pela mesma rota do app +
     * o hash do pack precisa bater com [packId] — código de um timbre não destrava outro,
     * nem o código de ativação do app (versão 1) serve aqui. Mensagens em português para a UI.
     */
    fun verifyPack(
        code: String,
        deviceId: String,
        packId: String,
        publicKey: PublicKey = this.publicKey,
    ): Result = when (val d = decode(code, deviceId, publicKey)) {
        is Decoded.Bad -> Result.Invalid(d.reason)
        is Decoded.Ok -> when {
            d.version == 1 ->
                Result.Invalid("este e o codigo de ativacao do app (aba AUDIO), nao de um pacote")
            d.version != PACK_VERSION ->
                Result.Invalid("codigo de uma versao mais nova do app: atualize o app")
            !d.pack.contentEquals(packBytes(packId)) ->
                Result.Invalid("este codigo e de outro pacote")
            else -> Result.Valid(License(d.day, d.serial, full = true))
        }
    }

    /**
     * Hash do pack que a versão 2 carrega:
     * SHA-256("synedex-pack:" + id) truncado em 4 bytes — constante por pack.
     */
    fun packBytes(packId: String): ByteArray =
        MessageDigest.getInstance("SHA-256")
            .digest("synedex-pack:$packId".toByteArray(Charsets.UTF_8))
            .copyOf(4)

    private sealed interface Decoded {
        // This is a plain class because a generated equals would compare the ByteArray by
        // reference.
        class Ok(
            val version: Int,
            val flags: Int,
            val day: Int,
            val serial: Int,
            val pack: ByteArray,
        ) : Decoded
        data class Bad(val reason: String) : Decoded
    }

    /** Decodifica, confere a assinatura e o vínculo ao aparelho, e separa os campos. */
    private fun decode(code: String, deviceId: String, publicKey: PublicKey): Decoded {
        val all = decodeBase32(code) ?: return Decoded.Bad("o codigo tem caracteres invalidos")
        if (all.isEmpty()) return Decoded.Bad("cole o codigo")
        // The layout is picked from the first byte before the signature is checked. Any byte other
        // than 2 is read as the 14-byte version 1 layout.
        val payloadLen = if (all[0] == 2.toByte()) PAYLOAD_PACK else PAYLOAD
        // The 8 bytes are only a floor for the signature; everything after the payload goes to the
        // verifier.
        if (all.size < payloadLen + 8) return Decoded.Bad("codigo incompleto: confira se copiou inteiro")
        val payload = all.copyOfRange(0, payloadLen)
        val sig = all.copyOfRange(payloadLen, all.size)
        // A malformed signature makes verify throw; runCatching turns that into false, the same as
        // a mismatch.
        val valid = runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(publicKey)
                update(payload)
                verify(sig)
            }
        }.getOrDefault(false)
        if (!valid) return Decoded.Bad("codigo invalido")

        val bb = ByteBuffer.wrap(payload) // big-endian por padrão
        val version = bb.get()
        val flags = bb.get()
        val id = ByteArray(6).also { bb.get(it) }
        // The mask keeps the day unsigned, 0 to 65535; without it days above 32767 would turn
        // negative.
        val day = bb.short.toInt() and 0xffff
        val serial = bb.int
        // Version 1 carries no pack hash, so pack is empty and can never match the 4 bytes from
        // packBytes.
        val pack = if (payloadLen == PAYLOAD_PACK) ByteArray(4).also { bb.get(it) } else ByteArray(0)

        // The device check comes after the signature, so "este codigo e de outro aparelho" appears
        // only for correctly signed codes.
        val mine = deviceBytes(deviceId) ?: return Decoded.Bad("ID do aparelho invalido")
        if (!id.contentEquals(mine)) return Decoded.Bad("este codigo e de outro aparelho")
        return Decoded.Ok(version.toInt(), flags.toInt(), day, serial, pack)
    }

    /** Decodificador Crockford base32 (bit a bit): traços/espaços ignorados, sem diferenciar
     *  caixa, aliases do Crockford (I/L→1, O→0). Null se houver caractere fora do alfabeto. */
    fun decodeBase32(text: String): ByteArray? {
        // Each character carries 5 bits, so 8 characters give 5 bytes; this capacity is only an
        // estimate.
        val out = ArrayList<Byte>(text.length * 5 / 8)
        var bits = 0
        var value = 0
        for (raw in text.uppercase()) {
            if (raw == '-' || raw.isWhitespace()) continue
            val c = when (raw) { 'I', 'L' -> '1'; 'O' -> '0'; else -> raw }
            val idx = ALPHABET.indexOf(c)
            if (idx < 0) return null
            value = (value shl 5) or idx
            bits += 5
            if (bits >= 8) {
                bits -= 8
                // Only the low bits of value matter, so high bits lost on overflow are harmless. A
                // tail of fewer than 8 bits is dropped: 23 characters give 115 bits, so 14 bytes,
                // and 3 bits are discarded.
                out.add(((value shr bits) and 0xff).toByte())
            }
        }
        return out.toByteArray()
    }
}
