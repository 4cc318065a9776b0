/*
 * Converts Chinese text between Simplified and Traditional script using prefix trees built from
 * text assets. It builds one tree per mode the first time that mode is used and caches it.
 * Conversion replaces the longest matching entry at each position. normalize changes only "zh"
 * text and takes the mode from the stored UI preference.
 */
package com.pelvatix.app

object ChineseScript {
    /**
     * Trie node. A non-null value marks the end of a key and holds its replacement text.
     */
    private class Node {
        var value: String? = null
        val children = HashMap<Char, Node>()
    }

    private val dictionaries = LinkedHashMap<String, Node>()

    @Synchronized
    private fun dictionary(mode: String): Node = dictionaries.getOrPut(mode) {
        val root = Node()
        // "traditional" loads the ST files, and any other mode loads the TS files. Phrases are
        // read after Characters, so a phrase line with the same key overwrites the character
        // value.
        val prefix = if (mode == "traditional") "ST" else "TS"
        listOf("${prefix}Characters.txt", "${prefix}Phrases.txt").forEach { file ->
            MurmurLibrary.context.assets.open("chinese/$file").bufferedReader(Charsets.UTF_8).useLines { lines ->
                for (line in lines) {
                    // Each usable line is a key, a tab, and then candidates. Blank lines, comment
                    // lines and lines without a tab are skipped.
                    if (line.isBlank() || line.startsWith('#')) continue
                    val fields = line.split('\t')
                    if (fields.size < 2) continue
                    var node = root
                    for (character in fields[0]) {
                        node = node.children.getOrPut(character) { Node() }
                    }
                    // Only the first space-separated candidate is kept.
                    node.value = fields[1].substringBefore(' ')
                }
            }
        }
        root
    }

    fun convert(text: String, mode: String): String {
        if (mode == "unchanged") return text
        require(mode == "simplified" || mode == "traditional")
        val root = dictionary(mode)
        val output = StringBuilder()
        var index = 0
        // This is a greedy longest match. If "AB" and "ABC" both have values and the text is
        // "ABD", the walk passes A and B, fails on D, and emits the value for "AB".
        while (index < text.length) {
            var node = root
            var cursor = index
            var consumed = index
            var replacement: String? = null
            while (cursor < text.length) {
                val child = node.children[text[cursor]] ?: break
                node = child
                cursor++
                child.value?.let {
                    replacement = it
                    consumed = cursor
                }
            }
            if (replacement != null) {
                output.append(replacement)
                index = consumed
            } else {
                // A character with no entry is copied unchanged.
                output.append(text[index])
                index++
            }
        }
        return output.toString()
    }

    fun normalize(text: String, language: String): String {
        if (language != "zh") return text
        val preference = UiPreferences.read()["chineseScript"] as String
        // Automatic mode converts to Simplified Chinese.
        return convert(text, if (preference == "auto") "simplified" else preference)
    }
}
