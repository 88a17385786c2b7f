package com.maven.mavenflip.downloader.pdf;

import android.util.Log;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.events.EventDownloadUpdated;
import com.maven.mavenflip.model.Index;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Link;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.Video;
import com.maven.mavenflip.parser.PagesXmlParser;
import com.maven.mavenflip.util.ZipUtil;
import com.squareup.okhttp.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import retrofit.Response;

/**
 * Downloads editions for offline reading, one at a time (the next ones queued): files into Downloads/<ed>/, texts
 * into the Repository. Progress goes to downloadStatus and the sticky EventDownloadUpdated; the end is not sticky.
 */
public class PdfController {

    private static final String TAG = "PdfController";

    private final MavenFlipApp app;

    // ed of the running download, null when idle.
    private volatile String downloadingEd;

    // dbIds asked for while another edition downloads, started in turn when it ends.
    private final Queue<Integer> queued = new ArrayDeque<>();

    public PdfController(MavenFlipApp app) {
        this.app = app;
    }

    public boolean hasDownload() {
        return downloadingEd != null;
    }

    public boolean isDownloading() {
        return hasDownload();
    }

    public boolean isDownloading(String ed) {
        return ed != null && ed.equals(downloadingEd);
    }

    /**
     * Starts the download of a stored issue, or queues it while another one runs: it starts when
     * those before it end. The edition counts as downloading from the moment this returns.
     */
    public synchronized void addIssueForDownload(int dbId) {
        Issue issue = app.getDatasource().getIssue(dbId);
        if (issue == null || issue.getEd() == null) {
            Log.e(TAG, "addIssueForDownload: no issue " + dbId);
            return;
        }
        // Marked at once: screens that read downloadStatus refuse a second tap from now on.
        app.getDatasource().updateDownloadStatus(dbId, 1);
        if (downloadingEd != null) {
            queued.add(dbId);
            return;
        }
        downloadingEd = issue.getEd();
        new Thread(() -> download(issue), TAG).start();
    }

    private synchronized void startNext() {
        Integer next = queued.poll();
        if (next != null) {
            addIssueForDownload(next);
        }
    }

    private void download(Issue issue) {
        Repository repository = app.getDatasource();
        int dbId = issue.getDbId();
        String ed = issue.getEd();
        boolean done = false;
        try {
            // Replaces the sticky event of an earlier download, whichever edition it was.
            EventBus.getDefault().postSticky(new EventDownloadUpdated(0, ed));
            if (downloadEdition(repository, issue)) {
                repository.updateDownloadStatus(dbId, 100);
                done = true;
            }
        } catch (Exception ex) {
            Log.e(TAG, "download " + ed, ex);
        } finally {
            try {
                if (!done) {
                    // A failed edition stays not downloaded, without its partial files and texts.
                    app.deleteIssue(dbId);
                }
            } finally {
                // Cleared before the event, so subscribers of the last event see no running
                // download. The end reaches the screens open now; later ones read the stored status.
                downloadingEd = null;
                EventBus.getDefault().removeStickyEvent(EventDownloadUpdated.class);
                EventBus.getDefault().post(new EventDownloadUpdated(done ? 100 : 0, ed));
                startNext();
            }
        }
    }

    private boolean downloadEdition(Repository repository, Issue issue) throws Exception {
        int dbId = issue.getDbId();
        String ed = issue.getEd();

        List<Page> pages = repository.getAllPage(dbId, false);
        if (pages == null || pages.isEmpty()) {
            Issue fetched = fetchPages(issue);
            if (fetched == null || fetched.getPages() == null || fetched.getPages().isEmpty()) {
                Log.e(TAG, "no pages for " + ed);
                return false;
            }
            pages = fetched.getPages();
            List<Index> indexes = fetched.getIndexes();
            repository.createIssuePage(issue, pages, indexes);
        }

        repository.deletePageTexts(dbId);
        progress(repository, dbId, ed, 1);

        // Icons are often shared by many pages, so each url is fetched once.
        Set<String> saved = new HashSet<>();
        int size = pages.size();
        for (int i = 0; i < size; i++) {
            if (!downloadPage(repository, pages.get(i), ed, saved)) {
                return false;
            }
            progress(repository, dbId, ed, 1 + (i + 1) * 98 / size);
        }
        return true;
    }

    /** The issue with pages and indexes from the publish service, asked for as IssueViewModel.getPages does. */
    private Issue fetchPages(Issue issue) throws Exception {
        String url = app.getString(R.string.urlWebservicePublish) + "?cd=" + issue.getCd() + "&ed=" + issue.getEd();
        if ("true".equals(app.getString(R.string.send_username_to_service))) {
            String user = app.getDatasource().getConfig("USER");
            if (!user.isEmpty()) {
                url += "&username=" + user;
            }
        }
        return new PagesXmlParser().parseXml(read(url).byteStream());
    }

    /**
     * A page's PDF, thumbnail, image (or its HTML5 zip, extracted), text, link and video icons and
     * videos. False when any of them fails.
     */
    private boolean downloadPage(Repository repository, Page page, String ed, Set<String> saved) throws IOException {
        if (!saveFile(page.getPdf(), ed, saved) || !saveFile(page.getThumb(), ed, saved)) {
            return false;
        }

        String image = page.getImage();
        if (image != null && image.endsWith(".zip")) {
            new ZipUtil().unzip(app, image, ed);
            // unzip throws when extraction fails, and logs a failed download; the extracted folder
            // is the proof it worked.
            File html = new File(new ZipUtil().getPathHtml(app, image, ed));
            if (!html.getParentFile().isDirectory()) {
                Log.e(TAG, "unzip failed: " + image);
                return false;
            }
        } else if (!saveFile(image, ed, saved)) {
            return false;
        }

        if (!isEmpty(page.getTextURL())) {
            repository.insertPageText(page.getPageId(), read(page.getTextURL()).string());
        }

        if (page.getLinks() != null) {
            for (Link link : page.getLinks()) {
                if (!saveFile(link.getIcon(), ed, saved)) {
                    return false;
                }
            }
        }
        if (page.getVideos() != null) {
            for (Video video : page.getVideos()) {
                if (!saveFile(video.getIcon(), ed, saved)) {
                    return false;
                }
                // online == 1 is a streamed video (not a file), played from its href.
                if (video.getOnline() != 1 && !saveFile(video.getHref(), ed, saved)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Saves url as Downloads/<ed>/<file name>; an empty url has nothing to save. */
    private boolean saveFile(String url, String ed, Set<String> saved) {
        if (isEmpty(url) || saved.contains(url)) {
            return true;
        }
        if (PdfFileExecute.save(url, new File(PdfFileExecute.getPdfPath(app, url, ed)))) {
            saved.add(url);
            return true;
        }
        return false;
    }

    /** The body at url, through the app's publish service; an answer outside 2xx throws. */
    private ResponseBody read(String url) throws IOException {
        Response<ResponseBody> response = MavenFlipApp.getService(1, app).getGeneric(url).execute();
        if (!response.isSuccess() || response.body() == null) {
            throw new IOException("HTTP " + response.code() + " for " + url);
        }
        return response.body();
    }

    private void progress(Repository repository, int dbId, String ed, int percent) {
        repository.updateDownloadStatus(dbId, percent);
        EventBus.getDefault().postSticky(new EventDownloadUpdated(percent, ed));
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
