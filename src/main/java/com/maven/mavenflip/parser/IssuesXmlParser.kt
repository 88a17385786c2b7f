package com.maven.mavenflip.parser

import android.util.Xml
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Publish
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Reads the publish service's XML (publish > publication > issue) into issues, each with the cd and
 * id of its publication, and keeps the publications it met in [publications]. A broken document
 * gives what was read before the error.
 */
class IssuesXmlParser {

    var publications: MutableList<Publish> = ArrayList()
        private set

    fun parseXml(input: InputStream): MutableList<Issue> {
        val issues = ArrayList<Issue>()
        publications = ArrayList()
        readXml(input) { parser ->
            var publish: Publish? = null
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    when (parser.name) {
                        "publication" -> publish = readPublish(parser).also { publications.add(it) }
                        "issue" -> issues.add(readIssue(parser, publish))
                    }
                } else if (event == XmlPullParser.END_TAG && parser.name == "publication") {
                    publish = null
                }
                event = parser.next()
            }
        }
        return issues
    }
}

/** Runs block on a pull parser over input (UTF-8), stopping quietly at a malformed document. */
internal fun readXml(input: InputStream, block: (XmlPullParser) -> Unit) {
    try {
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(input, "UTF-8")
        block(parser)
    } catch (e: Exception) {
        android.util.Log.w("MavenFlipParser", "XML incompleto ou inválido", e)
    }
}

internal fun readPublish(parser: XmlPullParser) = Publish().apply {
    dbId = parser.intAttr("id")
    cd = parser.attr("cd")
    titulo = parser.attr("titulo")
    sobre = parser.attr("sobre")
}

internal fun readIssue(parser: XmlPullParser, publish: Publish?) = Issue().apply {
    cd = publish?.cd ?: parser.attr("cd")
    idPublish = publish?.dbId
    ed = parser.attr("ed")
    titulo = parser.attr("titulo")
    data = parseDate(parser.attr("data"))
    numero = parser.attr("numero")
    capaedicao = parser.attr("capa")
    linkshare = parser.attr("linkshare")
    acesso = parser.attr("acesso")
    especial = parser.attr("especial")
}

/** "yyyy-MM-dd" (UTC) in epoch milliseconds; 0 when missing or malformed. */
internal fun parseDate(value: String?): Long {
    if (value.isNullOrEmpty()) return 0
    return try {
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .parse(value)?.time ?: 0
    } catch (e: java.text.ParseException) {
        0
    }
}

internal fun XmlPullParser.attr(name: String): String? = getAttributeValue(null, name)

internal fun XmlPullParser.intAttr(name: String): Int = attr(name)?.trim()?.toIntOrNull() ?: 0

internal fun XmlPullParser.floatAttr(name: String): Float = attr(name)?.trim()?.toFloatOrNull() ?: 0f
