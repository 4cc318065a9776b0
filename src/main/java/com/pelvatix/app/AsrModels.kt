/*
 * Keeps the catalog of speech models from three sources, the one in the APK's assets, an official
 * catalog fetched over HTTP and cached in files, and catalogs from URLs the user added, and merges
 * them so bundled ids win over official and official over added ones. The user's choice lives in
 * shared preferences and falls back to a bundled Whisper GGML model. Downloads run as one batch at
 * a time on a single worker thread, and a pending flag set under the lock also keeps a delete from
 * overlapping them. initialize must run before anything else, and onInfo is called after each
 * catalog, source, download or delete change.
 */
package com.pelvatix.app

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * The model catalog (bundled, official and added sources), the saved selection, and installs:
 * bundled files are copied from the APK's assets, others are downloaded into files/models.
 */
object AsrModels {
    private const val OFFICIAL_URL = "https://models.example/v1/catalog.json"
    /**
     * Checked by missingRequired together with the selected model; get throws if a catalog lacks
     * one of these ids.
     */
    private val required = listOf("titanet-small", "pyannote-segmentation")
    private lateinit var context: Context
    private lateinit var onInfo: () -> Unit
    /**
     * Guards official, custom, sources and the check-and-set of pending.
     */
    private val lock = Any()
    /**
     * One thread, so the models of a batch download one after another.
     */
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "voimem-models") }
    private var bundled = emptyList<AsrModel>()
    private var official = emptyList<AsrModel>()
    private var sources = JSONObject()
    private var custom = emptyList<AsrModel>()
    /**
     * Latest byte count per model id reported by a running transfer; snapshot prefers it over the
     * .part file's length.
     */
    private val received = ConcurrentHashMap<String, Long>()
    /**
     * Message of the last failed download per id, cleared when that model starts again or is
     * deleted.
     */
    private val errors = ConcurrentHashMap<String, String>()
    @Volatile private var transfer: ModelTransfer? = null
    /**
     * 0 or 1: set by a download batch or a delete, so operating() covers both.
     */
    @Volatile private var pending = 0
    @Volatile private var downloading: String? = null

    /**
     * A model's file is <id>.bin here, with <id>.bin.part beside it while it downloads.
     */
    private val folder get() = File(context.filesDir, "models")
    private val officialFile get() = File(context.filesDir, "model-catalog-official.json")
    private val sourcesFile get() = File(context.filesDir, "model-sources.json")
    private fun preferences() = context.getSharedPreferences("asr-models", Context.MODE_PRIVATE)

    fun initialize(context: Context, onInfo: () -> Unit) {
        this.context = context.applicationContext
        this.onInfo = onInfo
        // A missing or malformed asset catalog throws here, unlike the cached official one, which
        // becomes an empty list.
        bundled = parse(JSONArray(context.assets.open("models/catalog.json").bufferedReader().use { it.readText() }))
        official = runCatching { parse(MurmurLibrary.readJson(officialFile).getJSONArray("models")) }.getOrDefault(emptyList())
        // Maps each added source URL to the models array it served.
        sources = MurmurLibrary.readJson(sourcesFile)
        custom = custom()
    }

    /** Entries that fail AsrModel's rules are skipped, so one bad row does not drop a catalog. */
    private fun parse(array: JSONArray): List<AsrModel> = (0 until array.length()).mapNotNull { index ->
        runCatching {
            array.getJSONObject(index).run {
                // Android's optString gives "null" for JSON null, so that text counts as absent.
                fun text(key: String) = optString(key).takeIf { it.isNotBlank() && it != "null" }
                // A row without a format counts as Whisper GGML.
                AsrModel(getString("id"), getString("name"), getLong("bytes"), getString("sha256"),
                    text("downloadUrl"), getString("sourceUrl"), getString("license"),
                    optString("description"), optString("quantization"), optBoolean("bundled"),
                    text("assetFile"), text("format") ?: "whisper-ggml", text("fixedLanguage"))
            }
        }.getOrNull()
    }

    /** Parsed once per change of the sources, not on every snapshot. */
    private fun custom(): List<AsrModel> = sources.keys().asSequence().toList().flatMap { url ->
        parse(sources.getJSONArray(url)).filter { it.format == "whisper-ggml" }
            .map { it.copy(id = "custom-${it.sha256.take(20)}", bundled = false, assetFile = null) }
    }

    private fun models(): List<AsrModel> = synchronized(lock) {
        // Official rows that reuse a bundled id or claim to be bundled are dropped, and distinctBy
        // keeps the first of any id: with whisper-tiny both bundled and official, the bundled
        // entry stays.
        val known = bundled.map { it.id }.toSet()
        (bundled + official.filter { it.id !in known && !it.bundled } + custom).distinctBy { it.id }
    }

    fun refreshServerCatalog() {
        Thread({
            // Without network the last good catalog stays in use.
            val answer = runCatching { fetchOfficialJson(OFFICIAL_URL) }.getOrNull() ?: return@Thread
            // AsrModel is compared by value (it has copy), so an unchanged catalog writes nothing
            // and calls no onInfo.
            val models = parse(answer.getJSONArray("models"))
            val changed = synchronized(lock) {
                if (models == official) false else {
                    // The raw answer is cached so the next initialize starts from it.
                    MurmurLibrary.writeJson(officialFile, answer)
                    official = models
                    true
                }
            }
            if (changed) onInfo()
        }, "voimem-catalog").start()
    }

    fun operating() = pending > 0

    fun hasSelection() = preferences().contains("selected")

    /**
     * Bundled models always count as installed, so only downloaded ones can appear here.
     */
    fun missingRequired(): List<AsrModel> = (listOf(selected()) + required.map(::get)).filterNot(::installed)

    fun get(id: String): AsrModel = models().firstOrNull { it.id == id } ?: error("Model sa nenašiel.")

    fun select(model: AsrModel) {
        // Only Whisper GGML models can be selected; commit is synchronous, so a failed save
        // surfaces as an exception.
        require(model.format == "whisper-ggml")
        check(preferences().edit().putString("selected", model.id).commit()) { "Výber modelu sa nepodarilo uložiť." }
    }

    fun selectedId(): String {
        val all = models()
        // first() throws unless the catalog has a bundled Whisper GGML model.
        val fallback = all.first { it.bundled && it.format == "whisper-ggml" }.id
        return preferredModelId(preferences().getString("selected", "") ?: "", all, fallback)
    }

    fun selected() = get(selectedId())

    private fun target(model: AsrModel) = File(folder, "${model.id}.bin")

    /**
     * Only presence is checked here; prepare verifies the file before use.
     */
    fun installed(model: AsrModel) = model.bundled || target(model).isFile

    fun prepare(model: AsrModel): File {
        if (model.bundled) {
            // Bundled models are copied out of assets into files/bundled-models through
            // BundledModelFile.
            return BundledModelFile.prepare(File(context.filesDir, "bundled-models/${model.assetFile}"), model) {
                context.assets.open("models/${model.assetFile}")
            }
        }
        val file = target(model)
        check(file.isFile) { "Najprv stiahni model." }
        ModelIntegrity.verify(file, model)
        return file
    }

    fun supportFile(name: String): File = prepare(get(name))

    fun download(id: String) = start(listOf(get(id)))

    /**
     * With nothing missing the empty list fails start's require.
     */
    fun downloadRequired() = start(missingRequired())

    private fun start(models: List<AsrModel>) {
        require(models.isNotEmpty() && models.none { it.bundled }) { "Model je už v telefóne." }
        synchronized(lock) {
            // Check and set under one lock, so two callers cannot both queue a batch; the worker's
            // finally clears it.
            check(pending == 0) { "Sťahovanie už prebieha." }
            pending = 1
        }
        worker.execute {
            try {
                for (model in models) {
                    // Already installed models are skipped, so rerunning a batch continues with
                    // the rest.
                    if (installed(model)) continue
                    val current = ModelTransfer()
                    transfer = current; downloading = model.id; errors.remove(model.id)
                    try {
                        // Each progress report is stored and pushed out through the runtime's
                        // state emit.
                        current.download(model, target(model)) { bytes, _ ->
                            received[model.id] = bytes
                            VoiMemRuntime.emit()
                        }
                    } catch (paused: InterruptedIOException) {
                        // An interrupted transfer ends the whole batch and records no error.
                        break
                    } catch (error: Exception) {
                        errors[model.id] = error.message ?: error.javaClass.simpleName
                        // The first failure also stops the models after it.
                        break
                    }
                }
            } finally {
                // Runs on success, pause or failure, so pending never stays set and onInfo fires
                // once per batch.
                transfer = null; downloading = null
                synchronized(lock) { pending = 0 }
                onInfo()
            }
        }
    }

    /** The partial file stays, so the next download resumes from it. */
    fun pauseDownload() { transfer?.cancel() }

    fun delete(id: String, activeId: String) {
        val model = get(id)
        require(!model.bundled) { "Pribalený model sa nedá vymazať." }
        require(id != activeId) { "Aktívny model sa nedá vymazať." }
        synchronized(lock) {
            // Shares pending with downloads, so a file is never deleted while a batch runs.
            check(pending == 0) { "Počkaj na dokončenie sťahovania." }
            pending = 1
        }
        try {
            // Removing the .part too makes snapshot report 0 downloaded bytes.
            target(model).delete(); File("${target(model).path}.part").delete()
            received.remove(id); errors.remove(id)
        } finally {
            synchronized(lock) { pending = 0 }
        }
        onInfo()
    }

    /** Reads a catalog of the official form from the URL and keeps its Whisper GGML entries. */
    fun addSource(url: String) {
        // The checked URL's string is the key under which the source's models are stored.
        val checked = checkedModelUrl(url).toString()
        val connection = checkedModelUrl(checked).toURL().openConnection() as HttpURLConnection
        val models = try {
            // Redirects are not followed, so a 3xx answer fails the 200 check below.
            connection.instanceFollowRedirects = false; connection.connectTimeout = 10_000; connection.readTimeout = 15_000
            check(connection.responseCode == 200) { "Zdroj modelov odpovedal HTTP ${connection.responseCode}." }
            val data = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val chunk = ByteArray(8192)
                while (true) {
                    val n = input.read(chunk); if (n < 0) break
                    // Checked before writing: 1,045,000 bytes read plus a full 8,192-byte chunk
                    // exceeds the 1 MiB cap.
                    check(data.size() + n <= 1_048_576) { "Katalóg modelov je príliš veľký." }
                    data.write(chunk, 0, n)
                }
            }
            JSONObject(data.toByteArray().decodeToString()).getJSONArray("models")
        } finally { connection.disconnect() }
        // Rows of other formats are stored too, but custom() drops them.
        require(parse(models).any { it.format == "whisper-ggml" && it.downloadUrl != null }) { "Zdroj neobsahuje žiadny model Whisper GGML." }
        synchronized(lock) {
            // Adding the same URL again replaces its models.
            sources.put(checked, models)
            custom = custom()
            MurmurLibrary.writeJson(sourcesFile, sources)
        }
        onInfo()
    }

    /**
     * downloadedBytes falls back to the .part file's length, which is 0 when none exists; activeId
     * comes from the caller.
     */
    fun snapshot(activeId: String): Map<String, Any?> = mapOf(
        "models" to models().map { model ->
            mapOf("id" to model.id, "name" to model.name, "bytes" to model.bytes, "license" to model.license,
                "description" to model.description, "quantization" to model.quantization, "format" to model.format,
                "bundled" to model.bundled, "installed" to installed(model), "active" to (model.id == activeId),
                "downloading" to (model.id == downloading), "downloadedBytes" to (received[model.id]
                    ?: File("${target(model).path}.part").length()), "error" to errors[model.id])
        },
        "selectedModelId" to selectedId(),
        "modelSources" to sources.keys().asSequence().toList(),
        "modelsOperating" to operating(),
    )
}
