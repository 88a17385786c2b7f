package com.maven.mavenflip.viewmodel

import androidx.lifecycle.MutableLiveData
import com.maven.mavenflip.model.neoflip.LibrarySearch
import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

/** Posts a page of library search results, or null when the request fails. */
class GetLibraryFreeSearchCallback(private val data: MutableLiveData<LibrarySearch>) : Callback<LibrarySearch> {

    override fun onResponse(response: Response<LibrarySearch>?, retrofit: Retrofit?) {
        data.postValue(response?.body())
    }

    override fun onFailure(t: Throwable?) {
        data.postValue(null)
    }
}
