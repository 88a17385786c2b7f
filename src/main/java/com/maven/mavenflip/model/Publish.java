/*
 * Keeps one publication's dbId, cd, titulo and sobre as four independent fields, each setter
 * storing its value unchanged and each getter returning it. Serializable lets it be written whole.
 */
package com.maven.mavenflip.model;

import java.io.Serializable;

/** A publication (magazine) of the catalogue. */
public class Publish implements Serializable {
    private int dbId;
    private String cd;
    private String titulo;
    private String sobre;

    public int getDbId() { return dbId; }
    public void setDbId(int dbId) { this.dbId = dbId; }

    public String getCd() { return cd; }
    public void setCd(String cd) { this.cd = cd; }

    public String getTitulo() { return titulo; }
    public void setTitulo(String titulo) { this.titulo = titulo; }

    public String getSobre() { return sobre; }
    public void setSobre(String sobre) { this.sobre = sobre; }
}
