/*
 * Static-only factory: each buildXmlConverter call builds a new Retrofit from the context's base
 * URL string and returns an XmlService proxy whose responses SimpleXML reads leniently, so
 * unmapped elements are skipped rather than failing.
 */
package com.maven.noticias.services.retro;

import android.content.Context;

import com.maven.mavenflip.R;

import retrofit.Retrofit;
import retrofit.SimpleXmlConverterFactory;

/** Builds the Retrofit service whose answers are XML (SimpleXML), based at R.string.urlServiceBase. */
public class MultiBuilderRetrofit {

    private MultiBuilderRetrofit() {
    }

    public static XmlService buildXmlConverter(Context context) {
        return new Retrofit.Builder()
                .baseUrl(context.getString(R.string.urlServiceBase))
                .addConverterFactory(SimpleXmlConverterFactory.createNonStrict())
                .build()
                .create(XmlService.class);
    }
}
