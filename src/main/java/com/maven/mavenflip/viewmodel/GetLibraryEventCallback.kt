package com.maven.mavenflip.viewmodel

import androidx.lifecycle.MutableLiveData
import com.maven.mavenflip.model.neoflip.LibraryEventItem
import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

/** Posts the library's events; an empty list when the request fails or the body is empty. */
class GetLibraryEventCallback(private val data: MutableLiveData<List<LibraryEventItem>>) : Callback<List<LibraryEventItem>> {

    override fun onResponse(response: Response<List<LibraryEventItem>>?, retrofit: Retrofit?) {
        data.postValue(response?.body() ?: emptyList())
    }

    override fun onFailure(t: Throwable?) {
        data.postValue(emptyList())
    }
}
