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
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Local paths of an edition's files and the download of one file. A downloaded edition keeps
 * every file as getExternalFilesDir(DIRECTORY_DOWNLOADS)/<ed>/<file name>, as ZipUtil does; pages
 * read online are kept in the cache folder instead.
 */
public class PdfFileExecute {

    private static final String TAG = "PdfFileExecute";
    // 30000 ms, which is 30 s, applies to connecting and to each read separately, as in ZipUtil.
    private static final int TIMEOUT = 30000;

    public interface DownloadPdfDelegate {
        void Downloaded(String localPath);

        void DownloadError();
    }

    /**
     * Returns the last segment of the path, without query or fragment. For example,
     * "http://host/files/a/page1.pdf?v=2" gives "page1.pdf". Also works on a local path. A null
     * or a path ending in "/" gives "".
     */
    public static String extractFileName(String url) {
        if (url == null) {
            return "";
        }
        String path = url;
        int cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Path of a file of a downloaded edition: Downloads/<ed>/<file name>, as ZipUtil builds it. The
     * edition folder is created if needed, but the file itself is not.
     */
    public static String getPdfPath(Context context, String url, String ed) {
        return new ZipUtil().getPdfPath(context, url, ed);
    }

    /**
     * Path of a page read online: <cache>/pdf/<md5 of url>-<file name>. The hash keeps pages of
     * different editions that share a file name apart. The folder is created if needed.
     */
    public static String getPdfPathTemporary(Context context, String url) {
        File folder = new File(context.getCacheDir(), "pdf");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder.getAbsolutePath() + File.separator + md5(url == null ? "" : url) + "-" + extractFileName(url);
    }

    /**
     * The returned Runnable does blocking network I/O, so it must run off the main thread. It
     * saves url to getPdfPathTemporary (temporary) or getPdfPath (edition), then calls the
     * delegate on the same thread.
     */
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

    /**
     * Opens a GET with timeouts. Any answer outside 2xx throws, so an error page is never saved
     * as a file.
     */
    static HttpURLConnection open(String url) throws IOException {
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
     * Downloads url into target. The bytes go to a temporary file in the same folder, which is
     * renamed to target only when complete, so a half file never shows under the final name and
     * two downloads of the same url do not write into one file.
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
            long length = connection.getContentLengthLong();
            long written = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[65536];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    written += n;
                }
            }
            // A connection closed early leaves fewer bytes than announced.
            if (length >= 0 && written != length) {
                throw new IOException("Incomplete download: " + written + " of " + length + " bytes");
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

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception ex) {
            return Integer.toHexString(text.hashCode());
        }
    }
}
