package com.maven.mavenflip.viewmodel

import androidx.lifecycle.MutableLiveData
import com.maven.mavenflip.model.Videoteca
import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

/** Posts the video library's videos, or null when the request fails. */
class GetVideotecaCallback(private val data: MutableLiveData<List<Videoteca>>) : Callback<List<Videoteca>> {

    override fun onResponse(response: Response<List<Videoteca>>?, retrofit: Retrofit?) {
        data.postValue(response?.body())
    }

    override fun onFailure(t: Throwable?) {
        data.postValue(null)
    }
}
