package com.maven.mavenflip.model.neoflip;

import java.util.Date;

/** A club member: name, CPF and the card's validity date. */
public class CardClubUserData {
    private String name;
    private String cpf;
    private Date date;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getCpf() { return cpf; }
    public void setCpf(String cpf) { this.cpf = cpf; }

    public Date getDate() { return date; }
    public void setDate(Date date) { this.date = date; }
}
