package com.maven.mavenflip.model.neoflip

import android.os.Parcel
import android.os.Parcelable
import androidx.core.text.HtmlCompat
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * An article of an edition in text mode, read from the articles XML, cached as JSON and handed to
 * the detail screen as a Parcelable. text is HTML; ed is the article's section (editoria).
 */
@kotlinx.serialization.Serializable
@Root(name = "subject", strict = false)
class Subject() : Parcelable {
    @field:Element(name = "page", required = false) var page: String? = null
    @field:Element(name = "ed", required = false) var ed: String? = null
    @field:Element(name = "title", required = false) var title: String? = null
    @field:Element(name = "text", required = false) var text: String? = null
    @field:Element(name = "author", required = false) var author: String? = null
    @field:Element(name = "email", required = false) var email: String? = null

    val textFormatted: CharSequence
        get() = HtmlCompat.fromHtml(text ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)

    private constructor(parcel: Parcel) : this() {
        page = parcel.readString()
        ed = parcel.readString()
        title = parcel.readString()
        text = parcel.readString()
        author = parcel.readString()
        email = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        listOf(page, ed, title, text, author, email).forEach { dest.writeString(it) }
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Subject> {
            override fun createFromParcel(parcel: Parcel) = Subject(parcel)
            override fun newArray(size: Int) = arrayOfNulls<Subject>(size)
        }
    }
}
