/*
 * Declares the app's HTTP calls for Retrofit; each method returns a Call that the caller runs, and
 * the base URL comes from the service instance that creates it. Methods with @Url take the full
 * address from the caller, so one method serves any configured server, while the news calls give
 * paths relative to that instance's base URL plus a key query. Form-encoded POSTs send each @Field
 * in the request body, and @Query values go into the URL.
 */
package com.maven.mavenflip.service;

import com.maven.mavenflip.model.Videoteca;
import com.maven.mavenflip.model.VideotecaCategory;
import com.maven.mavenflip.model.neoflip.CardClub;
import com.maven.mavenflip.model.neoflip.CardClubUserData;
import com.maven.mavenflip.model.neoflip.LibraryBookItem;
import com.maven.mavenflip.model.neoflip.LibraryEventEditionItem;
import com.maven.mavenflip.model.neoflip.LibraryEventItem;
import com.maven.mavenflip.model.neoflip.LibrarySearch;
import com.maven.mavenflip.model.neoflip.ServiceResult;
import com.maven.noticias.model.DrawerItem;
import com.maven.noticias.model.News;
import com.squareup.okhttp.ResponseBody;

import java.util.List;

import retrofit.Call;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;
import retrofit.http.Url;

/**
 * The app's web services (Retrofit 2.0.0-beta2), from MavenFlipApp.getService: 1 = publish and
 * NeoFlip services (full URLs from the settings), 0 = news API (paths relative to urlNewsApi). In this
 * Retrofit a @Url may not follow a @Query, so the arguments that come before the URL are sent as
 * form fields of a POST; null fields are left out.
 */
public interface MavenFlipService {

    /** The raw body at url (publish service XML, page texts). */
    @GET
    Call<ResponseBody> getGeneric(@Url String url);

    @GET
    Call<List<Videoteca>> getVideoteca(@Url String uri, @Query("ep") String layout, @Query("ativo") String active,
                                       @Query("page") String page, @Query("categoria") String categoryId);

    @GET
    Call<List<VideotecaCategory>> getVideotecaCategory(@Url String uri, @Query("ep") String layout,
                                                       @Query("ativo") String active);

    @FormUrlEncoded
    @POST
    Call<CardClub> getCardClub(@Field("cd") String cd, @Field("title") String title, @Field("cpf") String cpf,
                               @Url String url);

    @FormUrlEncoded
    @POST
    Call<CardClubUserData> getCardClubUserData(@Field("cd") String cd, @Url String url, @Field("cpf") String cpf);

    @FormUrlEncoded
    @POST
    Call<List<LibraryEventEditionItem>> getLibraryCover(@Field("cd") String cd, @Url String url);

    @FormUrlEncoded
    @POST
    Call<List<LibraryEventItem>> getLibraryEvent(@Field("cd") String cd, @Url String url);

    /**
     * idEvent is an int, so it is always sent, unlike the String fields that a null leaves out.
     */
    @FormUrlEncoded
    @POST
    Call<List<LibraryEventEditionItem>> getLibraryEventEdition(@Field("cd") String cd, @Field("idEvent") int idEvent,
                                                               @Url String url);

    /**
     * page is the only int field and is always sent; every other filter goes out only when
     * non-null, so a partly filled search form omits the rest.
     */
    @FormUrlEncoded
    @POST
    Call<LibrarySearch> getLibraryFreeSearch(@Field("ep") String ep, @Field("cd") String cd, @Field("page") int page,
                                             @Field("order") String order, @Field("books") String books,
                                             @Field("startDate") String startDate, @Field("endDate") String endDate,
                                             @Url String url, @Field("keyWord") String keyWord,
                                             @Field("exactKeyword") String exactKeyword,
                                             @Field("exactKeywords") String exactKeywords,
                                             @Field("removeKeyword") String removeKeyword, @Field("ed") String ed,
                                             @Field("group") String group);

    @FormUrlEncoded
    @POST
    Call<List<LibraryBookItem>> getBooks(@Field("cd") String cd, @Url String url);

    /**
     * loginCpf and purchasePlan each post a single field to the given address and answer with a
     * ServiceResult.
     */
    @FormUrlEncoded
    @POST
    Call<ServiceResult> loginCpf(@Url String url, @Field("cpf") String cpf);

    @FormUrlEncoded
    @POST
    Call<ServiceResult> purchasePlan(@Url String url, @Field("plan") String plan);

    // News API (getService(0)).

    @GET("articles")
    Call<List<News>> articles(@Query("key") String key, @Query("category") int category, @Query("page") int page);

    /**
     * Resolved against the news base URL as a GET of article with key and id as query values.
     */
    @GET("article")
    Call<News> article(@Query("key") String key, @Query("id") int id);

    /**
     * The boolean is sent as the text true or false.
     */
    @GET("menu")
    Call<List<DrawerItem>> menuItems(@Query("key") String key, @Query("all") boolean all);

    /**
     * q is URL-encoded as a query value; a null q is left out of the URL.
     */
    @GET("search")
    Call<List<News>> searchResults(@Query("key") String key, @Query("q") String q);
}
