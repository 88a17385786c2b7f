package com.maven.mavenflip.viewmodel

import androidx.lifecycle.MutableLiveData
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.parser.PagesXmlParser
import com.squareup.okhttp.ResponseBody
import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

/**
 * Posts the issue read from the publish service with its pages and indexes, or null when there is
 * no issue or the request fails.
 */
class GetPagesCallback(private val data: MutableLiveData<Issue>) : Callback<ResponseBody> {

    override fun onResponse(response: Response<ResponseBody>?, retrofit: Retrofit?) {
        val body = response?.body()
        val issue = body?.let { PagesXmlParser().parseXml(it.byteStream()) }
        data.postValue(issue?.takeIf { it.ed != null })
    }

    override fun onFailure(t: Throwable?) {
        data.postValue(null)
    }
}
