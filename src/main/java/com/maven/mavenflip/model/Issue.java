/*
 * Holds one edition's catalogue fields, its page list and its index list, each in its own field
 * with a matching getter and setter that do no checks. Serializing an Issue also writes its Page
 * and Index objects, so both lists and their contents must be serializable.
 */
package com.maven.mavenflip.model;

import java.io.Serializable;
import java.util.List;

/** An edition. data is its date in epoch milliseconds; downloadStatus runs from 0 to 100 (downloaded). */
public class Issue implements Serializable {
    private int dbId;
    /**
     * idPublish and auto are Integer rather than int, so they can be null where the value is
     * absent. Unboxing a null one into an int throws NullPointerException.
     */
    private Integer idPublish;
    private String cd;
    private String ed;
    private String titulo;
    /**
     * Kept as a long because epoch milliseconds exceed the int range.
     */
    private long data;
    private String capaedicao;
    private String linkshare;
    /**
     * Stored exactly as given; nothing here holds it to the 0 to 100 range.
     */
    private int downloadStatus;
    private int favority;
    private String acesso;
    private String especial;
    private String numero;
    private Integer auto;
    /**
     * getPages and getIndexes return the stored list itself, so changes made through them show in
     * this Issue. Both are null until set.
     */
    private List<Page> pages;
    private List<Index> indexes;

    public int getDbId() { return dbId; }
    public void setDbId(int dbId) { this.dbId = dbId; }

    public Integer getIdPublish() { return idPublish; }
    public void setIdPublish(Integer idPublish) { this.idPublish = idPublish; }

    public String getCd() { return cd; }
    public void setCd(String cd) { this.cd = cd; }

    public String getEd() { return ed; }
    public void setEd(String ed) { this.ed = ed; }

    public String getTitulo() { return titulo; }
    public void setTitulo(String titulo) { this.titulo = titulo; }

    public long getData() { return data; }
    public void setData(long data) { this.data = data; }

    public String getCapaedicao() { return capaedicao; }
    public void setCapaedicao(String capaedicao) { this.capaedicao = capaedicao; }

    public String getLinkshare() { return linkshare; }
    public void setLinkshare(String linkshare) { this.linkshare = linkshare; }

    public int getDownloadStatus() { return downloadStatus; }
    public void setDownloadStatus(int downloadStatus) { this.downloadStatus = downloadStatus; }

    public int getFavority() { return favority; }
    public void setFavority(int favority) { this.favority = favority; }

    public String getAcesso() { return acesso; }
    public void setAcesso(String acesso) { this.acesso = acesso; }

    public String getEspecial() { return especial; }
    public void setEspecial(String especial) { this.especial = especial; }

    public String getNumero() { return numero; }
    public void setNumero(String numero) { this.numero = numero; }

    public Integer getAuto() { return auto; }
    public void setAuto(Integer auto) { this.auto = auto; }

    public List<Page> getPages() { return pages; }
    public void setPages(List<Page> pages) { this.pages = pages; }

    public List<Index> getIndexes() { return indexes; }
    public void setIndexes(List<Index> indexes) { this.indexes = indexes; }
}
