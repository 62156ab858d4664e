package com.synedex.diag

import android.content.Context
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Checagem, backup e restauracao do arquivo do banco de dados.
object DatabaseGuard {

    // Guarda o nome do backup a restaurar na proxima abertura.
    private const val PENDING = "restore.pending"

    // Quantos backups diarios sao mantidos.
    const val KEEP_BACKUPS = 7

    fun backupDir(context: Context): File =
        File(context.filesDir, "backups").also { it.mkdirs() }

    // Mais novo primeiro.
    fun backups(context: Context): List<File> =
        backupDir(context).listFiles { f -> f.name.startsWith("stage-") && f.name.endsWith(".db") }
            .orEmpty()
            .sortedByDescending { it.name }

    fun scheduleRestore(context: Context, backup: File) {
        File(backupDir(context), PENDING).writeText(backup.name)
    }

    // Roda antes de o banco ser aberto: aplica uma restauracao agendada,
    // troca um banco danificado pelo backup saudavel mais novo e faz o
    // backup diario.
    fun prepare(context: Context, dbName: String, log: SessionRecorder?, dailyBackup: Boolean = true) {
        val db = context.getDatabasePath(dbName)
        val dir = backupDir(context)

        val pending = File(dir, PENDING)
        if (pending.exists()) {
            val source = File(dir, pending.readText().trim())
            pending.delete()
            if (source.isFile && healthy(source)) {
                db.parentFile?.mkdirs()
                if (db.exists()) db.copyTo(File(dir, "before-restore-${stamp()}"), overwrite = true)
                replace(db, source)
                log?.warn("", "banco de dados restaurado do backup ${source.name}")
            } else {
                log?.error("", "backup ${source.name} invalido: restauracao cancelada")
            }
        }

        if (!db.exists()) return
        if (!healthy(db)) {
            // Guarda o arquivo ruim ao lado do banco.
            val bad = File(db.parentFile, "${db.name}.corrupt-${stamp()}")
            db.renameTo(bad)
            db.sidecars().forEach { it.delete() }

            val fallback = backups(context).firstOrNull { healthy(it) }
            if (fallback != null) {
                replace(db, fallback)
                log?.error("", "banco de dados danificado (guardado como ${bad.name}): restaurado o backup ${fallback.name}")
            } else {
                log?.error("", "banco de dados danificado (guardado como ${bad.name}) e sem backup: comecando vazio")
            }
            return
        }

        // Uma copia por dia, mantendo so as KEEP_BACKUPS mais novas.
        val name = "stage-${SimpleDateFormat("yyyy-MM-dd'.db'", Locale.US).format(Date())}"
        if (dailyBackup && !File(dir, name).exists()) {
            runCatching { db.copyTo(File(dir, name), overwrite = true) }
                .onSuccess { log?.info("", "backup diario: $name") }
                .onFailure { log?.warn("", "backup diario falhou: ${it.message}") }
            backups(context).drop(KEEP_BACKUPS).forEach { it.delete() }
        }
    }

    // Abre o arquivo e roda PRAGMA quick_check; qualquer falha conta como
    // banco nao saudavel.
    fun healthy(file: File): Boolean = runCatching {
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE) { }.use { db ->
            db.rawQuery("PRAGMA quick_check", null).use { c ->
                c.moveToFirst() && c.getString(0) == "ok"
            }
        }
    }.getOrDefault(false)

    // Ao detectar corrupcao, fecha o banco, guarda o arquivo ruim e apaga
    // os arquivos auxiliares.
    val errorHandler = DatabaseErrorHandler { db ->
        val path = db.path
        runCatching { db.close() }
        if (path != null && path != ":memory:") {
            val file = File(path)
            file.renameTo(File(file.parentFile, "${file.name}.corrupt-${stamp()}"))
            file.sidecars().forEach { it.delete() }
        }
    }

    private fun replace(db: File, backup: File) {
        db.sidecars().forEach { it.delete() }
        backup.copyTo(db, overwrite = true)
    }

    private fun File.sidecars(): List<File> =
        listOf("-journal", "-wal", "-shm").map { File(path + it) }

    private fun stamp(): String = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
}
