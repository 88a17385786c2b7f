package com.maven.mavenflip.viewmodel

import androidx.lifecycle.MutableLiveData
import com.squareup.okhttp.ResponseBody
import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

/** Posts the page's text (text/plain) read from the service, or null when the request fails. */
class GetPageTextCallback(private val data: MutableLiveData<String>) : Callback<ResponseBody> {

    override fun onResponse(response: Response<ResponseBody>?, retrofit: Retrofit?) {
        val body = response?.body()
        data.postValue(body?.string())
    }

    override fun onFailure(t: Throwable?) {
        data.postValue(null)
    }
}
