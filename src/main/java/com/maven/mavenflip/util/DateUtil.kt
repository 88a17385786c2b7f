package com.maven.mavenflip.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Date texts of the screens, in Brazilian Portuguese. Issue dates are UTC midnights, so every
 * format and parse here works in UTC and an edition never shows the day before.
 */
object DateUtil {

    private val locale = Locale("pt", "BR")

    private fun format(pattern: String, date: Date): String {
        val formatter = SimpleDateFormat(pattern, locale)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter.format(date)
    }

    /** "2024-03-01", the form the services take. */
    fun formatServiceDefault(date: Date): String = format("yyyy-MM-dd", date)

    /** "01/03/2024" */
    fun formatDefault(date: Date): String = format("dd/MM/yyyy", date)

    /** "sexta-feira, 1 de março de 2024" */
    fun formatFullDate(date: Date): String = format("EEEE, d 'de' MMMM 'de' yyyy", date)

    /** "1 de março de 2024", the date under a cover. */
    fun formatCoverDate(date: Date): String = format("d 'de' MMMM 'de' yyyy", date)

    /** "Março de 2024" */
    fun formatMonthExtendedYear(date: Date): String =
        format("MMMM 'de' yyyy", date).replaceFirstChar { it.titlecase(locale) }

    /** Reads "dd/MM/yyyy"; null when the text is not such a date. */
    fun getDate(text: String): Date? {
        val parser = SimpleDateFormat("dd/MM/yyyy", locale)
        parser.timeZone = TimeZone.getTimeZone("UTC")
        parser.isLenient = false
        return try {
            parser.parse(text)
        } catch (e: ParseException) {
            null
        }
    }
}
