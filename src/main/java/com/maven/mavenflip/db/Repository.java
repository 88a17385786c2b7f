/*
 * Maps database rows to model objects and back. The catalogue update calls savePublications before
 * saveIssues, so that storeIssue can find each issue's publication by cd. A download goes through
 * createIssuePage, insertPageText and updateDownloadStatus, and deleting an edition goes through
 * deletePageTexts. All methods share the helper's single database, and each write of many rows
 * runs in one transaction, so it either commits whole or rolls back whole.
 */
package com.maven.mavenflip.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.maven.mavenflip.model.Gallery;
import com.maven.mavenflip.model.Index;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Link;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.PageText;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.model.Video;
import com.maven.mavenflip.model.neoflip.Favorite;

import java.util.ArrayList;
import java.util.List;

/**
 * The local store on the device's SQLite (schema in MavenFlipDbHelper): the catalogue of publications
 * and issues, the pages of stored editions, page texts, favourites and config values. Every read
 * gives a fresh mutable list, or null for a single row that is not stored. Values always go to SQL
 * as parameters.
 */
public class Repository {

    /**
     * The column order here must match the indices read in readIssues, 0 to 12. The EXISTS yields
     * 1 or 0 and matches any edition favourite (page -1) with the same ed, whatever its cd. The
     * trailing space lets WHERE or ORDER BY be appended directly.
     */
    private static final String ISSUE_SELECT = "SELECT i.id, i.id_publish, i.cd, i.ed, i.titulo, i.data, "
            + "i.capaedicao, i.linkshare, i.download_status, i.acesso, i.especial, i.numero, "
            + "EXISTS (SELECT 1 FROM favorite f WHERE f.ed = i.ed AND f.page = -1) FROM issue i ";
    /**
     * Ties on data, such as issues left at the default 0, are broken by id, so the most recently
     * inserted issue comes first.
     */
    private static final String NEWEST_FIRST = " ORDER BY i.data DESC, i.id DESC";

    private final MavenFlipDbHelper helper;

    public Repository(Context context) {
        // Holds the application context, so a Repository built from an Activity does not keep that
        // Activity alive.
        helper = new MavenFlipDbHelper(context.getApplicationContext());
    }

    // ---- publications

    public List<Publish> getAllPublish() {
        // Ordered by id, which is the order in which publications were first inserted.
        return readPublish("SELECT id, cd, titulo, sobre FROM publish ORDER BY id");
    }

    public Publish getPublish(int dbId) {
        return first(readPublish("SELECT id, cd, titulo, sobre FROM publish WHERE id = ?", dbId));
    }

    public Publish getPublishByCd(String cd) {
        // The guard is needed because args would bind null as the text "null", which could match a
        // publication with that code.
        if (cd == null) return null;
        return first(readPublish("SELECT id, cd, titulo, sobre FROM publish WHERE cd = ?", cd));
    }

    /** Stores the catalogue's publications: new ones are added, known ones (by cd) are updated. */
    public void savePublications(List<Publish> publications) {
        if (publications == null) return;
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Publish publish : publications) {
                // cd is the NOT NULL UNIQUE key, so a publication without a cd cannot be stored or
                // matched.
                if (publish.getCd() == null) continue;
                ContentValues values = new ContentValues();
                values.put("titulo", publish.getTitulo());
                values.put("sobre", publish.getSobre());
                // This read goes through the same database on the same thread, so it sees rows
                // inserted earlier in this transaction. A cd repeated later in the list therefore
                // updates the row instead of breaking UNIQUE.
                Publish stored = getPublishByCd(publish.getCd());
                if (stored != null) {
                    // Unlike storeIssue, this writes titulo and sobre even when they are null, so
                    // a null in the catalogue clears the stored value.
                    db.update("publish", values, "id = ?", args(stored.getDbId()));
                } else {
                    values.put("cd", publish.getCd());
                    db.insert("publish", null, values);
                }
            }
            // Without this call, endTransaction rolls back, so an exception part-way through
            // discards every change made for the list.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ---- issues

    public List<Issue> getAllIssue() {
        return readIssues(ISSUE_SELECT + NEWEST_FIRST);
    }

    public List<Issue> getAllIssue(String cd) {
        // nn turns a null cd into "", which matches only issues stored with an empty cd.
        return readIssues(ISSUE_SELECT + "WHERE i.cd = ?" + NEWEST_FIRST, nn(cd));
    }

    public Issue getIssue(int dbId) {
        return first(readIssues(ISSUE_SELECT + "WHERE i.id = ?", dbId));
    }

