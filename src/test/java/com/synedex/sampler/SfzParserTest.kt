/*
 * Checks that SfzParser lets regions take opcodes from global and group headers unless they set
 * their own. It also covers the preprocessor: defines, includes through a callback, warnings for
 * missing includes, and a size budget on expanded text.
 */
package com.synedex.sampler

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SfzParserTest {
    @Test
    fun regionsInheritAndOverrideTheirHeaders() {
        val doc = SfzParser.parse(
            """
            <global> volume=-3
            <group> lokey=60 hikey=72
            <region> sample=a b.wav lokey=64 // comment
            <region> sample=c.wav
            """.trimIndent()
        )
        assertEquals(2, doc.regions.size)
        // The value keeps its space, and the trailing // comment is not part of lokey.
        assertEquals("a b.wav", doc.regions[0]["sample"])
        assertEquals("64", doc.regions[0]["lokey"])
        assertEquals("60", doc.regions[1]["lokey"])
        assertEquals("-3", doc.regions[1]["volume"])
    }

    @Test
    fun definesAndIncludesExpandAndMissingIncludesWarn() {
        val doc = SfzParser.parse(
            "#define \$KEY 62\n#include \"inc.sfz\"\n#include \"gone.sfz\"\n<region> sample=x.wav key=\$KEY",
            include = { if (it == "inc.sfz") "<group> amp_veltrack=50" else null },
        )
        assertEquals("62", doc.regions.single()["key"])
        assertEquals("50", doc.regions.single()["amp_veltrack"])
        assertTrue(doc.warnings.any { "gone.sfz" in it })

        // A 4 MiB line with no define, included six times through two levels, passes the 16 MiB
        // budget: the lines past it are left out with a warning.
        val big = "<region> sample=" + "a.".repeat(2 shl 20)
        val nested = SfzParser.parse("#include \"two.sfz\"\n".repeat(2), include = {
            if (it == "two.sfz") "#include \"big.sfz\"\n".repeat(3) else big
        })
        assertEquals(3, nested.regions.size)
        assertTrue(nested.warnings.any { "excede o limite" in it })
    }
}
