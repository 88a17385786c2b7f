/*
 * Loads the subjects for a given date from an XML-converting Retrofit service, taking the URL and
 * a code from string resources, and posts the list into a new LiveData. It also keeps a subject
 * list as JSON in the cache file "subjects" and an int position in the "subject"
 * SharedPreferences. The cache and the position are stored separately, and nothing here keeps them
 * in step.
 */
package com.maven.mavenflip.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflip.AppModel
import com.maven.mavenflip.model.neoflip.Subject
import com.maven.mavenflip.util.DateUtil
import com.maven.noticias.services.retro.MultiBuilderRetrofit
import java.io.File
import java.util.Date
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import retrofit.Response
import retrofit.Retrofit

class SubjectViewModel(application:Application) : AndroidViewModel(application) {



    /**
     * Overwrites the whole file with the encoded list on each call.
     */
    fun setCache(list:List<Subject>) {
        val file = File(getApplication<Application>().applicationContext.cacheDir, "subjects")
        val json = Json.encodeToString(
            list
        )
        file.writeText(json)
    }

    /**
     * There is no existence check, so readText throws if setCache has not written the file yet.
     */
    fun getCache(): List<Subject> {
        val file = File(getApplication<Application>().applicationContext.cacheDir, "subjects")

           val json = file.readText()

            return Json.decodeFromString<List<Subject>>(json)


    }

    /**
     * Returns 0 until setPositionCache has stored a value.
     */
    fun getPositionCache():Int{

            return  getApplication<Application>().applicationContext.getSharedPreferences(
                "subject",
                Context.MODE_PRIVATE
            ).getInt("subject_position",0)


    }

    fun setPositionCache(position: Int){
        val edit = getApplication<Application>().applicationContext.getSharedPreferences(
            "subject",
            Context.MODE_PRIVATE
        ).edit()
        // commit() writes synchronously on the calling thread, unlike the apply() used in
        // NewsViewModel.
        edit.putInt("subject_position",position).commit()

    }

    fun getArticles( date: Date): LiveData<MutableList<Subject>?> {

        val list: MutableLiveData<MutableList<Subject>?> = MutableLiveData()
        val cd = getApplication<Application>().resources.getString(R.string.cd)
        val url = getApplication<Application>().resources.getString(R.string.neoFlipUrlMaterias)

        // The date is formatted with DateUtil.formatServiceDefault before it is sent.
        val call = MultiBuilderRetrofit.buildXmlConverter(getApplication<Application>()).getSubjects(
            url,cd,DateUtil.formatServiceDefault(date)
        )

        call.enqueue(object : retrofit.Callback<AppModel?> {
            override fun onResponse(response: Response<AppModel?>?, retrofit: Retrofit?) {
                // The safe-call chain yields null if the body, client, magazine or list is
                // missing, and observers receive that null just as after onFailure.
                val subjectList = response?.body()?.client?.magazine?.listSubject
                list.postValue(subjectList)
            }
            override fun onFailure(t: Throwable?) {
                list.postValue(null)
            }
        })


        return list

    }

}
