/*
 * Wraps network requests for issues, pages, the video library and club card data as LiveData. Most
 * methods build a URL or query values from string resources and enqueue an asynchronous call on
 * the MavenFlipApp.getService service. They return a fresh MutableLiveData at once, and the named
 * callback class is given that same instance. getIssueFull handles its response inline. getIssues
 * instead reads from the app's read-only datasource on the calling thread.
 */
package com.maven.mavenflip.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Videoteca
import com.maven.mavenflip.model.VideotecaCategory
import com.maven.mavenflip.model.neoflip.CardClub
import com.maven.mavenflip.model.neoflip.CardClubUserData
import com.maven.mavenflip.parser.IssuesXmlParser
import com.maven.mavenflip.parser.PagesXmlParser
import com.squareup.okhttp.ResponseBody
import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

class IssueViewModel(application: Application) : AndroidViewModel(application) {

    fun getPageText(url : String): LiveData<String> {
        val data = MutableLiveData<String>()
        // The URL is used exactly as the caller gives it.
        MavenFlipApp.getService(1, getApplication()).getGeneric(url).enqueue(GetPageTextCallback(data))
        return data

    }
    fun getIssuesByUrl(url : String): LiveData<List<Issue>> {
        val data = MutableLiveData<List<Issue>>()

        MavenFlipApp.getService(1, getApplication()).getGeneric(url
        ).enqueue(GetIssuesByUrlCallback(data))

        return data
    }
    fun getIssues(): List<Issue> = getApplication<MavenFlipApp>().getDatasourcereadonly().allIssue

    fun getIssueFull(cd:String, ed:String): LiveData<Issue> {
        val data = MutableLiveData<Issue>()
        // With cd "A" and ed "7", the URL is the urlWebservicePublish value followed by
        // ?cd=A&ed=7.
        val url = getApplication<Application>().resources.getString(R.string.urlWebservicePublish) + "?cd=" + cd + "&ed=" + ed
        MavenFlipApp.getService(1, getApplication()).getGeneric(url).enqueue(
            object : Callback<ResponseBody?> {
                override fun onResponse(response: Response<ResponseBody?>?, retrofit: Retrofit?) {
                    // The body is read once; both parsers get its bytes.
                    val bytes = response?.body()?.bytes()
                    // A missing body posts null, so observers must handle a null Issue even though
                    // the LiveData type is non-null.
                    if (bytes != null) {
                        // Each parser gets its own stream over the byte array, because one stream
                        // can be read only once.
                        val listIssues = IssuesXmlParser().parseXml(bytes.inputStream())
                        if (listIssues.isNotEmpty()) {
                            // Only the first parsed issue is kept. The indexes and pages parsed
                            // from the same document are attached to it before it is posted.
                            val issue = listIssues[0]
                            val listPages = PagesXmlParser().parseXml(bytes.inputStream())
                            issue.indexes = listPages.indexes
                            issue.pages = listPages.pages
                            data.postValue(issue)
                        } else {
                            // An empty parse result posts null, the same signal that a missing
                            // body or a failed request gives.
                            data.postValue(null)
                        }
                    } else {
                        data.postValue(null)
                    }
                }
                override fun onFailure(t: Throwable?) {
                    data.postValue(null)
                }
            })


        return data
    }

    /**
     * Requisição para buscar apenas uma edição específica
     */
    fun getIssue(ed:String): LiveData<Issue> {
        val data = MutableLiveData<Issue>()
        // Unlike getIssueFull, cd comes from the cd string resource, so the caller chooses only
        // the edition.
        val cd = getApplication<Application>().resources.getString(R.string.cd)
        val url = getApplication<Application>().resources.getString(R.string.urlWebservicePublish) + "?cd=" + cd + "&ed=" + ed
        MavenFlipApp.getService(1, getApplication()).getGeneric(url).enqueue(GetIssueCallback(data))
        return data
    }

    fun getIssueYear(ano:String): LiveData<List<Issue>> {
        val data = MutableLiveData<List<Issue>>()
        val cd = getApplication<Application>().resources.getString(R.string.cd)
        // Same endpoint and cd as getIssue, but filtered by year through the ano parameter instead
        // of ed.
        val url = getApplication<Application>().resources.getString(R.string.urlWebservicePublish) + "?cd=" + cd + "&ano=" + ano
        MavenFlipApp.getService(1, getApplication()).getGeneric(url).enqueue(GetIssueYearCallback(data))
        return data
    }

    fun getPages(cd:String, ed:String): LiveData<Issue> {
        val data = MutableLiveData<Issue>()
        var url = getApplication<Application>().resources.getString(R.string.urlWebservicePublish) + "?cd=" + cd + "&ed=" + ed
        // The resource must equal the string "true" exactly. When it does and the stored USER
        // config is non-empty, for example "u1", &username=u1 is appended. Otherwise the URL is
        // the same as in getIssueFull.
        if ("true" == getApplication<Application>().resources.getString(R.string.send_username_to_service)) {
            val value = getApplication<MavenFlipApp>().getDatasourcereadonly().getConfig("USER")
            if(value.isNotEmpty()) {
                url += "&username=$value"
            }
        }
        MavenFlipApp.getService(1, getApplication()).getGeneric(url).enqueue(GetPagesCallback(data))
        return data
    }

    fun getVideoteca(page: Int,
                     idCategory: Int?,
                     uri: String
    ): LiveData<List<Videoteca>> {
        val application = getApplication<Application>()
        val data = MutableLiveData<List<Videoteca>>()
        val layout = application.resources.getString(R.string.newLayoutIssueEP)
        // A null category is sent as "0", and page is sent as its decimal string.
        val categoryId = idCategory?.toString()?: "0"
        MavenFlipApp.getService(1, application).getVideoteca(uri, layout, "S", page.toString(), categoryId).enqueue(GetVideotecaCallback(data))
        return data
    }

    fun getVideotecaCategory(uri: String
    ): LiveData<List<VideotecaCategory>> {
        val application = getApplication<Application>()
        val data = MutableLiveData<List<VideotecaCategory>>()
        val layout = application.resources.getString(R.string.newLayoutIssueEP)
        // Uses the same layout resource and fixed "S" argument as getVideoteca, but has no page or
        // category.
        MavenFlipApp.getService(1, application).getVideotecaCategory(uri, layout, "S").enqueue(GetVideotecaCategoryCallback(data))
        return data
    }

    fun getCardClub(cpf: String, title: String?): LiveData<CardClub> {
        val application = getApplication<Application>()
        val data = MutableLiveData<CardClub>()
        // cd and the endpoint URL come from resources. title may be null and is passed on as it
        // is.
        val cd = getApplication<Application>().resources.getString(R.string.cd)
        val url = getApplication<Application>().resources.getString(R.string.neoFlipUrlClubeAssinante)
        MavenFlipApp.getService(1, application).getCardClub(cd, title, cpf, url).enqueue(GetCardClubCallback(data))
        return data
    }

    fun getCardClubUserData(cpf: String?): LiveData<CardClubUserData> {
        val application = getApplication<Application>()
        val data = MutableLiveData<CardClubUserData>()
        // Follows the same pattern as getCardClub with the data endpoint; here cpf may also be
        // null.
        val cd = getApplication<Application>().resources.getString(R.string.cd)
        val url = getApplication<Application>().resources.getString(R.string.neoFlipUrlCPFDados)
        MavenFlipApp.getService(1, application).getCardClubUserData(cd, url, cpf).enqueue(GetCardClubUserDataCallback(data))
        return data
    }


}