    public Issue getIssueByEd(String ed) {
        if (ed == null) return null;
        return first(readIssues(ISSUE_SELECT + "WHERE i.ed = ?", ed));
    }

    public List<Issue> getAllIssueDownloads() {
        // 100 is the status set when a download completes, so issues still in progress (1 to 99)
        // are left out.
        return readIssues(ISSUE_SELECT + "WHERE i.download_status = 100" + NEWEST_FIRST);
    }

    /** Stores the catalogue's issues by ed, keeping the download status of those already stored. */
    public void saveIssues(List<Issue> issues) {
        if (issues == null) return;
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Issue issue : issues) {
                // Issues without an ed are skipped, because ed is the unique key that storeIssue
                // matches on.
                if (issue.getEd() != null) storeIssue(db, issue);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores or updates the issue (its publication resolved from issue.cd) and, when given, replaces
     * its pages (with links and videos) and its index. Returns the stored issue with pages and indexes.
     */
    public Issue createIssuePage(Issue issue, List<Page> pages, List<Index> indexes) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int dbId;
        Issue stored;
        db.beginTransaction();
        try {
            dbId = storeIssue(db, issue);
            // This runs inside the transaction, so it finds the row storeIssue has just inserted
            // or updated. Its cd and ed then become the defaults for the inserted pages.
            stored = getIssue(dbId);
            if (pages != null) {
                // Passing null pages keeps the stored pages. An empty list deletes them all.
                deletePages(db, dbId);
                for (Page page : pages) insertPage(db, stored, page);
            }
            if (indexes != null) {
                db.delete("issue_index", "issue_id = ?", args(dbId));
                for (int i = 0; i < indexes.size(); i++) {
                    Index index = indexes.get(i);
                    ContentValues values = new ContentValues();
                    values.put("issue_id", dbId);
                    // position keeps the list order, so getAllIndex returns the entries in the
                    // order they were given, from 0 upward.
                    values.put("position", i);
                    values.put("page_id", index.getPageId());
                    values.put("number_page", index.getNumberPage());
                    values.put("title", index.getTitle());
                    db.insert("issue_index", null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Read after the commit. The pages come back sorted by page_number and then id, with empty
        // gallery lists. When pages was null, these are the previously stored pages.
        stored.setPages(getAllPage(dbId, false));
        stored.setIndexes(getAllIndex(dbId));
        return stored;
    }

    /**
     * Status 0 means not downloaded, 1 to 99 means in progress and 100 means done. An unknown dbId
     * updates nothing and raises no error.
     */
    public void updateDownloadStatus(int issueDbId, int status) {
        ContentValues values = new ContentValues();
        values.put("download_status", status);
        helper.getWritableDatabase().update("issue", values, "id = ?", args(issueDbId));
    }

    // ---- pages and indexes

    /** The issue's stored pages in page order, each with its links and videos (flag is not used). */
    public List<Page> getAllPage(int issueDbId, boolean flag) {
        List<Page> pages = new ArrayList<>();
        // Holds each page's table id at the same position as the page in pages. These ids are used
        // below to find each page's links and videos.
        List<Long> rows = new ArrayList<>();
        try (Cursor c = query("SELECT id, page_id, page_number, cd, ed, pdf, image, thumb, text_url, width, height "
                + "FROM page WHERE issue_id = ? ORDER BY page_number, id", issueDbId)) {
            while (c.moveToNext()) {
                Page page = new Page();
                rows.add(c.getLong(0));
                page.setPageId(c.getInt(1));
                page.setPageNumber(c.getInt(2));
                page.setCd(c.getString(3));
                page.setEd(c.getString(4));
                page.setPdf(c.getString(5));
                page.setImage(c.getString(6));
                page.setThumb(c.getString(7));
                page.setTextURL(c.getString(8));
                page.setWidth(c.getInt(9));
                page.setHeight(c.getInt(10));
                page.setLinks(new ArrayList<Link>());
                page.setVideos(new ArrayList<Video>());
                page.setGalleries(new ArrayList<Gallery>());
                pages.add(page);
            }
        }
        // Links and videos are read only after the page cursor has closed, with two queries per
        // page. An issue of 50 pages therefore runs 1 + 2 × 50 = 101 queries.
        for (int i = 0; i < pages.size(); i++) {
            Page page = pages.get(i);
            long row = rows.get(i);
            // ORDER BY rowid returns the links in the order insertPage inserted them, which is
            // their order in the page's list.
            try (Cursor c = query("SELECT x, y, width, height, href, icon FROM link WHERE page_row = ? ORDER BY rowid", row)) {
                while (c.moveToNext()) {
                    Link link = new Link();
                    link.setX(c.getFloat(0));
                    link.setY(c.getFloat(1));
                    link.setWidth(c.getInt(2));
                    link.setHeight(c.getInt(3));
                    link.setHref(c.getString(4));
                    link.setIcon(c.getString(5));
                    page.getLinks().add(link);
                }
            }
            try (Cursor c = query("SELECT db_id, x, y, width, height, href, icon, video_id, online FROM video "
                    + "WHERE page_row = ? ORDER BY rowid", row)) {
                while (c.moveToNext()) {
                    Video video = new Video();
                    video.setDbId(c.getInt(0));
                    video.setX(c.getFloat(1));
                    video.setY(c.getFloat(2));
                    video.setWidth(c.getInt(3));
                    video.setHeight(c.getInt(4));
                    video.setHref(c.getString(5));
                    video.setIcon(c.getString(6));
                    video.setVideo_id(c.getString(7));
                    video.setOnline(c.getInt(8));
                    page.getVideos().add(video);
                }
            }
        }
        return pages;
    }

    public List<Index> getAllIndex(int issueDbId) {
        List<Index> indexes = new ArrayList<>();
        // Ordered by the position that createIssuePage stored.
        try (Cursor c = query("SELECT page_id, number_page, title FROM issue_index WHERE issue_id = ? ORDER BY position",
                issueDbId)) {
            while (c.moveToNext()) {
                Index index = new Index();
                index.setPageId(c.getInt(0));
                index.setNumberPage(c.getInt(1));
                index.setTitle(c.getString(2));
                indexes.add(index);
            }
        }
        return indexes;
    }

    // ---- page texts

    /** The stored text of the page; its textContent is "" when no text is stored. */
    public PageText getPageText(int pageId) {
        PageText text = new PageText();
        text.setPageId(pageId);
        // The "" default means callers always get non-null text, both when there is no row and
        // when the stored text is NULL.
        text.setTextContent("");
        try (Cursor c = query("SELECT text_content FROM page_text WHERE page_id = ?", pageId)) {
            if (c.moveToFirst() && !c.isNull(0)) text.setTextContent(c.getString(0));
        }
        return text;
    }

    /** The texts of the issue's pages that contain word (case-insensitive), in page order. */
    public List<PageText> searchWordInTextContent(String word, int issueDbId) {
        List<PageText> texts = new ArrayList<>();
        // A blank word would become "%%" and match every page, so it returns an empty list
        // instead.
        if (word == null || word.trim().isEmpty()) return texts;
        // A text belongs to the issue through the page row with the same page_id. The word is
        // trimmed and wrapped in %, so "capa " becomes "%capa%". SQLite's LIKE ignores case for
        // ASCII letters only.
        try (Cursor c = query("SELECT t.page_id, t.text_content FROM page_text t JOIN page p ON p.page_id = t.page_id "
                + "WHERE p.issue_id = ? AND t.text_content LIKE ? ORDER BY p.page_number, p.id",
                issueDbId, "%" + word.trim() + "%")) {
            while (c.moveToNext()) {
                PageText text = new PageText();
                text.setPageId(c.getInt(0));
                text.setTextContent(c.getString(1));
                texts.add(text);
            }
        }
        return texts;
    }

    public void insertPageText(int pageId, String text) {
        ContentValues values = new ContentValues();
        values.put("page_id", pageId);
        values.put("text_content", text);
        // page_id is the primary key, so a second text for the same page replaces the first one.
        helper.getWritableDatabase().insertWithOnConflict("page_text", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deletePageTexts(int issueDbId) {
        // The texts are found through the issue's page rows, so this must run while those rows
        // exist. deletePages does not touch page_text.
        helper.getWritableDatabase().delete("page_text",
                "page_id IN (SELECT page_id FROM page WHERE issue_id = ?)", args(issueDbId));
    }

    // ---- favourites (page -1 = the whole edition)

    public boolean isFavorite(String cd, String ed) {
        return isFavorite(cd, ed, -1);
    }

    public boolean isFavorite(String cd, String ed, int page) {
        // nn matches how insertFavorite stores a null cd or ed, that is, as "".
        try (Cursor c = query("SELECT 1 FROM favorite WHERE cd = ? AND ed = ? AND page = ?", nn(cd), nn(ed), page)) {
            return c.moveToFirst();
        }
    }

    /** Edition favourites (true) or page favourites (false), most recent first. */
    public List<Favorite> getFavorites(boolean edition) {
        List<Favorite> favorites = new ArrayList<>();
        try (Cursor c = query("SELECT cd, ed, page, image_url, title, date FROM favorite WHERE "
                + (edition ? "page = -1" : "page <> -1") + " ORDER BY rowid DESC")) {
            while (c.moveToNext()) {
                Favorite favorite = new Favorite();
                favorite.setCd(c.getString(0));
                favorite.setEd(c.getString(1));
                favorite.setPage(c.getInt(2));
                favorite.setImageUrl(c.getString(3));
                favorite.setTitle(c.getString(4));
                favorite.setDate(c.getLong(5));
                favorites.add(favorite);
            }
        }
        return favorites;
    }

    public void insertFavorite(String cd, String ed, int page, String image, long date, String title) {
        ContentValues values = new ContentValues();
        values.put("cd", nn(cd));
        values.put("ed", nn(ed));
        values.put("page", page);
        values.put("image_url", image);
        values.put("title", title);
        values.put("date", date);
        // A second insert with the same cd, ed and page overwrites the image, title and date.
        helper.getWritableDatabase().insertWithOnConflict("favorite", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteFavorite(String cd, String ed) {
        deleteFavorite(cd, ed, -1);
    }

    public void deleteFavorite(String cd, String ed, int page) {
        helper.getWritableDatabase().delete("favorite", "cd = ? AND ed = ? AND page = ?", args(nn(cd), nn(ed), page));
    }

    /** Marks the edition as a favourite, with the cover, date and title of the stored issue. */
    public void addFavorite(String cd, String ed) {
        Issue issue = getIssueByEd(ed);
        if (issue != null) {
            insertFavorite(cd, ed, -1, issue.getCapaedicao(), issue.getData(), issue.getTitulo());
        } else {
            // When the edition is not stored, the favourite still gets a row, with no image or
            // title and date 0.
            insertFavorite(cd, ed, -1, null, 0, null);
        }
    }

    public void removeFavorite(String cd, String ed) {
        deleteFavorite(cd, ed, -1);
    }

    // ---- config ("LOGIN", "USER", "EMAIL", ...)

    /** The stored value, or "" when the key is missing. */
    public String getConfig(String key) {
        try (Cursor c = query("SELECT value FROM config WHERE key = ?", nn(key))) {
            // A missing key and a NULL value both give "". For example, isLogin then reads LOGIN
            // as not "TRUE".
            return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : "";
        }
    }

    public void setConfig(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", nn(key));
        values.put("value", value);
        // key is the primary key, so setting a key again replaces its value.
        helper.getWritableDatabase().insertWithOnConflict("config", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // ---- helpers

    /** Inserts the issue or updates the stored one of the same ed (keeping its download status); returns its dbId. */
    private int storeIssue(SQLiteDatabase db, Issue issue) {
        Publish publish = getPublishByCd(issue.getCd());
        // The publication is looked up by cd first and by idPublish second. When one is found, its
        // cd replaces the issue's own cd.
        if (publish == null && issue.getIdPublish() != null) publish = getPublish(issue.getIdPublish());
        ContentValues values = new ContentValues();
        if (publish != null) {
            values.put("id_publish", publish.getDbId());
            values.put("cd", publish.getCd());
        } else if (issue.getCd() != null) {
            values.put("cd", issue.getCd());
        }
        // Only non-null fields, and a data other than 0, are written. An update from a sparse
        // Issue, such as one that carries only cd and ed, therefore keeps the stored values of the
        // other columns.
        putIfSet(values, "titulo", issue.getTitulo());
        if (issue.getData() != 0) values.put("data", issue.getData());
        putIfSet(values, "capaedicao", issue.getCapaedicao());
        putIfSet(values, "linkshare", issue.getLinkshare());
        putIfSet(values, "acesso", issue.getAcesso());
        putIfSet(values, "especial", issue.getEspecial());
        putIfSet(values, "numero", issue.getNumero());

        Issue stored = getIssueByEd(issue.getEd());
        if (stored != null) {
            // ed and download_status are never part of the update values, and that is how an
            // existing issue keeps its download status. With nothing to write, the row is left as
            // it is.
            if (values.size() > 0) db.update("issue", values, "id = ?", args(stored.getDbId()));
            return stored.getDbId();
        }
        values.put("ed", issue.getEd());
        values.put("download_status", issue.getDownloadStatus());
        // insertOrThrow throws an SQLException instead of returning -1, so the caller's
        // transaction is abandoned. The new row id is cast to int.
        return (int) db.insertOrThrow("issue", null, values);
    }

    private void deletePages(SQLiteDatabase db, int issueDbId) {
        // Links and videos are deleted first, because they are found through the subquery on the
        // page rows that the last delete removes.
        String rows = "page_row IN (SELECT id FROM page WHERE issue_id = ?)";
        db.delete("link", rows, args(issueDbId));
        db.delete("video", rows, args(issueDbId));
        db.delete("page", "issue_id = ?", args(issueDbId));
    }

    private void insertPage(SQLiteDatabase db, Issue issue, Page page) {
        ContentValues values = new ContentValues();
        values.put("issue_id", issue.getDbId());
        values.put("page_id", page.getPageId());
        values.put("page_number", page.getPageNumber());
        // A page without its own cd or ed takes the ones from the stored issue.
        values.put("cd", page.getCd() != null ? page.getCd() : issue.getCd());
        values.put("ed", page.getEd() != null ? page.getEd() : issue.getEd());
        values.put("pdf", page.getPdf());
        values.put("image", page.getImage());
        values.put("thumb", page.getThumb());
        values.put("text_url", page.getTextURL());
        values.put("width", page.getWidth());
        values.put("height", page.getHeight());
        // The returned row id is the page_row that ties this page's links and videos to it.
        long row = db.insertOrThrow("page", null, values);
        if (page.getLinks() != null) {
            for (Link link : page.getLinks()) {
                ContentValues v = new ContentValues();
                v.put("page_row", row);
                v.put("x", link.getX());
                v.put("y", link.getY());
                v.put("width", link.getWidth());
                v.put("height", link.getHeight());
                v.put("href", link.getHref());
                v.put("icon", link.getIcon());
                db.insert("link", null, v);
            }
        }
        if (page.getVideos() != null) {
            for (Video video : page.getVideos()) {
                ContentValues v = new ContentValues();
                v.put("page_row", row);
                v.put("db_id", video.getDbId());
                v.put("x", video.getX());
                v.put("y", video.getY());
                v.put("width", video.getWidth());
                v.put("height", video.getHeight());
                v.put("href", video.getHref());
                v.put("icon", video.getIcon());
                v.put("video_id", video.getVideo_id());
                v.put("online", video.getOnline());
                db.insert("video", null, v);
            }
        }
    }

    private List<Publish> readPublish(String sql, Object... values) {
        List<Publish> list = new ArrayList<>();
        try (Cursor c = query(sql, values)) {
            while (c.moveToNext()) {
                Publish publish = new Publish();
                publish.setDbId(c.getInt(0));
                publish.setCd(c.getString(1));
                publish.setTitulo(c.getString(2));
                publish.setSobre(c.getString(3));
                list.add(publish);
            }
        }
        return list;
    }

    private List<Issue> readIssues(String sql, Object... values) {
        List<Issue> list = new ArrayList<>();
        try (Cursor c = query(sql, values)) {
            while (c.moveToNext()) {
                Issue issue = new Issue();
                issue.setDbId(c.getInt(0));
                // getInt would turn NULL into 0, so a missing publication is kept as null.
                issue.setIdPublish(c.isNull(1) ? null : c.getInt(1));
                issue.setCd(c.getString(2));
                issue.setEd(c.getString(3));
                issue.setTitulo(c.getString(4));
                issue.setData(c.getLong(5));
                issue.setCapaedicao(c.getString(6));
                issue.setLinkshare(c.getString(7));
                issue.setDownloadStatus(c.getInt(8));
                issue.setAcesso(c.getString(9));
                issue.setEspecial(c.getString(10));
                issue.setNumero(c.getString(11));
                // The EXISTS column from ISSUE_SELECT gives 1 for an edition favourite and 0
                // otherwise.
                issue.setFavority(c.getInt(12));
                list.add(issue);
            }
        }
        return list;
    }

    private Cursor query(String sql, Object... values) {
        return helper.getReadableDatabase().rawQuery(sql, args(values));
    }

    private static String[] args(Object... values) {
        String[] result = new String[values.length];
        // String.valueOf turns null into the text "null", which is why callers guard or use nn
        // first. Numbers become decimal text, which SQLite converts when comparing it with an
        // INTEGER column, so args(5) still matches id 5.
        for (int i = 0; i < values.length; i++) result[i] = String.valueOf(values[i]);
        return result;
    }

    private static void putIfSet(ContentValues values, String column, String value) {
        if (value != null) values.put(column, value);
    }

    private static String nn(String value) {
        return value == null ? "" : value;
    }

    private static <T> T first(List<T> list) {
        // Returns the first row of a query, or null when the query found none.
        return list.isEmpty() ? null : list.get(0);
    }
}
