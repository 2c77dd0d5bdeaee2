/*
 * Holds one mailbox account setup as a JPA entity: the protocol, server, usuario and senha, the
 * autenticador and SSL flags, extra properties, an emailid, a deleteemail flag and an inbox name.
 * The id comes from a database sequence. It is the only field equals and hashCode look at, so two
 * instances with different settings but the same id count as one entry in sets and maps.
 */
package br.com.ixdeno.cterec.persistence;

import java.io.Serializable;
import java.util.Hashtable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class Emails implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Assigned from a sequence when the entity is persisted; until then the int field is 0.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE)
	private int id;
	private String protocolo;
	private String servidorpop3;
	private String usuario;
	private String senha;
	private boolean autenticador;
	private boolean sslconnection;
	/**
	 * Hashtable is Serializable and has no annotation, so JPA maps it as a basic value stored in
	 * serialized form. Keys and values must be strings to match the declared types.
	 */
	private Hashtable<String, String> prop;
	private String emailid;
	private boolean deleteemail;
	private String inboxname;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getServidorpop3() {
		return servidorpop3;
	}
	public void setServidorpop3(String servidorpop3) {
		this.servidorpop3 = servidorpop3;
	}
	public String getUsuario() {
		return usuario;
	}
	public void setUsuario(String usuario) {
		this.usuario = usuario;
	}
	public String getSenha() {
		return senha;
	}
	public void setSenha(String senha) {
		this.senha = senha;
	}
	public boolean isAutenticador() {
		return autenticador;
	}
	public void setAutenticador(boolean autenticador) {
		this.autenticador = autenticador;
	}
	public boolean isSslconnection() {
		return sslconnection;
	}
	public void setSslconnection(boolean sslconnection) {
		this.sslconnection = sslconnection;
	}
	public Hashtable<String, String> getProp() {
		return prop;
	}
	public void setProp(Hashtable<String, String> prop) {
		this.prop = prop;
	}
	public String getEmailid() {
		return emailid;
	}
	public void setEmailid(String emailid) {
		this.emailid = emailid;
	}
	public String getProtocolo() {
		return protocolo;
	}
	public void setProtocolo(String protocolo) {
		this.protocolo = protocolo;
	}
	public boolean isDeleteemail() {
		return deleteemail;
	}
	public void setDeleteemail(boolean deleteemail) {
		this.deleteemail = deleteemail;
	}
	public String getInboxname() {
		return inboxname;
	}
	public void setInboxname(String inboxname) {
		this.inboxname = inboxname;
	}

	/**
	 * Compares only id. A null or non-Emails argument fails the instanceof test and gives false.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof Emails){
			Emails e = (Emails) obj;
			if(this.id == e.id){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
		
	}

	@Override
	public int hashCode() {
		// only the id, as in equals
		return id;
	}
}
