package com.maven.mavenflip.viewmodel

import androidx.lifecycle.MutableLiveData
import com.maven.mavenflip.model.Videoteca
import com.maven.mavenflip.model.VideotecaCategory
import com.maven.mavenflip.model.neoflip.CardClub
import com.maven.mavenflip.model.neoflip.CardClubUserData
import com.maven.mavenflip.model.neoflip.LibraryBookItem
import com.maven.mavenflip.model.neoflip.LibraryEventEditionItem
import com.maven.mavenflip.model.neoflip.LibraryEventItem
import com.maven.mavenflip.model.neoflip.LibrarySearch
import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

/** Posts the service's JSON body, or fallback when the request fails or the body is missing. */
open class BodyCallback<T>(private val data: MutableLiveData<T>, private val fallback: T? = null) : Callback<T> {

    override fun onResponse(response: Response<T>?, retrofit: Retrofit?) {
        data.postValue(response?.body() ?: fallback)
    }

    override fun onFailure(t: Throwable?) {
        data.postValue(fallback)
    }
}

/** The library's sections (cadernos), or null. */
typealias GetBooksCallback = BodyCallback<List<LibraryBookItem>>

/** The subscriber club's cards, or null. */
typealias GetCardClubCallback = BodyCallback<CardClub>

/** The club member's data, or null when the CPF is unknown or the request fails. */
typealias GetCardClubUserDataCallback = BodyCallback<CardClubUserData>

/** A page of library search results, or null. */
typealias GetLibraryFreeSearchCallback = BodyCallback<LibrarySearch>

/** The video library's videos, or null. */
typealias GetVideotecaCallback = BodyCallback<List<Videoteca>>

/** The video library's categories, or null. */
typealias GetVideotecaCategoryCallback = BodyCallback<List<VideotecaCategory>>

/** The library dashboard's cover editions, or an empty list. */
class GetLibraryCoverCallback(data: MutableLiveData<List<LibraryEventEditionItem>>) : BodyCallback<List<LibraryEventEditionItem>>(data, emptyList())

/** The library's events, or an empty list. */
class GetLibraryEventCallback(data: MutableLiveData<List<LibraryEventItem>>) : BodyCallback<List<LibraryEventItem>>(data, emptyList())

/** The editions of a library event, or an empty list. */
class GetLibraryEventEditionCallback(data: MutableLiveData<List<LibraryEventEditionItem>>) : BodyCallback<List<LibraryEventEditionItem>>(data, emptyList())
