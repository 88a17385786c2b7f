package com.maven.mavenflip.viewmodel

import androidx.lifecycle.MutableLiveData
import com.maven.mavenflip.model.neoflip.CardClubUserData
import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

/** Posts the club member's data, or null when the CPF is unknown or the request fails. */
class GetCardClubUserDataCallback(private val data: MutableLiveData<CardClubUserData>) : Callback<CardClubUserData> {

    override fun onResponse(response: Response<CardClubUserData>?, retrofit: Retrofit?) {
        data.postValue(response?.body())
    }

    override fun onFailure(t: Throwable?) {
        data.postValue(null)
    }
}
