package com.maven.mavenflip.viewmodel

import androidx.lifecycle.MutableLiveData
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.parser.IssuesXmlParser
import com.squareup.okhttp.ResponseBody
import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

/**
 * Posts the issues of the publish service's XML at the requested URL (a year's, say), or null when
 * the request fails.
 */
class GetIssuesByUrlCallback(private val data: MutableLiveData<List<Issue>>) : Callback<ResponseBody> {

    override fun onResponse(response: Response<ResponseBody>?, retrofit: Retrofit?) {
        val body = response?.body()
        data.postValue(body?.let { IssuesXmlParser().parseXml(it.byteStream()) })
    }

    override fun onFailure(t: Throwable?) {
        data.postValue(null)
    }
}

/** The issues of one year read from the publish service. */
typealias GetIssueYearCallback = GetIssuesByUrlCallback
