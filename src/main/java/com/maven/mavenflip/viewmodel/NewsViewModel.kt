/*
 * Fetches single articles, paged article lists, drawer menu items and search results through the
 * service returned by MavenFlipApp.getService. Each fetch makes a new LiveData, enqueues an async
 * call and returns at once. The callback later posts the body, or posts null when the call fails.
 * A JSON file named "news-list" in cacheDir holds the last news list. A separate SharedPreferences
 * int, "listnewstop", stores a list position, and clearCache resets it together with deleting that
 * file.
 */
package com.maven.mavenflip.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.maven.mavenflip.MavenFlipApp
import com.maven.noticias.model.DrawerItem
import com.maven.noticias.model.News
import com.maven.noticias.model.NewsThumb
import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

class NewsViewModel(application:Application) : AndroidViewModel(application) {

    /**
     * Deletes the cached list and sets the stored top back to 0, so getListTop and getCache both
     * read as empty afterwards.
     */
    fun clearCache(){
        val file = File(getApplication<Application>().applicationContext.cacheDir, "news-list")
        file.delete()
        val preferences = getApplication<Application>().getSharedPreferences(
            "news_preferences",
            Context.MODE_PRIVATE
        )
        val editor = preferences.edit()
        editor.putInt("listnewstop", 0)
        editor.apply()
    }

    /**
     * apply() writes to disk in the background, but the in-memory preferences update at once, so a
     * getListTop call right after returns the new value.
     */
    fun setListTop(top:Int){
        val preferences = getApplication<Application>().getSharedPreferences(
            "news_preferences",
            Context.MODE_PRIVATE
        )
        val editor = preferences.edit()
        editor.putInt("listnewstop", top)
        editor.apply()
    }

    fun getListTop():Int{
        val preferences = getApplication<Application>().getSharedPreferences(
            "news_preferences",
            Context.MODE_PRIVATE
        )
        // Returns 0 when no value has been saved yet.
        return preferences.getInt("listnewstop",0)
    }

    // The list is cached as JSON in the neoflip2 News format
    fun setCache(list: List<News>) {

        val file = File(getApplication<Application>().applicationContext.cacheDir, "news-list")
        // Only title, id, cover path, summary and category survive the round trip. getCache rebuilds
        // every other field from News() defaults.
        val oldNews = list.map {
            com.maven.mavenflip.model.neoflip2.News().apply {
                title = it.title
                // The Long id is narrowed to Int for the cached type, and getCache widens it back
                // with toLong().
                id = it.id.toInt()
                imgCover= it.thumb.pathThumb
                text = it.summary
                category = it.category
            }
        }

        val json = Json.encodeToString(oldNews)
        // writeText replaces the whole file, so each call overwrites the previous cache.
        file.writeText(json)
    }

    fun getCache(): List<News> {
        val file = File(getApplication<Application>().applicationContext.cacheDir, "news-list")
        // A missing file gives an empty list, so calling getCache before setCache is allowed.
        val list = if (file.exists()) {
            val json = file.readText()
            Json.decodeFromString<List<com.maven.mavenflip.model.neoflip2.News>>(json)
        } else {
            emptyList()
        }
        return list.map {
                News().apply {
                    title = it.title
                    id = it.id.toLong()
                    // Only pathThumb is restored, and any other NewsThumb fields keep their
                    // defaults.
                    thumb = NewsThumb().apply {
                        pathThumb = it.imgCover
                    }
                    summary = it.text
                    category = it.category
                }

        }
    }

    fun getNews(idNews: Int): LiveData<News> {
        val news: MutableLiveData<News> = MutableLiveData()
        val service = MavenFlipApp.getService(0, getApplication<Application>())
        val call = service.article(MavenFlipApp.API_KEY, idNews)
        call.enqueue(object : retrofit.Callback<News> {
            override fun onResponse(response: Response<News>?, retrofit: Retrofit?) {
                // An empty body also posts null, so observers see the same value as after a
                // network failure.
                if (response?.body() != null) {
                    news.postValue(response.body())
                } else {
                    news.postValue(null)
                }
            }

            override fun onFailure(t: Throwable) {
                news.postValue(null)
            }
        })
        return news
    }

    fun getListNews(pagina:Int):LiveData<MutableList<News>?>{
        // Passes 0 as idCategory and forwards the page unchanged.
        return getListNews(0,pagina)
    }

    fun getListNews(idCategory:Int,pagina:Int):LiveData<MutableList<News>?> {
        val list  :MutableLiveData<MutableList<News>?> = MutableLiveData()
        val service = MavenFlipApp.getService(0, getApplication<Application>())
        val call = service.articles(MavenFlipApp.API_KEY,idCategory,pagina)
        call.enqueue(object : Callback<MutableList<News>> {
            override fun onResponse(response: Response<MutableList<News>>?, retrofit: Retrofit?) {
                // response?.body() is null when the response or its body is missing, and that null
                // is posted like a failure.
                list.postValue(response?.body())
            }

            override fun onFailure(t: Throwable) {
                list.postValue(null)
            }
        })
        return list
    }

    fun getMenu(): LiveData<MutableList<DrawerItem>?> {
        val list  :MutableLiveData<MutableList<DrawerItem>?> = MutableLiveData()
        val service = MavenFlipApp.getService(0, getApplication<Application>())
        // Requests menu items with false as the second argument and uses the same null-on-failure
        // contract as the other fetches.
        val call = service.menuItems(MavenFlipApp.API_KEY,false)
        call.enqueue(object : Callback<MutableList<DrawerItem>> {
            override fun onResponse(response: Response<MutableList<DrawerItem>>?, retrofit: Retrofit?) {
                list.postValue(response?.body())
            }

            override fun onFailure(t: Throwable) {
                list.postValue(null)
            }
        })
        return list
    }

    fun search(text:String): LiveData<MutableList<News>?> {

        val result  :MutableLiveData<MutableList<News>?> = MutableLiveData()
        val service = MavenFlipApp.getService(0, getApplication<Application>())
        // The search text is sent unchanged.
        val call = service.searchResults(MavenFlipApp.API_KEY,text)
        call.enqueue(object : Callback<MutableList<News>> {
            override fun onResponse(response: Response<MutableList<News>>?, retrofit: Retrofit?) {
                result.postValue(response?.body())
            }

            override fun onFailure(t: Throwable) {
                result.postValue(null)
            }
        })
        return result
    }
}
