package com.maven.mavenflip.viewmodel

import androidx.lifecycle.MutableLiveData
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.parser.IssuesXmlParser
import com.squareup.okhttp.ResponseBody
import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

/**
 * Posts the first issue (with its publication's cd) read from the publish service, or null when
 * there is none or the request fails.
 */
class GetIssueCallback(private val data: MutableLiveData<Issue>) : Callback<ResponseBody> {

    override fun onResponse(response: Response<ResponseBody>?, retrofit: Retrofit?) {
        val body = response?.body()
        val issues = body?.let { IssuesXmlParser().parseXml(it.byteStream()) }
        data.postValue(issues?.firstOrNull())
    }

    override fun onFailure(t: Throwable?) {
        data.postValue(null)
    }
}
