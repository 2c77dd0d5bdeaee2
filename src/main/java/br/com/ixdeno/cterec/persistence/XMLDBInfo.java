/*
 * Maps a string id to an xindiceId, a keyXml and a fileName as a JPA entity. Equality and hashing
 * rest only on id.
 */
package br.com.ixdeno.cterec.persistence;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class XMLDBInfo {

	@Id
	private String id;
	private String xindiceId;
	private String keyXml;
	private String fileName;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getXindiceId() {
		return xindiceId;
	}
	public void setXindiceId(String xindiceId) {
		this.xindiceId = xindiceId;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getKeyXml() {
		return keyXml;
	}
	public void setKeyXml(String keyXml) {
		this.keyXml = keyXml;
	}
	
	/**
	 * Compares the other object's id with this one. Null or non-XMLDBInfo arguments fail
	 * instanceof and return false.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof XMLDBInfo ){
			XMLDBInfo xindice = (XMLDBInfo) obj;
			if(xindice.getId().equals(id)){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}

	/**
	 * A null id hashes to 0 instead of throwing.
	 */
	@Override
	public int hashCode() {
		// only the id, as in equals
		return id == null ? 0 : id.hashCode();
	}
}
