/*
 * Creates the app's SQLite file and its nine tables the first time the database is opened.
 * Repository is the class that reads and writes them. The tables refer to each other by plain id
 * columns with no foreign key constraints: page.issue_id holds issue.id, link.page_row and
 * video.page_row hold page.id, and page_text is keyed by the page's page_id rather than by its row
 * id.
 */
package com.maven.mavenflip.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The device's SQLite database and its schema: publications, issues, their pages (with links and
 * videos), index entries, page texts, favourites (page -1 = the whole edition) and config values.
 */
public class MavenFlipDbHelper extends SQLiteOpenHelper {

    private static final String NAME = "mavenflip.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, not onCreate, on devices that
     * already have the file.
     */
    private static final int VERSION = 1;

    /**
     * The UNIQUE columns publish.cd and issue.ed are the keys Repository uses to find catalogue
     * rows. The primary keys of page_text, favorite (cd, ed, page) and config let its
     * insertWithOnConflict REPLACE calls overwrite a single row.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE publish (id INTEGER PRIMARY KEY AUTOINCREMENT, cd TEXT NOT NULL UNIQUE, "
                    + "titulo TEXT, sobre TEXT)",
            "CREATE TABLE issue (id INTEGER PRIMARY KEY AUTOINCREMENT, id_publish INTEGER, cd TEXT, "
                    + "ed TEXT NOT NULL UNIQUE, titulo TEXT, data INTEGER NOT NULL DEFAULT 0, capaedicao TEXT, "
                    + "linkshare TEXT, download_status INTEGER NOT NULL DEFAULT 0, acesso TEXT, especial TEXT, "
                    + "numero TEXT)",
            "CREATE TABLE page (id INTEGER PRIMARY KEY AUTOINCREMENT, issue_id INTEGER NOT NULL, "
                    + "page_id INTEGER NOT NULL, page_number INTEGER NOT NULL DEFAULT 0, cd TEXT, ed TEXT, "
                    + "pdf TEXT, image TEXT, thumb TEXT, text_url TEXT, width INTEGER NOT NULL DEFAULT 0, "
                    + "height INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE link (page_row INTEGER NOT NULL, x REAL, y REAL, width INTEGER, height INTEGER, "
                    + "href TEXT, icon TEXT)",
            "CREATE TABLE video (page_row INTEGER NOT NULL, db_id INTEGER, x REAL, y REAL, width INTEGER, "
                    + "height INTEGER, href TEXT, icon TEXT, video_id TEXT, online INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE issue_index (issue_id INTEGER NOT NULL, position INTEGER NOT NULL, "
                    + "page_id INTEGER, number_page INTEGER, title TEXT)",
            "CREATE TABLE page_text (page_id INTEGER PRIMARY KEY, text_content TEXT)",
            "CREATE TABLE favorite (cd TEXT NOT NULL, ed TEXT NOT NULL, page INTEGER NOT NULL, "
                    + "image_url TEXT, title TEXT, date INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (cd, ed, page))",
            "CREATE TABLE config (key TEXT PRIMARY KEY, value TEXT)"
    };

    public MavenFlipDbHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the file does not exist yet, inside the helper's creation transaction.
        // Each statement runs in array order.
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }
}
