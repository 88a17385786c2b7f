package com.maven.mavenflip.viewmodel

import androidx.lifecycle.MutableLiveData
import com.maven.mavenflip.model.neoflip.LibraryEventEditionItem
import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

/** Posts the editions of a library event; an empty list when the request fails or the body is empty. */
class GetLibraryEventEditionCallback(private val data: MutableLiveData<List<LibraryEventEditionItem>>) : Callback<List<LibraryEventEditionItem>> {

    override fun onResponse(response: Response<List<LibraryEventEditionItem>>?, retrofit: Retrofit?) {
        data.postValue(response?.body() ?: emptyList())
    }

    override fun onFailure(t: Throwable?) {
        data.postValue(emptyList())
    }
}
