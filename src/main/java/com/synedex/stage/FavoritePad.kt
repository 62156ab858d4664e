package com.synedex.stage

/**
 * A pad saved as a Favorite, identified by the `key` `"bankId:pad"`. Names and
 * color are a snapshot for display.
 *
 * Serialized as `"bankId:pad,…"`. Pure: no Android.
 */
data class FavoritePad(
    val bankId: Long,
    val pad: Int,
    val bankName: String = "",
    val padName: String = "",
    val color: Int = 0,
) {
    val key: String get() = "$bankId:$pad"

    companion object {
        /** Maximum number of favorites. */
        const val MAX = 8

        /** Serializes the keys, comma-separated. */
        fun encode(list: List<FavoritePad>): String =
            list.joinToString(",") { it.key }

        /** Tolerant to a corrupt/empty value: ignores invalid tokens and duplicates, caps at MAX. */
        fun decode(text: String?): List<FavoritePad> {
            val out = ArrayList<FavoritePad>()
            for (token in (text ?: "").split(',')) {
                val p = token.trim().split(':')
                // Each token needs exactly one colon: "3:5" is kept, "3:5:1" or "3" is skipped.
                if (p.size != 2) continue
                // Bank ids must be positive and pads 0..15; other tokens are skipped.
                val b = p[0].toLongOrNull()?.takeIf { it > 0 } ?: continue
                val i = p[1].toIntOrNull()?.takeIf { it in 0..15 } ?: continue
                // Decoded entries carry only ids; names and color keep their defaults.
                out.add(FavoritePad(b, i))
            }
            // Dedup keeps the first occurrence, then entries beyond MAX are dropped.
            return out.distinctBy { it.key }.take(MAX)
        }

        /**
         * Toggles a pad in the set. Returns the new list (removes if present;
         * else adds at the end), or null if it didn't fit (full).
         */
        fun toggle(list: List<FavoritePad>, bankId: Long, pad: Int): List<FavoritePad>? {
            val idx = list.indexOfFirst { it.bankId == bankId && it.pad == pad }
            // Removes every entry with this bank and pad, so duplicates go too.
            if (idx >= 0) return list.filterNot { it.bankId == bankId && it.pad == pad }
            // Removing works even when full; only adding is refused.
            if (list.size >= MAX) return null
            return list + FavoritePad(bankId, pad)   // append at the end
        }
    }
}
