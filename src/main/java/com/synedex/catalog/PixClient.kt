/*
 * Sells products through Pix by calling a shop server with JSON POST requests to create a charge,
 * check its status and restore past purchases. It keeps the buyer's e-mail and, for each product,
 * the paymentId of an uncollected charge in the private "pix" SharedPreferences. Create stores the
 * paymentId, the caller polls status with it, and clear removes it once the code is received.
 * Every request goes through post on the IO dispatcher, which turns non-2xx answers into
 * IOException.
 */
package com.synedex.catalog

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * O lado do app na venda via Pix. Conversa com o site por POST em JSON e guarda,
 * por produto, o paymentId dos Pix ainda não recolhidos.
 */
class PixClient(context: Context) {

    /**
     * Holds the "email" key plus one "pending:"+product key per open charge; pendingProducts
     * relies on that prefix to list them.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("pix", Context.MODE_PRIVATE)

    /** E-mail guardado do comprador. */
    var email: String
        get() = prefs.getString(KEY_EMAIL, "") ?: ""
        set(value) = prefs.edit().putString(KEY_EMAIL, value.trim()).apply()

    /** PaymentId de um Pix ainda não recolhido, do produto dado. */
    fun pending(product: String): String? = prefs.getString(PENDING + product, null)

    /** Todos os Pix ainda não recolhidos: produto -> paymentId. */
    fun pendingProducts(): Map<String, String> =
        prefs.all
            .filterKeys { it.startsWith(PENDING) }
            .mapKeys { it.key.removePrefix(PENDING) }
            .mapValues { it.value.toString() }

    /**
     * Afterwards pending returns null for this product and pendingProducts omits it; removing an
     * absent key changes nothing.
     */
    fun clear(product: String) {
        prefs.edit().remove(PENDING + product).apply()
    }

    /** Gera o Pix no servidor e guarda o paymentId até o código chegar. */
    suspend fun create(product: String, device: String, email: String): Charge {
        val body = JSONObject()
            .put("product", product)
            .put("device", device)
            .put("email", email.trim())

        // If post throws, nothing is saved as pending.
        val data = post(CHECKOUT_URL, body)

        // getString throws JSONException when paymentId or qr is missing, before anything is
        // stored; the optional fields become "" when absent.
        val charge = Charge(
            paymentId = data.getString("paymentId"),
            qr = data.getString("qr"),
            qrBase64 = data.optString("qrBase64"),
            amountLabel = data.optString("amountLabel"),
            expires = data.optString("expires"),
        )
        // A second create for the same product overwrites the previous paymentId.
        prefs.edit().putString(PENDING + product, charge.paymentId).apply()
        return charge
    }

    suspend fun status(paymentId: String, device: String): Status {
        val body = JSONObject()
            .put("paymentId", paymentId)
            .put("device", device)

        val data = post(STATUS_URL, body)
        // A missing status reads as "" and counts as Waiting; any unlisted value, e.g. "expired",
        // becomes Over("expired"). Approved needs a "code" field or getString throws.
        return when (val state = data.optString("status")) {
            "approved" -> Status.Approved(data.getString("code"))
            "authorized", "pending", "in_process", "" -> Status.Waiting
            else -> Status.Over(state)
        }
    }

    suspend fun restore(device: String): List<Purchase> {
        val data = post(RESTORE_URL, JSONObject().put("device", device))

        // A missing or non-array "items" gives an empty list.
        val items = data.optJSONArray("items") ?: return emptyList()
        // Non-object entries and entries with a blank code are dropped, so the result can be
        // shorter than the array; {"product":"p","code":"c"} yields Purchase("p","p","c") because
        // a blank name falls back to product.
        return (0 until items.length()).mapNotNull { i ->
            val item = items.optJSONObject(i) ?: return@mapNotNull null
            val code = item.optString("code")
            if (code.isBlank()) return@mapNotNull null
            Purchase(
                product = item.optString("product"),
                name = item.optString("name").ifBlank { item.optString("product") },
                code = code,
            )
        }
    }

    data class Charge(
        val paymentId: String,
        val qr: String,
        val qrBase64: String,
        val amountLabel: String,
        val expires: String,
    )

    /** Waiting = authorized/pending/in_process ou resposta sem status. */
    sealed interface Status {
        data class Approved(val code: String) : Status
        data class Over(val status: String) : Status
        data object Waiting : Status
    }

    data class Purchase(val product: String, val name: String, val code: String)

    /**
     * POST em JSON. Fora de 2xx, lança IOException com o campo "error" da
     * resposta ou, sem ele, com o código HTTP.
     */
    private suspend fun post(url: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        /**
         * Timeouts are in milliseconds: 15 s to connect, 20 s to read.
         */
        val conn = (URL(ServerHost.url(url)).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 20_000
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            val ok = conn.responseCode in 200..299
            // errorStream may be null; text is then null, parsing "" fails, and data becomes an
            // empty JSONObject.
            val text = (if (ok) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() }
            val data = runCatching { JSONObject(text ?: "") }.getOrDefault(JSONObject())
            if (!ok) {
                // A 404 without an "error" field gives the message "o site respondeu 404".
                throw IOException(data.optString("error").ifBlank { "o site respondeu ${conn.responseCode}" })
            }
            data
        } catch (e: UnknownHostException) {
            // A DNS failure is rethrown as an IOException with a readable message, matching the
            // other network errors.
            throw IOException("Sem internet: conecte e tente de novo")
        } finally {
            // Runs after success, error responses and thrown exceptions alike.
            conn.disconnect()
        }
    }

    companion object {
        private const val KEY_EMAIL = "email"
        private const val PENDING = "pending:"
        const val APP = "app"

        const val CHECKOUT_URL = "https://shop.example/api/checkout"
        const val STATUS_URL = "https://shop.example/api/checkout-status"
        const val RESTORE_URL = "https://shop.example/api/restaurar"
    }
}
