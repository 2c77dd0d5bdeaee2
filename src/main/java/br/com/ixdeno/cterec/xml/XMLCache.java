/*
 * Buffers XML strings per numeric foreign id in one shared instance until a caller drains them.
 * addXML appends to the list kept under an id. getXML hands back everything gathered so far and
 * starts an empty table, so each buffered string is returned by one drain only.
 */
package br.com.ixdeno.cterec.xml;

import br.com.ixdeno.cterec.persistence.XMLInfo;

import java.util.Hashtable;
import java.util.Vector;

public class XMLCache {
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static XMLCache INSTANCE;
	private Hashtable<String, Vector<String>> xmls;

	public static XMLCache getInstance(){
		if(INSTANCE==null){
			INSTANCE = new XMLCache();
		}
		return INSTANCE;
	}
	private XMLCache(){
		xmls = new Hashtable<String, Vector<String>>();
	}

	/**
	 * The id is keyed as its decimal string, so addXML(7, [a]) followed by addXML(7, [b]) leaves
	 * "7" mapped to [a, b].
	 */
	public void addXML(int foreignID,Vector<String> xmlsf) {
		Vector<String> msgs = xmls.get(foreignID+"");
		if(msgs == null){
			msgs = new Vector<String>();
		}
		msgs.addAll(xmlsf);
		xmls.put(foreignID+"",msgs);
	}

	public Hashtable<String,Vector<String>> getXML(){
		// The clone is shallow, so the returned table shares these Vector objects; because of the
		// swap below, later additions go into fresh vectors.
		Hashtable<String,Vector<String>> xmlss=(Hashtable<String, Vector<String>>)xmls.clone();
		xmls=new Hashtable<String, Vector<String>>();
		return xmlss;
	}

	public Vector<XMLInfo> findXMLInfo(String cnpj, String nfe) {
		return null;
	}
}
