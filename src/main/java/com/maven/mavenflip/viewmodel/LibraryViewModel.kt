/*
 * Fetches library data: covers, events, event editions, books and free-text search results. Each
 * method reads its endpoint URL from a string resource and passes it, with the caller's values, to
 * the matching MavenFlipApp service call. The call is enqueued asynchronously with a named
 * callback that holds the new MutableLiveData. That LiveData is returned at once.
 */
package com.maven.mavenflip.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflip.LibraryBookItem
import com.maven.mavenflip.model.neoflip.LibraryEventEditionItem
import com.maven.mavenflip.model.neoflip.LibraryEventItem
import com.maven.mavenflip.model.neoflip.LibrarySearch
import com.maven.mavenflip.util.DateUtil
import java.util.Date

class LibraryViewModel(application: Application): AndroidViewModel(application) {

    fun getLibraryCover(cd: String): LiveData<List<LibraryEventEditionItem>> {
        val data = MutableLiveData<List<LibraryEventEditionItem>>()
        val neoFlipUrlAcervoCapa = getApplication<Application>().resources.getString(R.string.neoFlipUrlAcervoCapa)
        MavenFlipApp.getService(1, getApplication()).getLibraryCover(cd, neoFlipUrlAcervoCapa).enqueue(GetLibraryCoverCallback(data))
        return data
    }
    fun getLibraryEvent(cd: String): LiveData<List<LibraryEventItem>> {
        val data = MutableLiveData<List<LibraryEventItem>>()
        val neoFlipUrlAcervoEventos = getApplication<Application>().resources.getString(R.string.neoFlipUrlAcervoEventos)
        MavenFlipApp.getService(1, getApplication()).getLibraryEvent(cd, neoFlipUrlAcervoEventos).enqueue(GetLibraryEventCallback(data))
        return data
    }
    fun getLibraryEventEdition(cd: String, idEvent: Int): LiveData<List<LibraryEventEditionItem>>   {
        val data = MutableLiveData<List<LibraryEventEditionItem>>()
        val neoFlipUrlAcervoEventosEdicoes = getApplication<Application>().resources.getString(R.string.neoFlipUrlAcervoEventosEdicoes)
        // idEvent picks the event whose editions are requested; cd and the endpoint URL go with
        // it.
        MavenFlipApp.getService(1, getApplication()).getLibraryEventEdition(cd, idEvent, neoFlipUrlAcervoEventosEdicoes).enqueue(GetLibraryEventEditionCallback(data))
return data
    }
    /**
     * group defaults to null, so callers that do not group results can leave it out.
     */
    fun getLibraryFreeSearch(
        ep: String?, cd: String?,
        keyWord: String,
        exactKeyword: String?,
        exactKeywords: String?,
        removeKeyword: String?,
        page: Int,
        order: String?,
        books: String?,
        startDate: Date?,
        endDate: Date?,
        ed: String?,
        group: String? = null,
    ): LiveData<LibrarySearch> {
        val data = MutableLiveData<LibrarySearch>()
        val neoFlipUrlAcervoPesquisa = getApplication<Application>().resources.getString(R.string.neoFlipUrlAcervoPesquisa)
        // Dates are widened to whole days: the start gets " 00:00" and the end gets " 23:59" after
        // DateUtil.formatServiceDefault. A null date stays null.
        val startDateString = startDate?.let { "${DateUtil.formatServiceDefault(it)} 00:00"}
        val endDateString = endDate?.let { "${DateUtil.formatServiceDefault(it)} 23:59"}
        // The service takes the arguments in a different order from this method's parameters, with
        // the URL between the dates and keyWord, so any reordering must follow the service
        // signature.
        MavenFlipApp.getService(1, getApplication()).getLibraryFreeSearch(
            ep, cd,
            page, order, books,
            startDateString, endDateString,
            neoFlipUrlAcervoPesquisa,
            keyWord, exactKeyword, exactKeywords, removeKeyword, ed, group
        ).enqueue(GetLibraryFreeSearchCallback(data))
        return data
    }
    fun getBooks(cd: String): LiveData<List<LibraryBookItem>> {
        val data = MutableLiveData<List<LibraryBookItem>>()
        val neoFlipUrlAcervoCadernos = getApplication<Application>().resources.getString(R.string.neoFlipUrlAcervoCadernos)
        // Follows the same pattern as getLibraryCover, using the neoFlipUrlAcervoCadernos
        // endpoint.
        MavenFlipApp.getService(1, getApplication()).getBooks(cd, neoFlipUrlAcervoCadernos).enqueue(GetBooksCallback(data))
        return data
    }
}
