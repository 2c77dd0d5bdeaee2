/*
 * Reads settings from the configure, validados and rejeitados resource bundles, which are loaded
 * when the class is initialized. configure turns entries from configure into an argument array for
 * MainParameters.processArguments; the other methods return folder paths or connection values by
 * key.
 */
package br.com.ixdeno.cterec.util;

import br.com.ixdeno.sefaz.util.MainParameters;

import java.util.ResourceBundle;

public class Configurator {

	public static ResourceBundle bundle = ResourceBundle.getBundle("configure");
	public static ResourceBundle bundleval = ResourceBundle.getBundle("validados");
	public static ResourceBundle bundlerej = ResourceBundle.getBundle("rejeitados");
	
	/**
	 * Slot 5 becomes an empty string when rmiregistry is off, so the array always keeps its eight
	 * entries.
	 */
	public static void configure(){
		String[] args = new String[8];
		args[0] = "-xml";
		args[1] = bundle.getString("fileconfig");
		args[2] = "-localdb";
		args[3] = "-o";
		args[4] = bundle.getString("pastaentrada");
		
		if (MainParameters.isRmiregistry()){
			args[5] = "-rmiregistry";
		}
		else{
			args[5] = "";
		}
		
		args[6] = "-pfx";
		args[7] = bundle.getString("ps2pdf");
		MainParameters.processArguments(args);
		
	}
	
	public static String getPDFPath(){
		return bundle.getString("pastapdf");
	}
	
	public static String getOutputdir(){
		return bundle.getString("pastasaida");
	}
	
	public static String getRetorno(){
		return bundle.getString("pastaretorno");
	}
	
	public static String getDatasulAutorizadas(){
		return bundle.getString("pasta_datasul_autorizadas");
	}
	
	public static String getDatasulOutras(){
		return bundle.getString("pasta_datasul_outras");
	}
	
	/**
	 * A null CNPJ, or one with no entry in validados, falls back to the default authorized folder;
	 * the catch absorbs the exception that getString throws for a missing key.
	 */
	public static String pastaAutorizada(String cnpj){
		if (cnpj==null){
			return bundle.getString("pasta_datasul_autorizadas");
		}
		String path = null;
		try{
			path = bundleval.getString(cnpj);
		}
		catch(Exception e){
			// no specific folder for this CNPJ, fall back to the default
		}
		if (path==null){
			return bundle.getString("pasta_datasul_autorizadas");
		}
		return bundleval.getString(cnpj);
	}
	
	public static String pastaRejeitada(String cnpj){
		return bundlerej.getString(cnpj);
	}
	
	public static String senhaXMLDB(){
		return bundle.getString("senhaxmldb");
	}
	
	public static String pastaEntrada(){
		return bundle.getString("pastaentrada");
	}
	
	public static String urlXMLDB(){
		return bundle.getString("urlxmldb");
	}
	
}
