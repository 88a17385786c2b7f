package com.maven.mavenflip.viewmodel

import androidx.lifecycle.MutableLiveData
import com.maven.mavenflip.model.neoflip.LibraryBookItem
import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

/** Posts the library's sections (cadernos), or null when the request fails. */
class GetBooksCallback(private val data: MutableLiveData<List<LibraryBookItem>>) : Callback<List<LibraryBookItem>> {

    override fun onResponse(response: Response<List<LibraryBookItem>>?, retrofit: Retrofit?) {
        data.postValue(response?.body())
    }

    override fun onFailure(t: Throwable?) {
        data.postValue(null)
    }
}
