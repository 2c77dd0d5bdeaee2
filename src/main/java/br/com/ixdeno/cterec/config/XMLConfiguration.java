/*
 * Wraps an XMLConfigSystem built from a file name and exposes the CNPJ entries and the PFX
 * transmission setting it loads. The constructor calls make() before any getter can run, so every
 * getter reads data that is already loaded. Each CNPJ getter copies the values of getCnpjsData()
 * into a new collection.
 */
package br.com.ixdeno.cterec.config;

import br.com.ixdeno.sefaz.remote.CNPJData;
import br.com.ixdeno.sefaz.systemconfig.XMLConfigSystem;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

public class XMLConfiguration {
	
	private XMLConfigSystem config;

	public XMLConfiguration(String filename) {
		this.config = new XMLConfigSystem(filename);
		this.config.make();
	}
	
	/**
	 * Order follows the iteration of getCnpjsData().values(), and entries that share a CNPJ each
	 * add their own copy.
	 */
	public Vector<String> getAllowedCNPJ(){
		Vector<String> cnpjsv = new Vector<String>();
		Collection<CNPJData> cnpjs = config.getCnpjsData().values();
		for (CNPJData cnpjData : cnpjs) {
			cnpjsv.add(cnpjData.getCnpj());
		}
		return cnpjsv;
	}
	
	/**
	 * Keyed by each entry's own getCnpj(), so when two entries share a CNPJ only the last one
	 * iterated is kept; Hashtable throws NullPointerException on a null key.
	 */
	public Hashtable<String, CNPJData> getAllCNPJData() {
		Hashtable<String, CNPJData> cnpjsv = new Hashtable<String, CNPJData>();
		Collection<CNPJData> cnpjs = config.getCnpjsData().values();
		for (CNPJData cnpjData : cnpjs) {
			cnpjsv.put(cnpjData.getCnpj(), cnpjData);
		}
		return cnpjsv;
	}
	
	public String getPFXtransfer() {
		return this.config.getSenderConfig().getPfxTransmission();
	}
	
	public static void main(String[] args) {
		XMLConfiguration cfg = new XMLConfiguration("C:/TTIRec/conf/configuracao.xml");
		Vector<String> list = cfg.getAllowedCNPJ();
		for (String s : list) {
			System.out.println(s);
		}
		System.out.println(cfg.getPFXtransfer());
	}
}
