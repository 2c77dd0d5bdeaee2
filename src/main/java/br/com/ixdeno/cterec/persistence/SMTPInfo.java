/*
 * Mail account read by EmailDispatch, where servername, useSSl, authenticated, fromEmail, user and
 * password decide how each message is sent. The id is generated on the first persist, so a new
 * account has id 0 until then.
 */
package br.com.ixdeno.cterec.persistence;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * An account for sending mail.
 */
@Entity
public class SMTPInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private int id;
	private String accountname;
	/**
	 * When false, EmailDispatch sends without credentials and does not use user or password.
	 */
	private boolean authenticated;
	private boolean defaultaccount;
	private String fromEmail;
	private String password;
	private String servername;
	/**
	 * There is no port field; this flag alone picks the port in EmailDispatch.
	 */
	private boolean useSSl;
	/**
	 * USER is a reserved word in SQL.
	 */
	@Column(name = "USUARIO")
	private String user;

	public int getId() {
		return id;
	}
	public String getAccountname() {
		return accountname;
	}
	public void setAccountname(String accountname) {
		this.accountname = accountname;
	}
	public boolean isAuthenticated() {
		return authenticated;
	}
	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}
	public void setDefaultaccount(boolean defaultaccount) {
		this.defaultaccount = defaultaccount;
	}
	public String getFromEmail() {
		return fromEmail;
	}
	public void setFromEmail(String fromEmail) {
		this.fromEmail = fromEmail;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getServername() {
		return servername;
	}
	public void setServername(String servername) {
		this.servername = servername;
	}
	public boolean isUseSSl() {
		return useSSl;
	}
	public void setUseSSl(boolean useSSl) {
		this.useSSl = useSSl;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
}
