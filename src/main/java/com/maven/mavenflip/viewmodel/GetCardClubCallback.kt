package com.maven.mavenflip.viewmodel

import androidx.lifecycle.MutableLiveData
import com.maven.mavenflip.model.neoflip.CardClub
import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

/** Posts the subscriber club's cards, or null when the request fails. */
class GetCardClubCallback(private val data: MutableLiveData<CardClub>) : Callback<CardClub> {

    override fun onResponse(response: Response<CardClub>?, retrofit: Retrofit?) {
        data.postValue(response?.body())
    }

    override fun onFailure(t: Throwable?) {
        data.postValue(null)
    }
}
