package com.maven.noticias.services.retro;

import com.maven.mavenflip.model.neoflip.AppModel;

import retrofit.Call;
import retrofit.http.GET;
import retrofit.http.Query;
import retrofit.http.Url;

/** The XML services (MultiBuilderRetrofit): the articles (subjects) of the edition of cd on date ("yyyy-MM-dd"). */
public interface XmlService {

    @GET
    Call<AppModel> getSubjects(@Url String url, @Query("cd") String cd, @Query("date") String date);
}
