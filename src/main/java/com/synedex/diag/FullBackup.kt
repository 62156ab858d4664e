/*
 * Creates one ZIP from the app's SQLite database, a fixed list of SharedPreferences files and the
 * files under four user folders, and restores that ZIP later. export writes the entries, taking
 * the database through a snapshot callback the caller supplies, and reports cumulative byte
 * progress. stage extracts and validates an incoming archive without touching live data. commit
 * marks the staged data as complete, and applyPending then swaps it into place. stage, commit,
 * discard and applyPending all share the staging folder and the marker file under filesDir, so
 * they must run in that order.
 */
package com.synedex.diag

import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Export/import complete backup: database, SharedPreferences and user files.
 *
 * ZIP format (single artifact, restore in one tap):
 *   manifest.json               -> FORMAT, versions, counts, total size
 *   prefs.json                   -> all SharedPreferences in typed json
 *   db/stage.db                  -> SQLite snapshot
 *   files/soundfonts|samplers|cues|tracks/... -> user files
 *
 * Staging in filesDir/import-staging; the READY flag is only written by [commit] after complete staging.
 * Final replacement happens in [applyPending]; the current database is copied to the backup dir first.
 */
class FullBackup(
    private val filesDir: File,
    private val dbFile: File,
    private val prefsNames: List<String> = PREFS,
    private val prefs: (String) -> SharedPreferences,
) {

    /**
     * Header record of the archive; files counts only user files, and bytes is the database
     * snapshot length plus the user file lengths, which export also uses as its progress total.
     */
    data class Manifest(
        val format: Int,
        val appVersion: String,
        val sourcePackage: String,
        val createdAt: Long,
        val dbVersion: Int,
        val files: Int,
        val bytes: Long,
    ) {
        fun toJson() = JSONObject()
            .put("format", format)
            .put("appVersion", appVersion)
            .put("sourcePackage", sourcePackage)
            .put("createdAt", createdAt)
            .put("dbVersion", dbVersion)
            .put("files", files)
            .put("bytes", bytes)

        companion object {
            // Only format is required, because getInt throws when it is missing; every other field
            // falls back to an opt default, so a sparse manifest still parses.
            fun of(o: JSONObject) = Manifest(
                format = o.getInt("format"), appVersion = o.optString("appVersion"),
                sourcePackage = o.optString("sourcePackage"), createdAt = o.optLong("createdAt"),
                dbVersion = o.optInt("dbVersion"), files = o.optInt("files"),
                bytes = o.optLong("bytes"),
            )
        }
    }

    /**
     * Receives cumulative bytes across all entries and the overall total, not per-entry values.
     */
    fun interface Progress { fun update(done: Long, total: Long) }

    fun export(
        out: OutputStream,
        appVersion: String,
        sourcePackage: String,
        dbVersion: Int,
        snapshotDb: (File) -> Unit,
        progress: Progress? = null,
    ): Manifest {
        // Fixed temporary name inside filesDir; the finally block deletes it even when the
        // snapshot or the ZIP write throws.
        val tmpDb = File(filesDir, "export-db.tmp")
        try {
            snapshotDb(tmpDb)
            // Files ending in .part are skipped; a folder that does not exist contributes nothing
            // because of the isFile filter.
            val userFiles = DIRS.flatMap { dir ->
                File(filesDir, dir).walkTopDown().filter { it.isFile && !it.name.endsWith(".part") }.toList()
            }
            // Computed before anything is written and excludes the manifest and prefs JSON, so
            // done reaches total exactly only if no file changes size during export.
            val total = tmpDb.length() + userFiles.sumOf { it.length() }
            val manifest = Manifest(FORMAT, appVersion, sourcePackage,
                System.currentTimeMillis(), dbVersion, userFiles.size, total)
            var done = 0L
            ZipOutputStream(out.buffered(BUF)).use { zip ->
                zip.setLevel(Deflater.DEFAULT_COMPRESSION)
                zip.putNextEntry(ZipEntry(MANIFEST))
                zip.write(manifest.toJson().toString(2).toByteArray())
                zip.closeEntry()
                zip.putNextEntry(ZipEntry(PREFS_ENTRY))
                zip.write(prefsJson().toString(2).toByteArray())
                zip.closeEntry()
                zip.putNextEntry(ZipEntry(DB_ENTRY))
                // Passing done as the starting offset keeps reports cumulative: after a 10 MiB
                // database, the first user file starts reporting from 10 MiB.
                tmpDb.inputStream().use { done += it.copyTo(zip, BUF, done, total, progress) }
                zip.closeEntry()
                // Audio files are already compressed: deflate does not shrink them, only spends CPU.
                // User files are therefore stored without compression.
                zip.setLevel(Deflater.NO_COMPRESSION)
                for (f in userFiles) {
                    // Entry names take the form files/<folder>/<relative path> with forward
                    // slashes, which is the shape isSafeEntry requires on import.
                    zip.putNextEntry(ZipEntry("files/" + f.relativeTo(filesDir).invariantSeparatorsPath))
                    f.inputStream().use { done += it.copyTo(zip, BUF, done, total, progress) }
                    zip.closeEntry()
                }
            }
            return manifest
        } finally {
            tmpDb.delete()
        }
    }

    /**
     * Wraps each value as {"t": tag, "v": value} so writePrefs can restore its exact
     * SharedPreferences type; a Float is widened to Double (0.8f becomes 0.800000011920929 and
     * narrows back to 0.8f), and values of any other type are dropped.
     */
    private fun prefsJson(): JSONObject {
        val root = JSONObject()
        for (name in prefsNames) {
            val obj = JSONObject()
            for ((k, v) in prefs(name).all) {
                when (v) {
                    is Boolean -> obj.put(k, JSONObject().put("t", "b").put("v", v))
                    is Int -> obj.put(k, JSONObject().put("t", "i").put("v", v))
                    is Long -> obj.put(k, JSONObject().put("t", "l").put("v", v))
                    is Float -> obj.put(k, JSONObject().put("t", "f").put("v", v.toDouble()))
                    is String -> obj.put(k, JSONObject().put("t", "s").put("v", v))
                    is Set<*> -> obj.put(k, JSONObject().put("t", "ss").put("v", JSONArray(v.map { it.toString() })))
                    else -> {}
                }
            }
            // Every listed preferences file gets a key, even when it holds no entries.
            root.put(name, obj)
        }
        return root
    }

    /**
     * Stages the ZIP. The live database and preferences remain intact until [applyPending].
     * [maxDbVersion] rejects .db from a more recent app; free space precheck avoids leaving garbage behind.
     */
    fun stage(input: InputStream, maxDbVersion: Int, totalBytes: Long = 0, progress: Progress? = null): Manifest {
        // Clears any earlier staging and ready marker first, so a new import never mixes with
        // leftovers.
        discard()
        val dir = staging; dir.mkdirs()
        try {
            // Skipped when the caller passes 0 for an unknown size; a 500 MiB archive needs at
            // least 600 MiB usable.
            if (totalBytes > 0 && filesDir.usableSpace < totalBytes + MIN_FREE)
                throw IOException("espaco insuficiente: precisa de ${(totalBytes + MIN_FREE) / MB} MB livres")
            var manifest: Manifest? = null
            var done = 0L
            ZipInputStream(input.buffered(BUF)).use { zip ->
                var e = zip.nextEntry
                while (e != null) {
                    if (!e.isDirectory) {
                        val name = e.name
                        // Checked before any file is created, so a name such as ../x never reaches
                        // File(dir, name).
                        if (!isSafeEntry(name))
                            throw IOException("arquivo invalido no backup: $name")
                        // The manifest is parsed in memory and never written to staging; a
                        // repeated manifest entry replaces the earlier one.
                        if (name == MANIFEST) manifest = Manifest.of(JSONObject(String(zip.readBytes())))
                        else {
                            val dest = File(dir, name)
                            dest.parentFile?.mkdirs()
                            dest.outputStream().use { done += zip.copyTo(it, BUF, done, totalBytes, progress) }
                        }
                    }
                    e = zip.nextEntry
                }
            }
            // An archive without a manifest is rejected here, after its other entries have already
            // been extracted.
            val m = manifest ?: throw IOException("este arquivo nao e um backup do SyneDex")
            if (m.format > FORMAT) throw IOException("backup de uma versao mais nova do app: atualize o app")
            val db = File(dir, DB_ENTRY)
            if (!db.isFile || !DatabaseGuard.healthy(db)) throw IOException("banco de dados do backup danificado")
            // Opens the staged copy read-only to read its SQLite user_version.
            val v = dbVersion(db)
            if (v > maxDbVersion)
                throw IOException("backup de uma versao mais nova do app (banco v$v): atualize o app")
            // Forces the preferences to be parsed; invalid json must not pass staging.
            JSONObject(File(dir, PREFS_ENTRY).takeIf { it.isFile }?.readText() ?: "{}")
            return m
        } catch (e: Throwable) {
            discard()
            throw e
        }
    }

    /** Marks staging as ready; [applyPending] applies it. */
    fun commit() {
        // check throws IllegalStateException when stage has not left a database in staging.
        check(File(staging, DB_ENTRY).isFile) { "nenhum backup preparado" }
        // Only the marker's existence matters; applyPending never reads its content.
        ready.writeText("1")
    }

    /**
     * The marker goes first, so an interrupted discard cannot leave a marker that points at
     * half-deleted staging.
     */
    fun discard() { ready.delete(); staging.deleteRecursively() }

    /**
     * Replaces db/prefs/files if there is a marked backup.
     * Returns a status message for the UI, or null when there is no pending.
     */
    fun applyPending(backupDir: File): String? {
        // Without a marker, any staging found is treated as an unfinished import and removed.
        if (!ready.exists()) {
            if (staging.exists()) staging.deleteRecursively() // partial staging without a commit
            return null
        }
        val dir = staging
        val stagedDb = File(dir, DB_ENTRY)
        if (stagedDb.isFile) {
            if (dbFile.exists()) dbFile.copyTo(File(backupDir, "before-import-${stamp()}.db"), overwrite = true)
            dbFile.parentFile?.mkdirs()
            // Stale journal, WAL and shared-memory files are removed so SQLite cannot combine them
            // with the replacement database.
            for (s in listOf("-journal", "-wal", "-shm")) File(dbFile.path + s).delete()
            stagedDb.copyTo(dbFile, overwrite = true)
            stagedDb.delete()
        }
        File(dir, PREFS_ENTRY).takeIf { it.isFile }?.let { f ->
            val root = JSONObject(f.readText())
            // Each listed file present in the backup is cleared and rewritten; a name missing from
            // the backup leaves that file untouched.
            for (name in prefsNames) if (root.has(name)) writePrefs(prefs(name), root.getJSONObject(name))
            f.delete()
        }
        // Moves each item; falls back to copy and delete when rename fails (e.g. across volumes).
        var restored = 0
        // Replaces each top-level staged item in the folder of the same name; destination items
        // that are absent from the backup remain. restored counts top-level items, not nested
        // files.
        for (sub in DIRS) {
            val src = File(dir, "files/$sub"); val dst = File(filesDir, sub)
            src.listFiles()?.forEach { item ->
                val target = File(dst, item.name)
                target.parentFile?.mkdirs()
                // The existing target is removed first so renameTo does not collide with it.
                target.deleteRecursively()
                if (!item.renameTo(target)) {
                    item.copyRecursively(target, overwrite = true)
                    item.deleteRecursively()
                }
                restored++
            }
        }
        // If the process stops between these two deletes, the next call finds the marker but no
        // staged data and returns the message with 0 items.
        dir.deleteRecursively()
        ready.delete()
        return "backup completo aplicado: banco de dados, ajustes e $restored instrumento(s)"
    }

    /**
     * Clearing first means keys missing from the backup are removed; entries with an unrecognised
     * tag are skipped.
     */
    private fun writePrefs(p: SharedPreferences, o: JSONObject) {
        p.edit().clear().apply {
            for (k in o.keys()) {
                val v = o.getJSONObject(k)
                when (v.getString("t")) {
                    "b" -> putBoolean(k, v.getBoolean("v"))
                    "i" -> putInt(k, v.getInt("v"))
                    "l" -> putLong(k, v.getLong("v"))
                    "f" -> putFloat(k, v.getDouble("v").toFloat())
                    "s" -> putString(k, v.getString("v"))
                    "ss" -> putStringSet(k, (0 until v.getJSONArray("v").length()).map { v.getJSONArray("v").getString(it) }.toSet())
                }
            }
            // This resolves to SharedPreferences.Editor.commit, because the receiver of apply is
            // nearer than FullBackup.commit.
            commit() // synchronous write
        }
    }

    /**
     * Returns only the bytes copied by this call; before shifts the reported position so progress
     * stays cumulative.
     */
    private fun java.io.InputStream.copyTo(out: java.io.OutputStream, buf: Int, before: Long, total: Long, p: Progress?): Long {
        val b = ByteArray(buf); var n: Int; var copied = 0L; var lastReport = 0L
        while (this.read(b).also { n = it } >= 0) {
            out.write(b, 0, n); copied += n
            // Throttled: a 20 MiB stream reports at 4, 8, 12, 16 and 20 MiB, followed by the final
            // report below.
            if (p != null && copied - lastReport >= REPORT_EVERY) { p.update(before + copied, total); lastReport = copied }
        }
        p?.update(before + copied, total)
        return copied
    }

    /**
     * Both paths are rebuilt from filesDir on each access and always point to the same locations.
     */
    private val staging get() = File(filesDir, STAGING)
    private val ready get() = File(filesDir, READY)

    companion object {
        const val FORMAT = 1
        const val MANIFEST = "manifest.json"
        const val PREFS_ENTRY = "prefs.json"
        const val DB_ENTRY = "db/stage.db"
        val DIRS = listOf("soundfonts", "samplers", "cues", "tracks")
        val PREFS = listOf("stage", "setlist", "midi_learn", "engine", "instrument", "cues", "monitor", "recording")

        private const val STAGING = "import-staging"
        private const val READY = "import.ready"
        private const val BUF = 256 * 1024
        private const val REPORT_EVERY = 4 * 1024 * 1024L
        private const val MIN_FREE = 100L * 1024 * 1024
        private const val MB = 1024L * 1024

        /** Whitelist of exported entries; the import rejects anything outside this list. */
        fun isSafeEntry(name: String): Boolean {
            // Rejects absolute paths, backslash separators and NUL characters before the name is
            // split.
            if (name.isEmpty() || name.startsWith("/") || name.contains('\\') || name.contains('\u0000')) return false
            val parts = name.split('/')
            // Empty segments catch double and trailing slashes, and . or .. segments block path
            // traversal.
            if (parts.any { it.isEmpty() || it == "." || it == ".." }) return false
            if (name == MANIFEST || name == PREFS_ENTRY || name == DB_ENTRY) return true
            // files/cues/a.wav passes; files/cues and files/other/a.wav are rejected.
            return parts.size >= 3 && parts[0] == "files" && parts[1] in DIRS
        }

        // Formatted in the device's local time zone with Locale.US digits, for example
        // SyneDex-backup-YYYY-MM-DD-HHmm.zip.
        fun defaultFileName(now: Date = Date()): String =
            "SyneDex-backup-" + SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.US).format(now) + ".zip"

        private fun stamp() = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())

        private fun dbVersion(db: File): Int =
            SQLiteDatabase.openDatabase(db.path, null, SQLiteDatabase.OPEN_READONLY).use { it.version }

        // Uses the default PREFS list, opened in MODE_PRIVATE, and resolves the database path
        // through the context.
        fun of(context: Context, dbName: String) = FullBackup(
            filesDir = context.filesDir,
            dbFile = context.getDatabasePath(dbName),
            prefs = { context.getSharedPreferences(it, Context.MODE_PRIVATE) },
        )
    }
}
