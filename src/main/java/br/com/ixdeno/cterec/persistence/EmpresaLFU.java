/*
 * Stores one ordered list of CNPJs per login. The list is kept as a single serialized LOB, so it
 * is always read and written whole.
 */
package br.com.ixdeno.cterec.persistence;

import java.io.Serializable;
import java.util.Vector;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;

/**
 * The CNPJs a login used last, most recent first.
 */
@Entity
public class EmpresaLFU implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The login itself is the key, so each login has at most one row.
	 */
	@Id
	private String login;
	@Lob
	private Vector<String> cnpjs;

	public String getLogin() {
		return login;
	}
	public void setLogin(String login) {
		this.login = login;
	}
	public Vector<String> getCnpjs() {
		return cnpjs;
	}
	public void setCnpjs(Vector<String> cnpjs) {
		this.cnpjs = cnpjs;
	}
}
