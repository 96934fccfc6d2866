package com.peldavo.claw

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * The committed R.java is compiled as it is and public.xml pins each resource to its id there: every
 * resource defined under src/main/res must carry the same id in aapt's generated R as in the committed R.
 * (aapt's R also lists the libraries' resources, which the committed R does not hold.)
 */
class ResourceIdsTest {

    @Test
    fun everyAppResourceHasItsCommittedId() {
        val defined = appResources()
        assertTrue("no resources found under src/main/res", defined.isNotEmpty())
        val mismatches = defined.mapNotNull { (type, field) ->
            val aapt = idOf("com.peldavo.claw.aapt.R", type, field)
                ?: return@mapNotNull "$type.$field is missing from aapt's R"
            when (val committed = idOf("com.peldavo.claw.R", type, field)) {
                null -> "$type.$field is missing from the committed R"
                aapt -> null
                else -> "$type.$field: aapt 0x%08x, committed 0x%08x".format(aapt, committed)
            }
        }
        assertEquals("", mismatches.joinToString("\n"))
    }

    /** Each R.<type>.<name> that the compiled main code names (kotlinc's sourceDirs in the pom, every .java) is defined here. */
    @Test
    fun everyResourceTheCodeNamesIsTheApps() {
        val pom = File("pom.xml").readText().substringBefore("</sourceDirs>")
        val roots = Regex("<sourceDir>(.*?)</sourceDir>").findAll(pom).map {
            File(it.groupValues[1].replace("\${src}", "src/main/java/com/peldavo/claw").replace("\${project.basedir}/", ""))
        }
        val sources = roots.flatMap { it.walk() }.filter { it.extension == "kt" } +
            File("src/main/java").walk().filter { it.extension == "java" }
        val defined = appResources()
        val missing = sources.flatMap { file ->
            Regex("""(?<![\w.])R\.(\w+)\.(\w+)""").findAll(file.readText())
                .map { it.groupValues[1] to it.groupValues[2] }
                .filter { it !in defined && idOf("com.peldavo.claw.R", it.first, it.second) != null }
                .map { "R.${it.first}.${it.second} (${file.name})" }
        }.toSortedSet()
        assertEquals("", missing.joinToString("\n"))
    }

    private fun idOf(rClass: String, type: String, field: String): Int? = runCatching {
        Class.forName("$rClass\$$type").getField(field).getInt(null)
    }.getOrNull()

    /** (type, field) of each resource under src/main/res: values entries and one per file elsewhere; none defined twice in one folder. */
    private fun appResources(): Set<Pair<String, String>> {
        val out = sortedSetOf<Pair<String, String>>(compareBy({ it.first }, { it.second }))
        File("src/main/res").listFiles()!!.forEach { dir ->
            val inDir = mutableSetOf<Pair<String, String>>()
            val dirType = dir.name.substringBefore('-')
            dir.listFiles()!!.forEach { file ->
                if (dirType != "values") {
                    out += dirType to file.name.substringBefore('.')
                } else if (file.name != "public.xml") {
                    val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).documentElement
                    val nodes = root.childNodes
                    for (i in 0 until nodes.length) {
                        val e = nodes.item(i) as? Element ?: continue
                        val type = when (e.tagName) {
                            "item" -> e.getAttribute("type")
                            "string-array", "integer-array" -> "array"
                            "declare-styleable", "eat-comment", "skip" -> continue
                            else -> e.tagName
                        }
                        val entry = type to e.getAttribute("name").replace('.', '_')
                        assertTrue("${entry.first}.${entry.second} is defined twice in ${dir.name}", inDir.add(entry))
                        out += entry
                    }
                }
            }
        }
        return out
    }
}
