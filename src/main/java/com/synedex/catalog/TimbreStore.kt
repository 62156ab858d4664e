package com.synedex.catalog

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Uri
import com.synedex.instrument.SoundFontLibrary
import com.synedex.license.LicenseCodec
import com.synedex.sampler.SamplerLibrary
import com.synedex.stage.StageController
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Loja de timbres: baixa catalogo.json do site, baixa pacotes em cache interno,
 * checa espaco em disco e entrega o arquivo aos importadores que ja existem:
 * zips vao para SamplerLibrary.importZip (e os sf2 de dentro seguem para
 * SoundFontLibrary.import), fontes .sf2 soltas vao para SoundFontLibrary.import.
 */
class TimbreStore(
    private val context: Context,
    private val deviceId: () -> String,
    private val soundFonts: SoundFontLibrary,
    private val samplers: SamplerLibrary,
    private val stage: StageController,
    private val scope: CoroutineScope,
) {
    sealed interface Status {
        data object Idle : Status
        data class Downloading(
            val itemName: String, val done: Long, val total: Long,
            val step: Int = 1, val steps: Int = 1,
        ) : Status
        data class Importing(val itemName: String, val step: Int = 1, val steps: Int = 1) : Status
        data class Done(val message: String) : Status
        data class Failed(val message: String) : Status
    }

    private val prefs = context.getSharedPreferences("catalog", Context.MODE_PRIVATE)

    private val packCodes = context.getSharedPreferences("packs", Context.MODE_PRIVATE)

    /**
     * Unlocked ids come from the keys of stored codes; the codes are not checked again here on
     * startup.
     */
    private val _unlocked = MutableStateFlow(packCodes.all.keys.toSet())
    val unlocked: StateFlow<Set<String>> = _unlocked.asStateFlow()

    /**
     * Free items are always usable; paid ones need a stored code for their id.
     */
    fun isUnlocked(item: TimbreItem) = !item.paid || item.id in _unlocked.value

    /** Guarda o codigo do [item]; devolve null se valido, senao o motivo. */
    fun unlock(item: TimbreItem, code: String): String? = unlockId(item.id, code)

    /** Guarda o codigo do pacote [id]; devolve null se valido, senao o motivo. */
    fun unlockId(id: String, code: String): String? {
        val result = LicenseCodec.verifyPack(code, deviceId(), id)
        if (result is LicenseCodec.Result.Invalid) return result.reason
        // The trimmed code is what packUrl later sends to the site for this id.
        packCodes.edit().putString(id, code.trim()).apply()
        _unlocked.value = _unlocked.value + id
        return null
    }

    /**
     * Tenta o codigo em cada pacote pago do catalogo e desbloqueia o primeiro
     * que aceitar. Se nenhum aceitar, devolve o motivo mais util.
     */
    fun unlockAny(code: String): String? {
        val paid = _catalog.value.items.filter { it.paid }
        if (paid.isEmpty()) return "o catalogo da loja ainda nao foi carregado: conecte a internet e abra de novo"
        // On the first pack that accepts the code this returns null from unlockAny itself and
        // stops the map. That unlock has already stored the code, so reasons are collected only
        // when every paid pack refuses it.
        val motivos = paid.map { unlock(it, code) ?: return null }
        // Reasons about device, characters, incomplete codes or activation point at the code
        // itself, so they win over the generic "not from any pack" message.
        return motivos.firstOrNull {
            "outro aparelho" in it || "caracteres" in it || "incompleto" in it || "ativacao" in it
        } ?: "este codigo nao e de nenhum pacote da loja: confira o codigo ou feche e abra BAIXAR TIMBRES de novo"
    }

    /** Catalogo embutido no APK (assets), depois atualizado pelo site. */
    private val _catalog = MutableStateFlow(readAsset())
    val catalog: StateFlow<TimbreCatalog> = _catalog.asStateFlow()

    private val _status = MutableStateFlow<Status>(Status.Idle)
    val status: StateFlow<Status> = _status.asStateFlow()

    private var job: Job? = null
    /** The last download job, also once cancel() has forgotten it as [job]. */
    private var lastJob: Job? = null

    /** Primeira abertura sem sons: sugerir a tela de download. */
    val needsWelcome: Boolean
        get() = !prefs.getBoolean(KEY_WELCOME_DONE, false) &&
            soundFonts.files.value.isEmpty() && samplers.instruments.value.isEmpty()

    fun welcomeDone() {
        prefs.edit().putBoolean(KEY_WELCOME_DONE, true).apply()
    }

    /** Pack "wav:ID" conta como instalado quando o instrumento ja existe no sampler. */
    fun isInstalled(item: TimbreItem): Boolean =
        if (item.key.startsWith("wav:")) samplers.exists(item.key.removePrefix("wav:"))
        else soundFonts.exists(item.key)

    /** Rede ativa medida (dados moveis); false se nao der para saber. */
    val metered: Boolean
        get() = runCatching {
            // If the service is missing or the call throws, the network is reported as not
            // metered.
            context.getSystemService(ConnectivityManager::class.java)!!.isActiveNetworkMetered
        }.getOrDefault(false)

    @Volatile
    private var lastRefresh = 0L

    /**
     * Atualiza o catalogo vivo pelo site ([force] ignora o intervalo minimo).
     * Se falhar, mantem o que estava na tela (inclusive o do asset).
     */
    fun refresh(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // lastRefresh is set before launching, so calls within 15 s of each other start only one
        // request.
        if (!force && now - lastRefresh < REFRESH_MS) return
        lastRefresh = now
        scope.launch(Dispatchers.IO) {
            runCatching { parse(httpText(CATALOG_URL)) }.onSuccess { fresh ->
                if (fresh.items.isNotEmpty() && fresh.version >= _catalog.value.version) {
                    _catalog.value = fresh
                }
            }.onFailure {
                // Falhou: zera pra proxima abertura tentar de novo
                lastRefresh = 0L
            }
        }
    }

    /** Baixa e instala um item avulso. */
    fun install(item: TimbreItem) = start {
        if (!isUnlocked(item)) throw IOException("${item.name}: compre o pacote e digite o codigo")
        installItem(item, 1, 1); Status.Done("${item.name} pronto na biblioteca (aba SONS).")
    }

    /**
     * Baixa o que falta do kit e monta o banco pronto no palco com os pads
     * do kit (pads vazios para itens que nao ficaram instalados).
     */
    fun installKit(kit: TimbreKit) = start {
        val catalog = _catalog.value
        val references = kit.items.mapNotNull { catalog.item(it) }
        val missing = references.filterNot(::isInstalled)
        // Steps count only the missing items. For example, a kit with 5 items and 3 missing shows
        // steps 1 to 3.
        missing.forEachIndexed { index, item -> installItem(item, index + 1, missing.size) }
        // If an id repeats in the kit, the last reference wins.
        val keyById = references.associate { it.id to it.key }
        val pads = KitPlanner.pads(
            kit,
            key = { id ->
                keyById[id]?.takeIf { isInstalled(references.first { item -> item.id == id }) }
            },
        )
        stage.createBankWithPads(kit.name, pads)
        val filled = pads.count { !it.isEmpty }
        Status.Done("Pronto! O banco \"${kit.name}\" foi criado com $filled pads. " +
            "Toque um pad na aba PALCO e toque no teclado.")
    }

    /** Cancela o download em curso (job cancelado limpa o cache do mesmo jeito). */
    fun cancel() {
        job?.cancel()
        job = null
        // The Failed status is set at once; the cancelled job does not replace it.
        _status.value = Status.Failed("Download cancelado")
    }

    /** Limpa a linha de resultado (Done/Failed) da barra. */
    fun dismiss() {
        // While a job runs, the status shows progress and must not be reset to Idle.
        if (job?.isActive == true) return
        _status.value = Status.Idle
    }

    /** So UM download por vez: um pedido novo com outro ativo e ignorado.
     *  O cache de downloads e limpo ao terminar, com sucesso ou nao. */
    private fun start(block: suspend () -> Status) {
        // A request made while another job is active is dropped without any status change.
        if (job?.isActive == true) return
        // A cancelled job may still be blocked in a network call. The new one waits for it to end,
        // so that its finally does not clear the cache under the new download.
        val previous = lastJob
        job = scope.launch(Dispatchers.IO) {
            withContext(NonCancellable) { previous?.join() }
            // Cancellation is rethrown so that the "Download cancelado" status set by cancel() is
            // not overwritten with Failed; the finally block still clears the cache.
            _status.value = try { block() } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) { Status.Failed(e.message ?: "Falha no download") } finally {
                File(context.cacheDir, DOWNLOADS).deleteRecursively()
            }
        }
        lastJob = job
    }

    private suspend fun installItem(item: TimbreItem, step: Int, steps: Int) {
        if (isInstalled(item)) return
        val downloads = File(context.cacheDir, DOWNLOADS).apply { mkdirs() }
        // Exige 4x o tamanho do pacote mais FREE_MARGIN livres no cache.
        if (downloads.usableSpace < item.bytes * 4 + FREE_MARGIN) {
            throw IOException("Espaco insuficiente para ${item.name}: libere cerca de " +
                megabytes(item.bytes * 4))
        }
        val archive = File(downloads, item.file.substringAfterLast('/'))
        // Paid items get a fresh download link from the site on every install; free ones are built
        // from the catalog base.
        val url = if (item.paid) packUrl(item) else _catalog.value.url(item)
        download(url, archive, item, step, steps)
        _status.value = Status.Importing(item.name, step, steps)
        if (item.kind != "sf2") {
            // Zip de instrumentos: importa pelo sampler e depois os sf2 que vierem
            // dentro. Falha na importacao so conta se o item nao ficou instalado.
            val source = Uri.fromFile(archive)
            val loaded = samplers.importZip(source, item.file.substringAfterLast('/'))
                .getOrElse { e -> if (isInstalled(item)) return else throw e }
            try {
                for (sf2 in loaded.soundFonts) {
                    soundFonts.import(Uri.fromFile(sf2), sf2.name).onFailure { e ->
                        if (!isInstalled(item)) throw e
                    }
                }
            } finally {
                // The sampler's work directory is removed even when a bundled sf2 import throws.
                loaded.workDir.deleteRecursively()
            }
        } else {
            soundFonts.import(Uri.fromFile(archive), item.file.substringAfterLast('/')).onFailure { e ->
                if (!isInstalled(item)) throw e
            }
        }
        archive.delete()
        // Import results alone are not trusted; only isInstalled decides success.
        if (!isInstalled(item)) throw IOException("${item.name} foi baixado, mas nao entrou na biblioteca")
        // The import does not suspend: a cancel pressed during it ends the install here.
        currentCoroutineContext().ensureActive()
    }

    private suspend fun download(url: String, target: File, item: TimbreItem, step: Int, steps: Int) =
        TimbreDownloader.download(url, target, item.bytes, item.sha256, item.name) { done ->
            _status.value = Status.Downloading(item.name, done, item.bytes, step, steps)
        }

    /** Pack pago: entrega o codigo ao site e recebe o link do zip. */
    private suspend fun packUrl(item: TimbreItem): String = withContext(Dispatchers.IO) {
        val code = packCodes.getString(item.id, null)
            ?: throw IOException("${item.name}: digite o codigo de compra primeiro")
        val body = JSONObject()
            .put("id", item.id)
            .put("device", deviceId())
            .put("code", code)
            .toString()
        val connection = URL(ServerHost.url(PACK_URL)).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        try {
            connection.outputStream.use { out -> out.write(body.toByteArray(Charsets.UTF_8)) }
            // Only 200 counts as success. On errors the body comes from errorStream, which may be
            // null; an unparsable body falls back to the status code message.
            val ok = connection.responseCode == 200
            val text = (if (ok) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            val json = runCatching { JSONObject(text.orEmpty()) }.getOrNull()
            if (!ok) {
                val message = json?.optString("error")?.takeIf { it.isNotBlank() }
                    ?: "o site respondeu ${connection.responseCode}"
                throw IOException("${item.name}: $message")
            }
            val url = json?.optString("url")
            // Only an https link is accepted as the pack address.
            if (url?.startsWith("https://") != true) throw IOException("${item.name}: resposta invalida do site")
            url
        } catch (e: UnknownHostException) {
            throw IOException("Sem internet: conecte ao Wi-Fi e tente de novo")
        } finally {
            connection.disconnect()
        }
    }

    private suspend fun httpText(url: String): String = withContext(Dispatchers.IO) {
        val connection = URL(ServerHost.url(url)).openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        try {
            if (connection.responseCode != 200) throw IOException("HTTP ${connection.responseCode}")
            connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private fun readAsset() =
        runCatching { context.assets.open("catalogo.json").bufferedReader(Charsets.UTF_8).use { parse(it.readText()) } }
            .getOrDefault(TimbreCatalog.EMPTY)

    companion object {
        const val CATALOG_URL = "https://store.example/api/catalogo"
        const val PACK_URL = "https://store.example/api/pack"
        private const val DOWNLOADS = "downloads"
        private const val KEY_WELCOME_DONE = "welcome_done"
        private const val FREE_MARGIN = 100 * 1024 * 1024L
        private const val REFRESH_MS = 15_000L

        /** Le o catalogo.json para o modelo do app. */
        fun parse(text: String): TimbreCatalog {
            val json = JSONObject(text)
            // Missing required fields (id, name, file, bytes, sha256, key) throw here. refresh
            // then keeps the old catalog, and readAsset falls back to EMPTY.
            val items = json.getJSONArray("items").let { array ->
                List(array.length()) { index ->
                    val item = array.getJSONObject(index)
                    TimbreItem(
                        id = item.getString("id"),
                        name = item.getString("name"),
                        category = item.optString("category", "Outros"),
                        file = item.getString("file"),
                        kind = item.optString("kind", "zip"),
                        bytes = item.getLong("bytes"),
                        sha256 = item.getString("sha256"),
                        key = item.getString("key"),
                        license = item.optString("license"),
                        description = item.optString("description"),
                        paid = item.optBoolean("paid", false),
                        price = item.optString("price"),
                        partner = item.optString("partner"),
                        preview = item.optString("preview"),
                        buy = item.optString("buy"),
                        hidden = item.optBoolean("hidden", false),
                        style = item.optString("style"),
                        cover = item.optString("cover"),
                    )
                }
            }
            val kits = json.optJSONArray("kits")?.let { array ->
                List(array.length()) { index ->
                    val kit = array.getJSONObject(index)
                    TimbreKit(
                        id = kit.getString("id"),
                        name = kit.getString("name"),
                        description = kit.optString("description"),
                        items = kit.getJSONArray("items").let { ids ->
                            List(ids.length()) { ids.getString(it) }
                        },
                        pads = kit.getJSONArray("pads").let { array ->
                            List(array.length()) { index ->
                                val pad = array.getJSONObject(index)
                                KitPad(
                                    name = pad.getString("name"),
                                    color = pad.optInt("color", 0),
                                    parts = pad.getJSONArray("parts").let { parts ->
                                        List(parts.length()) { index ->
                                            val part = parts.getJSONObject(index)
                                            KitPart(
                                                item = part.getString("item"),
                                                bank = part.optInt("bank", 0),
                                                program = part.optInt("program", 0),
                                                preset = part.optString("preset"),
                                                volume = part.optDouble("volume", 0.8).toFloat(),
                                                lowKey = part.optInt("lowKey", 0),
                                                highKey = part.optInt("highKey", 127),
                                            )
                                        }
                                    },
                                )
                            }
                        },
                        bytes = kit.optLong("bytes"),
                    )
                }
            }.orEmpty()
            // Sem "pix" = loja fechada
            val pix = json.optJSONObject("pix")
            return TimbreCatalog(
                version = json.optInt("version", 1),
                base = json.getString("base"),
                items = items,
                kits = kits,
                pixEnabled = pix?.optBoolean("enabled", false) ?: false,
                appPrice = pix?.optString("appPrice").orEmpty(),
            )
        }
    }
}
