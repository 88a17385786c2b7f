package com.maven.mavenflip;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.downloader.pdf.PdfController;
import com.maven.mavenflip.events.EventUpdatedCompleted;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.parser.IssuesXmlParser;
import com.maven.mavenflip.service.MavenFlipService;
import com.squareup.okhttp.ResponseBody;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.List;

import kotlin.io.FilesKt;

import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * The application (the manifest's android:name): the local store, the edition downloader, the web
 * services and, at start, the catalogue update that stores every publication and issue of the publish
 * service and then posts the sticky EventUpdatedCompleted.
 */
public class MavenFlipApp extends Application {

    /** Key of the news API. */
    public static final String API_KEY = "mavenflip-app";

    private static final String TAG = "MavenFlipApp";

    private Repository repository;
    private PdfController downloaderController;
    private AppConfig config;
    private volatile boolean loadingIssues;
    private MavenFlipService newsService;
    private MavenFlipService publishService;

    @Override
    public void onCreate() {
        super.onCreate();
        repository = new Repository(this);
        config = new AppConfig(this);
        FacebookSdk.sdkInitialize(this);
        PDFBoxResourceLoader.init(this);
        downloaderController = new PdfController(this);
        updateIssues();
    }

    /**
     * The Retrofit service: 0 = news API (base R.string.urlNewsApi), 1 = publish and NeoFlip services
     * (base R.string.urlServiceBase). Each is built once.
     */
    public static MavenFlipService getService(int which, Context ctx) {
        return ((MavenFlipApp) ctx.getApplicationContext()).service(which);
    }

    private synchronized MavenFlipService service(int which) {
        if (which == 0) {
            if (newsService == null) newsService = buildService(getString(R.string.urlNewsApi));
            return newsService;
        }
        if (publishService == null) publishService = buildService(getString(R.string.urlServiceBase));
        return publishService;
    }

    private static MavenFlipService buildService(String baseUrl) {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(MavenFlipService.class);
    }

    /**
     * Reads every publication with its issues from the publish service into the Repository on a
     * background thread. Stored issues keep their download status and favourites; a failure leaves
     * what is stored. Either way loading ends and EventUpdatedCompleted is posted (sticky).
     */
    private void updateIssues() {
        loadingIssues = true;
        final String url = getString(R.string.urlWebservicePublish);
        new Thread(() -> {
            try {
                Response<ResponseBody> response = service(1).getGeneric(url).execute();
                ResponseBody body = response.body();
                if (response.isSuccess() && body != null) {
                    IssuesXmlParser parser = new IssuesXmlParser();
                    List<Issue> issues = parser.parseXml(body.byteStream());
                    repository.savePublications(parser.getPublications());
                    repository.saveIssues(issues);
                } else {
                    Log.w(TAG, "Catálogo não atualizado: HTTP " + response.code());
                }
            } catch (Exception e) {
                Log.w(TAG, "Catálogo não atualizado", e);
            } finally {
                loadingIssues = false;
                EventBus.getDefault().postSticky(new EventUpdatedCompleted());
            }
        }, "catalogue-update").start();
    }

    public boolean getLoadingIssues() {
        return loadingIssues;
    }

    public Repository getDatasourcereadonly() {
        return repository;
    }

    public Repository getDatasourceWrite() {
        return repository;
    }

    public Repository getDatasource() {
        return repository;
    }

    public PdfController getDownloaderController() {
        return downloaderController;
    }

    public AppConfig getConfig() {
        return config;
    }

    /** True when the user signed in (config LOGIN = "TRUE"). */
    public boolean isLogin() {
        return "TRUE".equals(repository.getConfig("LOGIN"));
    }

    public boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Deletes a downloaded edition: its files under Downloads/<ed>/ and its page texts; its status goes back to 0. */
    public void deleteIssue(int dbId) {
        Issue issue = repository.getIssue(dbId);
        if (issue == null) return;
        File downloads = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (downloads != null && issue.getEd() != null && !issue.getEd().isEmpty()) {
            File folder = new File(downloads, issue.getEd());
            if (!FilesKt.deleteRecursively(folder)) {
                Log.w(TAG, "Não foi possível apagar " + folder);
            }
        }
        repository.deletePageTexts(dbId);
        repository.updateDownloadStatus(dbId, 0);
    }
}
