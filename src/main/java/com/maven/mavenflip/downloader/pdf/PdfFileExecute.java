package com.maven.mavenflip.downloader.pdf;

import android.content.Context;
import android.util.Log;

import com.maven.mavenflip.util.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Local paths of an edition's files (Downloads/<ed>/, or the cache when read online) and the download of one. */
public class PdfFileExecute {

    private static final String TAG = "PdfFileExecute";
    private static final int TIMEOUT = 30000;

    public interface DownloadPdfDelegate {
        void Downloaded(String localPath);

        void DownloadError();
    }

    /** The last segment of the path, without query: "http://host/a/page1.pdf?v=2" gives "page1.pdf". */
    public static String extractFileName(String url) {
        if (url == null) {
            return "";
        }
        String path = url;
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Path of a file of a downloaded edition: Downloads/<ed>/<file name>, as ZipUtil builds it. */
    public static String getPdfPath(Context context, String url, String ed) {
        return new ZipUtil().getPdfPath(context, url, ed);
    }

    /** Path of a page read online: <cache>/pdf/<file name>. The folder is created if needed. */
    public static String getPdfPathTemporary(Context context, String url) {
        File folder = new File(context.getCacheDir(), "pdf");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder.getAbsolutePath() + File.separator + extractFileName(url);
    }

    /** Saves url (blocking: run it off the main thread), then calls the delegate on that thread. */
    public Runnable downloadPdf(Context context, String url, DownloadPdfDelegate delegate, String ed, boolean temporary) {
        return () -> {
            String path = temporary ? getPdfPathTemporary(context, url) : getPdfPath(context, url, ed);
            if (save(url, new File(path))) {
                delegate.Downloaded(path);
            } else {
                delegate.DownloadError();
            }
        };
    }

    /** A GET with timeouts; an answer outside 2xx throws, so no error page is saved. */
    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection;
    }

    /**
     * Downloads url into target, through a temporary file renamed when complete: a spread merges
     * a page as soon as its file exists, while another page fragment may still be writing it.
     */
    static boolean save(String url, File target) {
        File part = null;
        HttpURLConnection connection = null;
        try {
            connection = open(url);
            File folder = target.getParentFile();
            if (folder != null && !folder.exists()) {
                folder.mkdirs();
            }
            part = File.createTempFile("download", ".part", folder);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[65536];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            if (!part.renameTo(target)) {
                throw new IOException("Rename failed: " + target);
            }
            return true;
        } catch (Exception ex) {
            Log.e(TAG, "save::URL: " + url + " message: " + ex.getMessage());
            if (part != null) {
                part.delete();
            }
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
