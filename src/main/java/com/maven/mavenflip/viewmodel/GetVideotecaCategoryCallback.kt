package com.maven.mavenflip.viewmodel

import androidx.lifecycle.MutableLiveData
import com.maven.mavenflip.model.VideotecaCategory
import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

/** Posts the video library's categories, or null when the request fails. */
class GetVideotecaCategoryCallback(private val data: MutableLiveData<List<VideotecaCategory>>) : Callback<List<VideotecaCategory>> {

    override fun onResponse(response: Response<List<VideotecaCategory>>?, retrofit: Retrofit?) {
        data.postValue(response?.body())
    }

    override fun onFailure(t: Throwable?) {
        data.postValue(null)
    }
}
