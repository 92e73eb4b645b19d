// Part of the stand-in for Sharp (com.pixplicity.sharp, not served): reads an SVG document into a
// tree of elements with their attributes, style="" declarations folded in.
package com.pixplicity.sharp

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader

/** One SVG element: its local name, attributes (style="" declarations included) and children. */
internal class SvgNode(val name: String, val attributes: Map<String, String>) {
    val children = mutableListOf<SvgNode>()
    val text = StringBuilder()

    operator fun get(attribute: String): String? = attributes[attribute]
}

internal class SvgDocument(val root: SvgNode, private val byId: Map<String, SvgNode>) {

    /** The element with id [id] (a leading '#' is ignored). */
    fun find(id: String): SvgNode? = byId[id.removePrefix("#")]

    companion object {
        fun parse(source: String): SvgDocument {
            val parser = Xml.newPullParser()
            // With namespaces off, elements and attributes are matched by their spelling after any
            // prefix, and only the literal name xlink:href is renamed; SVG matches them by
            // namespace instead.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            val byId = HashMap<String, SvgNode>()
            val stack = ArrayDeque<SvgNode>()
            var root: SvgNode? = null
            try {
                parser.setInput(StringReader(source))
                var event = parser.eventType
                while (event != XmlPullParser.END_DOCUMENT) {
                    when (event) {
                        XmlPullParser.START_TAG -> {
                            val node = SvgNode(localName(parser.name), readAttributes(parser))
                            // A repeated id points to its last element here, whereas in the SVG
                            // DOM the first one wins.
                            node["id"]?.let { byId[it] = node }
                            stack.lastOrNull()?.children?.add(node)
                            if (root == null) root = node
                            stack.addLast(node)
                        }
                        XmlPullParser.TEXT -> stack.lastOrNull()?.text?.append(parser.text)
                        XmlPullParser.END_TAG -> stack.removeLastOrNull()
                    }
                    event = parser.next()
                }
            } catch (e: Exception) {
                throw SvgParseException("Not a well-formed SVG document", e)
            }
            val svg = root
            if (svg == null || svg.name != "svg")
                throw SvgParseException("The document's root element is not <svg>")
            return SvgDocument(svg, byId)
        }

        private fun localName(name: String) = name.substringAfter(':')

        private fun readAttributes(parser: XmlPullParser): Map<String, String> {
            val attributes = LinkedHashMap<String, String>()
            for (i in 0 until parser.attributeCount) {
                val name = parser.getAttributeName(i)
                val value = parser.getAttributeValue(i).trim()
                attributes[if (name == "xlink:href") "href" else name] = value
            }
            // Declarations in style="" win over presentation attributes.
            attributes["style"]?.split(';')?.forEach { declaration ->
                val colon = declaration.indexOf(':')
                if (colon > 0)
                    attributes[declaration.substring(0, colon).trim()] = declaration.substring(colon + 1).trim()
            }
            return attributes
        }
    }
}
