/*
 * Stores the app's persistent state in one SQLite database: banks of 16 pads with up to four sound
 * parts each, per-instrument library metadata, and setlists of songs. Reads assemble a whole bank
 * or setlist from its rows, filling gaps with default values and clamping out-of-range numbers.
 * Writes replace a pad's or setlist's rows wholesale: delete first, then reinsert, inside a
 * transaction. The schema grows through versioned steps shared by onCreate and onUpgrade, and
 * foreign keys must be on so that deleting a bank or setlist removes or unlinks what depends on
 * it. snapshotTo copies the database file out for backup.
 */
package com.synedex.stage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.synedex.diag.DatabaseGuard
import com.synedex.instrument.InstrumentMeta
import com.synedex.setlist.Setlist
import com.synedex.setlist.SetlistSummary
import com.synedex.setlist.Song
import com.synedex.setlist.TrackStart
import java.io.File
import java.io.IOException

/** All state that must outlive the process: banks, pad scenes and their per-part sound settings. */
class StageDatabase(context: Context, name: String = DB_NAME) :
    SQLiteOpenHelper(context, name, null, VERSION, DatabaseGuard.errorHandler) {

    /**
     * SQLite ignores foreign keys unless each connection turns them on, and SQLiteOpenHelper calls
     * onConfigure before onCreate or onUpgrade. Without this line, none of the ON DELETE CASCADE
     * or SET NULL clauses below would take effect.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        db.setForeignKeyConstraintsEnabled(true)
    }

    /**
     * The parts table is created with the compressor and effect columns already present, so a new
     * database skips addCompressorColumns and addEffectColumns. The later steps still run here so
     * the result matches a fully upgraded database.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE banks (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                name TEXT NOT NULL,
                position INTEGER NOT NULL)""",
        )
        db.execSQL(
            """CREATE TABLE pads (
                bank_id INTEGER NOT NULL REFERENCES banks(id) ON DELETE CASCADE,
                pad_index INTEGER NOT NULL,
                name TEXT NOT NULL,
                color INTEGER NOT NULL,
                PRIMARY KEY (bank_id, pad_index))""",
        )
        db.execSQL(
            """CREATE TABLE parts (
                bank_id INTEGER NOT NULL REFERENCES banks(id) ON DELETE CASCADE,
                pad_index INTEGER NOT NULL,
                part_index INTEGER NOT NULL,
                enabled INTEGER NOT NULL,
                soundfont TEXT,
                sf_bank INTEGER NOT NULL,
                sf_program INTEGER NOT NULL,
                preset_name TEXT NOT NULL,
                volume REAL NOT NULL,
                pan REAL NOT NULL,
                mute INTEGER NOT NULL,
                solo INTEGER NOT NULL,
                eq_low REAL NOT NULL,
                eq_mid REAL NOT NULL,
                eq_mid_freq REAL NOT NULL,
                eq_high REAL NOT NULL,
                reverb_send REAL NOT NULL,
                low_key INTEGER NOT NULL,
                high_key INTEGER NOT NULL,
                transpose INTEGER NOT NULL,
                comp_on INTEGER NOT NULL DEFAULT 0,
                comp_threshold REAL NOT NULL DEFAULT -18,
                comp_ratio REAL NOT NULL DEFAULT 4,
                comp_attack REAL NOT NULL DEFAULT 10,
                comp_release REAL NOT NULL DEFAULT 150,
                comp_makeup REAL NOT NULL DEFAULT 0,
                eq_mid_q REAL NOT NULL DEFAULT 0.9,
                chorus_mix REAL NOT NULL DEFAULT 0,
                chorus_rate REAL NOT NULL DEFAULT 0.8,
                chorus_depth REAL NOT NULL DEFAULT 0.5,
                delay_send REAL NOT NULL DEFAULT 0,
                trim REAL NOT NULL DEFAULT 0,
                PRIMARY KEY (bank_id, pad_index, part_index))""",
        )
        // Lets padsUsing and bankSoundFonts filter parts by soundfont through an index rather than
        // scanning every row.
        db.execSQL("CREATE INDEX parts_soundfont ON parts(soundfont)")
        createMetaTable(db)
        createSetlistTables(db)
        // Must follow createSetlistTables, because it alters the songs table that call creates.
        addTrackColumns(db)
        addInputColumns(db)
    }

    /**
     * Each step runs once for every version the database crosses, in order. From version 4, for
     * example, the steps for 5, 6 and 7 run, so songs exists before its track columns are added.
     * The unguarded ALTER steps rely on this gating to avoid adding a column twice.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) createMetaTable(db)
        if (oldVersion < 3) addCompressorColumns(db)
        if (oldVersion < 4) addEffectColumns(db)
        if (oldVersion < 5) createSetlistTables(db)
        if (oldVersion < 6) addTrackColumns(db)
        if (oldVersion < 7) addInputColumns(db)
    }

    /**
     * position sets the user's order, and id breaks ties between banks that share a position.
     */
    fun listBanks(): List<BankSummary> = readableDatabase.rawQuery(
        "SELECT id, name FROM banks ORDER BY position, id", null,
    ).use { c ->
        buildList { while (c.moveToNext()) add(BankSummary(c.getLong(0), c.getString(1))) }
    }

    /** Creates an empty bank (all 16 pads blank). */
    fun createBank(name: String): Long {
        val db = writableDatabase
        // The next position is one past the highest: an empty table gives -1 + 1 = 0, and
        // positions 0, 1 and 4 give 5. The read and the insert are not wrapped in a transaction of
        // their own.
        val position = db.rawQuery("SELECT COALESCE(MAX(position), -1) + 1 FROM banks", null)
            .use { c -> c.moveToFirst(); c.getInt(0) }
        // insertOrThrow throws an SQLException on failure instead of returning -1, so the returned
        // row id is always real.
        return db.insertOrThrow("banks", null, ContentValues().apply {
            put("name", name)
            put("position", position)
        })
    }

    /**
     * An unknown id updates zero rows and raises no error.
     */
    fun renameBank(id: Long, name: String) {
        writableDatabase.update(
            "banks", ContentValues().apply { put("name", name) }, "id = ?", arrayOf(id.toString()),
        )
    }

    /**
     * With foreign keys on, this also deletes the bank's pads and parts rows, and sets bank_id to
     * NULL on any song that pointed at it.
     */
    fun deleteBank(id: Long) {
        writableDatabase.delete("banks", "id = ?", arrayOf(id.toString()))
    }

    /** Copies every configured pad and its parts from [id] into a new bank named [newName]. */
    fun duplicateBank(id: Long, newName: String): Long {
        // The source is read before the transaction starts, and a missing id throws
        // IllegalStateException before anything is written.
        val source = checkNotNull(loadBank(id)) { "bank $id not found" }
        val db = writableDatabase
        // createBank and savePadLocked run inside this transaction on the same connection. If any
        // insert throws, endTransaction runs without success and rolls back the new bank row too.
        db.beginTransaction()
        try {
            val copy = createBank(newName)
            // Pads equal to a default PadScene are skipped, since the new bank has no rows for
            // them to replace.
            source.pads.forEachIndexed { i, pad ->
                if (pad != PadScene()) savePadLocked(db, copy, i, pad)
            }
            db.setTransactionSuccessful()
            return copy
        } finally {
            db.endTransaction()
        }
    }

    /** Full definition of one bank, or null when the id does not exist anymore. */
    fun loadBank(id: Long): StageBank? {
        // A missing bank returns null before any pad or part is read.
        val name = readableDatabase.rawQuery(
            "SELECT name FROM banks WHERE id = ?", arrayOf(id.toString()),
        ).use { c -> if (c.moveToFirst()) c.getString(0) else null } ?: return null

        // Pads with no stored rows keep the default PadScene value.
        val pads = MutableList(16) { PadScene() }
        readableDatabase.rawQuery(
            "SELECT pad_index, name, color FROM pads WHERE bank_id = ?", arrayOf(id.toString()),
        ).use { c ->
            while (c.moveToNext()) {
                val i = c.getInt(0)
                // Rows whose pad_index lies outside 0..15 are ignored instead of indexing past the
                // list.
                if (i !in pads.indices) continue
                // copy keeps any parts already merged in, though pads rows are read first here.
                pads[i] = pads[i].copy(name = c.getString(1), color = c.getInt(2))
            }
        }
        readableDatabase.rawQuery(
            "SELECT * FROM parts WHERE bank_id = ?", arrayOf(id.toString()),
        ).use { c ->
            while (c.moveToNext()) {
                val padIndex = c.intColumn("pad_index")
                val partIndex = c.intColumn("part_index")
                // Only part indices 0 to 3 are loaded; other rows are skipped.
                if (padIndex !in pads.indices || partIndex !in 0 until 4) continue
                pads[padIndex] = pads[padIndex].withPart(partIndex, readPart(c))
            }
        }
        return StageBank(id, name, pads)
    }

    /** Replaces one pad's entire scene (and its parts) atomically. */
    fun savePad(bankId: Long, index: Int, pad: PadScene) {
        // The delete and the reinserts commit together. If an insert fails, the pad's previous
        // rows come back with the rollback.
        val db = writableDatabase
        db.beginTransaction()
        try {
            savePadLocked(db, bankId, index, pad)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * IF NOT EXISTS lets this run from both onCreate and the version 2 upgrade without failing.
     */
    private fun createMetaTable(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS instrument_meta (
                source_key TEXT PRIMARY KEY,
                category TEXT,
                favorite INTEGER NOT NULL DEFAULT 0,
                last_used INTEGER NOT NULL DEFAULT 0,
                use_count INTEGER NOT NULL DEFAULT 0)""",
        )
    }

    /**
     * Unguarded ALTERs: onUpgrade must call this only once, when crossing version 3.
     */
    private fun addCompressorColumns(db: SQLiteDatabase) {
        listOf(
            "comp_on" to "INTEGER NOT NULL DEFAULT 0",
            "comp_threshold" to "REAL NOT NULL DEFAULT -18",
            "comp_ratio" to "REAL NOT NULL DEFAULT 4",
            "comp_attack" to "REAL NOT NULL DEFAULT 10",
            "comp_release" to "REAL NOT NULL DEFAULT 150",
            "comp_makeup" to "REAL NOT NULL DEFAULT 0",
        ).forEach { (column, definition) ->
            db.execSQL("ALTER TABLE parts ADD COLUMN $column $definition")
        }
    }

    private fun addInputColumns(db: SQLiteDatabase) {
        // Probes the schema first so each column is only added when it is missing.
        val existing = db.rawQuery("PRAGMA table_info(parts)", null).use { c ->
            buildSet { while (c.moveToNext()) add(c.getString(c.getColumnIndexOrThrow("name"))) }
        }
        if ("input_slot" !in existing) {
            db.execSQL("ALTER TABLE parts ADD COLUMN input_slot INTEGER NOT NULL DEFAULT 0")
        }
        if ("input_channel" !in existing) {
            db.execSQL("ALTER TABLE parts ADD COLUMN input_channel INTEGER NOT NULL DEFAULT 0")
        }
    }

    /**
     * Like addCompressorColumns, this runs only when crossing version 4, because a repeated ALTER
     * would hit an existing column.
     */
    private fun addEffectColumns(db: SQLiteDatabase) {
        listOf(
            "eq_mid_q" to "REAL NOT NULL DEFAULT 0.9",
            "chorus_mix" to "REAL NOT NULL DEFAULT 0",
            "chorus_rate" to "REAL NOT NULL DEFAULT 0.8",
            "chorus_depth" to "REAL NOT NULL DEFAULT 0.5",
            "delay_send" to "REAL NOT NULL DEFAULT 0",
            "trim" to "REAL NOT NULL DEFAULT 0",
        ).forEach { (column, definition) ->
            db.execSQL("ALTER TABLE parts ADD COLUMN $column $definition")
        }
    }

    /** Every instrument's library metadata, keyed by its source key. */
    fun instrumentMeta(): Map<String, InstrumentMeta> =
        readableDatabase.rawQuery(
            "SELECT source_key, category, favorite, last_used, use_count FROM instrument_meta", null,
        ).use { c ->
            buildMap {
                // A NULL category stays null, and any nonzero favorite value reads as true.
                while (c.moveToNext()) {
                    put(
                        c.getString(0),
                        InstrumentMeta(
                            category = if (c.isNull(1)) null else c.getString(1),
                            favorite = c.getInt(2) != 0,
                            lastUsed = c.getLong(3),
                            useCount = c.getInt(4),
                        ),
                    )
                }
            }
        }

    /**
     * INSERT OR IGNORE leaves an existing row as it is. A new row takes the column defaults: NULL
     * category, 0 favorite, last_used and use_count.
     */
    private fun ensureMeta(key: String) {
        writableDatabase.execSQL(
            "INSERT OR IGNORE INTO instrument_meta (source_key) VALUES (?)", arrayOf(key),
        )
    }

    /**
     * The row must exist first, because an UPDATE on a missing key changes nothing. A null
     * category is stored as NULL.
     */
    fun setCategory(key: String, category: String?) {
        ensureMeta(key)
        writableDatabase.update(
            "instrument_meta", ContentValues().apply { put("category", category) },
            "source_key = ?", arrayOf(key),
        )
    }

    fun setFavorite(key: String, favorite: Boolean) {
        ensureMeta(key)
        writableDatabase.update(
            "instrument_meta", ContentValues().apply { put("favorite", if (favorite) 1 else 0) },
            "source_key = ?", arrayOf(key),
        )
    }

    /**
     * A key never seen before is inserted with use_count 0 and then updated to 1 with last_used =
     * now. The next touch makes it 2.
     */
    fun touch(key: String, now: Long = System.currentTimeMillis()) {
        ensureMeta(key)
        writableDatabase.execSQL(
            "UPDATE instrument_meta SET last_used = ?, use_count = use_count + 1 " +
                "WHERE source_key = ?",
            arrayOf<Any>(now, key),
        )
    }

    /**
     * Deleting a key that has no row is a no-op.
     */
    fun forgetMeta(key: String) {
        writableDatabase.delete("instrument_meta", "source_key = ?", arrayOf(key))
    }

    /** Pad occupancy for the capacity counter: pads with at least one enabled part. */
    fun usedPads(): Int = readableDatabase.rawQuery(
        "SELECT COUNT(DISTINCT bank_id || ':' || pad_index) FROM parts WHERE enabled = 1", null,
    ).use { c -> c.moveToFirst(); c.getInt(0) }

    /** How many pads currently play an instrument through an enabled part. */
    fun padsUsing(soundFont: String): Int = readableDatabase.rawQuery(
        "SELECT COUNT(DISTINCT bank_id || ':' || pad_index) FROM parts " +
            "WHERE soundfont = ? AND enabled = 1",
        arrayOf(soundFont),
    ).use { c -> c.moveToFirst(); c.getInt(0) }

    /**
     * Callers must already hold a transaction. Otherwise a failed insert would leave the pad's old
     * rows deleted and the new ones only partly written.
     */
    private fun savePadLocked(db: SQLiteDatabase, bankId: Long, index: Int, pad: PadScene) {
        val whereArgs = arrayOf(bankId.toString(), index.toString())
        // Both deletes run even for an empty pad, so saving a default PadScene clears the slot.
        db.delete("parts", "bank_id = ? AND pad_index = ?", whereArgs)
        db.delete("pads", "bank_id = ? AND pad_index = ?", whereArgs)
        if (pad == PadScene()) return // an empty pad owns no rows
        // insertOrThrow fails with an SQLException if bankId names no bank, because parts and pads
        // reference banks(id).
        db.insertOrThrow("pads", null, ContentValues().apply {
            put("bank_id", bankId)
            put("pad_index", index)
            put("name", pad.name)
            put("color", pad.color)
        })
        // Each element's list position becomes its part_index. loadBank reads back only part
        // indices 0 to 3.
        pad.parts.forEachIndexed { partIndex, p ->
            db.insertOrThrow("parts", null, ContentValues().apply {
                put("bank_id", bankId)
                put("pad_index", index)
                put("part_index", partIndex)
                put("enabled", if (p.enabled) 1 else 0)
                put("soundfont", p.soundFont)
                put("sf_bank", p.bank)
                put("sf_program", p.program)
                put("preset_name", p.presetName)
                put("volume", p.volume)
                put("pan", p.pan)
                put("mute", if (p.mute) 1 else 0)
                put("solo", if (p.solo) 1 else 0)
                put("eq_low", p.eqLow)
                put("eq_mid", p.eqMid)
                put("eq_mid_freq", p.eqMidFreq)
                put("eq_high", p.eqHigh)
                put("reverb_send", p.reverbSend)
                put("low_key", p.lowKey)
                put("high_key", p.highKey)
                put("transpose", p.transpose)
                put("comp_on", if (p.compOn) 1 else 0)
                put("comp_threshold", p.compThreshold)
                put("comp_ratio", p.compRatio)
                put("comp_attack", p.compAttack)
                put("comp_release", p.compRelease)
                put("comp_makeup", p.compMakeup)
                put("eq_mid_q", p.eqMidQ)
                put("chorus_mix", p.chorusMix)
                put("chorus_rate", p.chorusRate)
                put("chorus_depth", p.chorusDepth)
                put("delay_send", p.delaySend)
                put("trim", p.trim)
                // These two columns exist only after addInputColumns has run, which both onCreate
                // and the version 7 upgrade ensure.
                put("input_slot", p.inputSlot)
                put("input_channel", p.inputChannel)
            })
        }
    }

    /** Adds the song-track columns to an existing `songs` table (database version 6). */
    private fun addTrackColumns(db: SQLiteDatabase) {
        // Precondition: songs exists and has none of these columns. onCreate and the version 6
        // upgrade each reach this once.
        db.execSQL("ALTER TABLE songs ADD COLUMN track_file TEXT")
        db.execSQL("ALTER TABLE songs ADD COLUMN track_start INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE songs ADD COLUMN track_level REAL NOT NULL DEFAULT 0")
    }

    /**
     * In songs, ON DELETE SET NULL keeps a song when its bank is deleted but clears its bank_id.
     * The (setlist_id, position) key allows one song per slot.
     */
    private fun createSetlistTables(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS setlists (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                name TEXT NOT NULL,
                position INTEGER NOT NULL)""",
        )
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS songs (
                setlist_id INTEGER NOT NULL REFERENCES setlists(id) ON DELETE CASCADE,
                position INTEGER NOT NULL,
                name TEXT NOT NULL,
                bank_id INTEGER REFERENCES banks(id) ON DELETE SET NULL,
                main_pad INTEGER NOT NULL,
                second_pad INTEGER NOT NULL,
                transpose INTEGER NOT NULL,
                master REAL,
                bpm REAL,
                song_key TEXT NOT NULL,
                notes TEXT NOT NULL,
                PRIMARY KEY (setlist_id, position))""",
        )
    }

    /**
     * The correlated subquery counts each setlist's songs, and gives 0 for an empty setlist.
     */
    fun listSetlists(): List<SetlistSummary> = readableDatabase.rawQuery(
        "SELECT s.id, s.name, (SELECT COUNT(*) FROM songs WHERE setlist_id = s.id) " +
            "FROM setlists s ORDER BY s.position, s.id",
        null,
    ).use { c ->
        buildList { while (c.moveToNext()) add(SetlistSummary(c.getLong(0), c.getString(1), c.getInt(2))) }
    }

    fun createSetlist(name: String, songs: List<Song> = emptyList()): Long {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // The next position is computed inside the transaction, as in createBank: an empty
            // table gives position 0.
            val position = db.rawQuery("SELECT COALESCE(MAX(position), -1) + 1 FROM setlists", null)
                .use { c -> c.moveToFirst(); c.getInt(0) }
            val id = db.insertOrThrow("setlists", null, ContentValues().apply {
                put("name", name)
                put("position", position)
            })
            // Songs are written under the new id in the same transaction, so a failed song insert
            // also rolls back the setlist row.
            saveSongsLocked(db, id, songs)
            db.setTransactionSuccessful()
            return id
        } finally {
            db.endTransaction()
        }
    }

    fun renameSetlist(id: Long, name: String) {
        writableDatabase.update(
            "setlists", ContentValues().apply { put("name", name) }, "id = ?", arrayOf(id.toString()),
        )
    }

    /**
     * The foreign-key cascade removes the setlist's songs with it.
     */
    fun deleteSetlist(id: Long) {
        writableDatabase.delete("setlists", "id = ?", arrayOf(id.toString()))
    }

    /** Copies a setlist's songs into a new one named [newName]. */
    fun duplicateSetlist(id: Long, newName: String): Long {
        // The source is loaded outside the transaction that createSetlist opens; only the copy is
        // atomic.
        val source = checkNotNull(loadSetlist(id)) { "setlist $id not found" }
        return createSetlist(newName, source.songs)
    }

    /** Full set list, or null when the id does not exist anymore. */
    fun loadSetlist(id: Long): Setlist? {
        // A missing setlist returns null before its songs are read.
        val db = readableDatabase
        val name = db.rawQuery("SELECT name FROM setlists WHERE id = ?", arrayOf(id.toString()))
            .use { c -> if (c.moveToFirst()) c.getString(0) else null } ?: return null
        val songs = db.rawQuery(
            "SELECT * FROM songs WHERE setlist_id = ? ORDER BY position",
            arrayOf(id.toString()),
        ).use { c ->
            buildList {
                while (c.moveToNext()) {
                    // bank_id is nullable because deleting a bank sets it to NULL, and a NULL
                    // column maps to a null bankId.
                    val bankIndex = c.getColumnIndexOrThrow("bank_id")
                    add(
                        Song(
                            name = c.getString(c.getColumnIndexOrThrow("name")),
                            bankId = if (c.isNull(bankIndex)) null else c.getLong(bankIndex),
                            mainPad = c.intColumn("main_pad").coerceIn(0, 15),
                            secondPad = c.intColumn("second_pad").coerceIn(-1, 15),
                            transpose = c.intColumn("transpose").coerceIn(-24, 24),
                            master = c.nullableFloat("master"),
                            bpm = c.nullableFloat("bpm"),
                            key = c.getString(c.getColumnIndexOrThrow("song_key")),
                            notes = c.getString(c.getColumnIndexOrThrow("notes")),
                            trackFile = run {
                                // track_file is NULL for songs without a track.
                                val i = c.getColumnIndexOrThrow("track_file")
                                if (c.isNull(i)) null else c.getString(i)
                            },
                            trackStart = TrackStart.of(c.intColumn("track_start")),
                            trackLevelDb = c.getFloat(c.getColumnIndexOrThrow("track_level"))
                                .coerceIn(-30f, 6f),
                        ),
                    )
                }
            }
        }
        // Songs come back in position order, which saveSongsLocked numbers 0 to n-1.
        return Setlist(id, name, songs)
    }

    /** NULL reads as null rather than 0.0. */
    private fun android.database.Cursor.nullableFloat(column: String): Float? {
        val index = getColumnIndexOrThrow(column)
        return if (isNull(index)) null else getFloat(index)
    }

    /** Replaces the whole song list of a setlist atomically. */
    fun saveSongs(setlistId: Long, songs: List<Song>) {
        // The delete and all the inserts commit together, so readers never see a partly replaced
        // list.
        val db = writableDatabase
        db.beginTransaction()
        try {
            saveSongsLocked(db, setlistId, songs)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Existing rows are deleted first, because reinserting at the same (setlist_id, position)
     * would otherwise violate the primary key. List order becomes position 0, 1, 2 and so on.
     */
    private fun saveSongsLocked(db: SQLiteDatabase, setlistId: Long, songs: List<Song>) {
        db.delete("songs", "setlist_id = ?", arrayOf(setlistId.toString()))
        songs.forEachIndexed { index, song ->
            db.insertOrThrow("songs", null, ContentValues().apply {
                put("setlist_id", setlistId)
                put("position", index)
                put("name", song.name)
                // Nulls are written with putNull explicitly, so the nullable columns store NULL
                // and loadSetlist reads null back.
                if (song.bankId != null) put("bank_id", song.bankId) else putNull("bank_id")
                put("main_pad", song.mainPad)
                put("second_pad", song.secondPad)
                put("transpose", song.transpose)
                if (song.master != null) put("master", song.master) else putNull("master")
                if (song.bpm != null) put("bpm", song.bpm) else putNull("bpm")
                put("song_key", song.key)
                put("notes", song.notes)
                if (song.trackFile != null) put("track_file", song.trackFile) else putNull("track_file")
                // Only the TrackStart id is stored; loadSetlist rebuilds the value through
                // TrackStart.of.
                put("track_start", song.trackStart.id)
                put("track_level", song.trackLevelDb)
            })
        }
    }

    /** Number of songs that have a track file attached. */
    fun songsWithTrack(): Int = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM songs WHERE track_file IS NOT NULL", null,
    ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

    /**
     * moveToFirst returns true only when at least one song references the file, and LIMIT 1 stops
     * after the first match.
     */
    fun trackFileInUse(file: String): Boolean = readableDatabase.rawQuery(
        "SELECT 1 FROM songs WHERE track_file = ? LIMIT 1", arrayOf(file),
    ).use { c -> c.moveToFirst() }

    /** Distinct SoundFonts feeding an enabled part of a bank. */
    fun bankSoundFonts(bankId: Long): Set<String> = readableDatabase.rawQuery(
        "SELECT DISTINCT soundfont FROM parts WHERE bank_id = ? AND enabled = 1 AND soundfont IS NOT NULL",
        arrayOf(bankId.toString()),
    ).use { c -> buildSet { while (c.moveToNext()) add(c.getString(0)) } }

    /**
     * Inserts a new bank named [name] holding [pads], storing exactly what it is given.
     * One transaction, so a bank never lands half-written.
     */
    fun createBankWithPads(name: String, pads: List<PadScene>): Long {
        // createBank and every savePadLocked call share this connection's transaction.
        val db = writableDatabase
        db.beginTransaction()
        try {
            val bankId = createBank(name)
            // Pads equal to a default PadScene are skipped, and each pad's list position becomes
            // its pad_index.
            pads.forEachIndexed { i, pad -> if (pad != PadScene()) savePadLocked(db, bankId, i, pad) }
            db.setTransactionSuccessful()
            return bankId
        } finally {
            db.endTransaction()
        }
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException when the column is missing, so a
     * schema without a column fails loudly instead of reading the wrong field.
     */
    private fun android.database.Cursor.intColumn(column: String) =
        getInt(getColumnIndexOrThrow(column))

    private fun android.database.Cursor.floatColumn(column: String) =
        getFloat(getColumnIndexOrThrow(column))

    /**
     * Columns are looked up by name, so the SELECT * column order does not matter. Only inputSlot
     * (0..4) and inputChannel (0..16) are clamped; other values pass through as stored.
     */
    private fun readPart(c: android.database.Cursor) = PartConfig(
        enabled = c.intColumn("enabled") != 0,
        soundFont = c.getColumnIndexOrThrow("soundfont").let { i ->
            if (c.isNull(i)) null else c.getString(i)
        },
        bank = c.intColumn("sf_bank"),
        program = c.intColumn("sf_program"),
        presetName = c.getString(c.getColumnIndexOrThrow("preset_name")),
        volume = c.floatColumn("volume"),
        pan = c.floatColumn("pan"),
        mute = c.intColumn("mute") != 0,
        solo = c.intColumn("solo") != 0,
        eqLow = c.floatColumn("eq_low"),
        eqMid = c.floatColumn("eq_mid"),
        eqMidFreq = c.floatColumn("eq_mid_freq"),
        eqHigh = c.floatColumn("eq_high"),
        reverbSend = c.floatColumn("reverb_send"),
        lowKey = c.intColumn("low_key"),
        highKey = c.intColumn("high_key"),
        transpose = c.intColumn("transpose"),
        compOn = c.intColumn("comp_on") != 0,
        compThreshold = c.floatColumn("comp_threshold"),
        compRatio = c.floatColumn("comp_ratio"),
        compAttack = c.floatColumn("comp_attack"),
        compRelease = c.floatColumn("comp_release"),
        compMakeup = c.floatColumn("comp_makeup"),
        eqMidQ = c.floatColumn("eq_mid_q"),
        chorusMix = c.floatColumn("chorus_mix"),
        chorusRate = c.floatColumn("chorus_rate"),
        chorusDepth = c.floatColumn("chorus_depth"),
        delaySend = c.floatColumn("delay_send"),
        trim = c.floatColumn("trim"),
        inputSlot = c.intColumn("input_slot").coerceIn(0, 4),
        inputChannel = c.intColumn("input_channel").coerceIn(0, 16),
    )

    /** Copies the database file to [target], retrying until the copy passes the health check. */
    @Synchronized
    fun snapshotTo(target: File) {
        // @Synchronized serialises snapshots made through this instance; writes from other threads
        // are not blocked by it.
        val db = writableDatabase
        for (attempt in 0 until 3) {
            db.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null).use { it.moveToFirst() }
            // An existing target is overwritten on each attempt.
            File(db.path).copyTo(target, overwrite = true)
            // The first copy that DatabaseGuard.healthy accepts ends the method. After three
            // rejected copies, an IOException is thrown.
            if (DatabaseGuard.healthy(target)) return
        }
        throw IOException("copia do banco de dados inconsistente")
    }

    companion object {
        /**
         * The default name passed to the constructor, so other names give separate databases with
         * the same schema.
         */
        const val DB_NAME = "stage.db"
        // v6 adds per-song audio-track columns (track_* on `songs`).
        // v7 adds per-part input routing (input_slot / input_channel on `parts`).
        const val VERSION = 7
    }
}
