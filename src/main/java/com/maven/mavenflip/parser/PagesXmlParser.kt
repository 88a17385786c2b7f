/*
 * Builds one Issue in a single forward pass of pull events, using the readXml, readPublish,
 * readIssue and attribute helpers of IssuesXmlParser.kt. The last publication and the open page
 * are kept as context, so each link or video joins the page whose start tag came last. Index page
 * numbers are resolved only after the pass, so an index may appear before or after its page.
 */
package com.maven.mavenflip.parser

import com.maven.mavenflip.model.Gallery
import com.maven.mavenflip.model.Index
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Link
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.model.Publish
import com.maven.mavenflip.model.Video
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream

/**
 * Reads the first issue of the publish service's XML with its pages (links, videos, text URL; cd and
 * ed set on each page) and its index, whose numberPage is the 1-based position of its page. With no
 * issue in the document, the result has no ed and empty lists.
 */
class PagesXmlParser {

    fun parseXml(input: InputStream): Issue {
        // Stays null until the first issue start tag; publication tags count only before it, and
        // index and page tags only after it.
        var issue: Issue? = null
        val pages = ArrayList<Page>()
        val indexes = ArrayList<Index>()
        readXml(input) { parser ->
            var publish: Publish? = null
            // Set at a page start tag and cleared at its end tag, so a link or video outside any
            // page is dropped.
            var page: Page? = null
            var event = parser.eventType
            // Labeled so the issue end tag can leave the loop; without the break, pages of later
            // issues would be added with the first issue's cd and ed.
            loop@ while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    when (parser.name) {
                        "publication" -> if (issue == null) publish = readPublish(parser)
                        "issue" -> if (issue == null) issue = readIssue(parser, publish)
                        "index" -> if (issue != null) indexes.add(Index().apply {
                            pageId = parser.intAttr("pageId")
                            title = parser.attr("title")
                        })
                        "page" -> issue?.let {
                            // Added to pages at once, so the links and videos that follow fill the
                            // list object already held there.
                            page = readPage(parser, it).also { p -> pages.add(p) }
                        }
                        "link" -> page?.links?.add(Link().apply {
                            x = parser.floatAttr("x")
                            y = parser.floatAttr("y")
                            width = parser.intAttr("width")
                            height = parser.intAttr("height")
                            href = parser.attr("href")
                            icon = parser.attr("icon")?.takeIf { it.isNotEmpty() }
                        })
                        "video" -> page?.videos?.add(Video().apply {
                            dbId = parser.intAttr("id")
                            x = parser.floatAttr("x")
                            y = parser.floatAttr("y")
                            width = parser.intAttr("width")
                            height = parser.intAttr("height")
                            href = parser.attr("href")
                            icon = parser.attr("icon")?.takeIf { it.isNotEmpty() }
                            video_id = parser.attr("videoId")
                            // Without online="1" (a stream) the video is a file of the edition,
                            // stored by the download and played from the device when there.
                            online = parser.attr("online")?.toIntOrNull() ?: 0
                        })
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    when (parser.name) {
                        "page" -> page = null
                        "issue" -> if (issue != null) break@loop
                    }
                }
                event = parser.next()
            }
        }
        // Example: pages with ids 40, 41, 42 and an index with pageId 41 give numberPage 2; a
        // pageId matching no page gives -1 + 1 = 0.
        indexes.forEach { index ->
            index.numberPage = pages.indexOfFirst { it.pageId == index.pageId } + 1
        }
        return (issue ?: Issue()).apply {
            this.pages = pages
            this.indexes = indexes
        }
    }

    /**
     * cd and ed come from the issue, which readIssue took from the enclosing publication when
     * there was one; galleries stay empty here.
     */
    private fun readPage(parser: XmlPullParser, issue: Issue) = Page().apply {
        pageId = parser.intAttr("id")
        pageNumber = parser.intAttr("number")
        cd = issue.cd
        ed = issue.ed
        pdf = parser.attr("pdf")
        image = parser.attr("image")
        thumb = parser.attr("thumb")
        textURL = parser.attr("text")
        width = parser.intAttr("width")
        height = parser.intAttr("height")
        links = ArrayList<Link>()
        videos = ArrayList<Video>()
        galleries = ArrayList<Gallery>()
    }
}
