/*
 * Client login with its password, display name, default account name, allowed CNPJs and permission
 * map. The cnpjs and prop fields are stored as serialized LOBs, so each is loaded and replaced
 * whole.
 */
package br.com.ixdeno.cterec.persistence;

import java.io.Serializable;
import java.util.Hashtable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;

/**
 * A client login. The id holds the login; prop holds the permissions (nfe, cte, extrator, users,
 * barras, email, avanzada, relatorios).
 */
@Entity
public class Usuario implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The id is not generated, so the caller must set a unique one before persisting. login is a
	 * separate column with no uniqueness rule here.
	 */
	@Id
	private String id;
	private String login;
	private String senha;
	private String nome;
	private String defaultaccount;
	@Lob
	private String[] cnpjs;
	@Lob
	private Hashtable<String, String> prop;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getLogin() {
		return login;
	}
	public void setLogin(String login) {
		this.login = login;
	}
	public String getSenha() {
		return senha;
	}
	public void setSenha(String senha) {
		this.senha = senha;
	}
	public String getNome() {
		return nome;
	}
	public void setNome(String nome) {
		this.nome = nome;
	}
	public void setDefaultaccount(String defaultaccount) {
		this.defaultaccount = defaultaccount;
	}
	public String[] getCnpjs() {
		return cnpjs;
	}
	public void setCnpjs(String[] cnpjs) {
		this.cnpjs = cnpjs;
	}
	public Hashtable<String, String> getProp() {
		return prop;
	}
	public void setProp(Hashtable<String, String> prop) {
		this.prop = prop;
	}
}
