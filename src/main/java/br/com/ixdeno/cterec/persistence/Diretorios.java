package br.com.ixdeno.cterec.persistence;

import java.io.Serializable;
import java.util.Hashtable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;

/**
 * A folder that receives copies of the documents: tipo "default", or "regra" with props REM, DEST
 * and EMI naming the CNPJs it takes.
 */
@Entity
public class Diretorios implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private int id;
	private String tipo;
	private String path;
	@Lob
	private Hashtable<String, String> props;

	public int getId() {
		return id;
	}
	public String getTipo() {
		return tipo;
	}
	public void setTipo(String tipo) {
		this.tipo = tipo;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public Hashtable<String, String> getProps() {
		return props;
	}
	public void setProps(Hashtable<String, String> props) {
		this.props = props;
	}
}
