/*
 * Stores an NFe document in a database using two mapping files, one for the document header and
 * one for each product line. process(String) cuts the NFe element out of the raw XML and
 * unmarshals it. process(TNFe) then writes the header row and calls process(String, Det) for every
 * det item. Each write runs the header's INSERT template and then the UPDATE built by
 * BindingManager, with %NFE_KEY% in both replaced by the NFe id after its single quotes are
 * doubled. Database errors are logged and not rethrown, so processing goes on.
 */
package br.com.ixdeno.cterec.dbintegrator;

import br.com.ixdeno.nfev200.TNFe;
import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.util.ReadFile;
import br.com.ixdeno.sefaz.xml.XMLGenerator;

import java.io.File;
import java.util.List;
import java.util.logging.Level;

import javax.xml.bind.JAXBElement;

public class DBIntegrator {
	
	public static DBIntegrator INSTANCE = null;
	
	private BindingParser parserheader;
	
	private BindingParser parserprod;

	private DBConnection conx;
	
	/**
	 * Created on the first call and reused on every later call; a failure inside the constructor
	 * is only logged.
	 */
	public static DBIntegrator getInstance() {
		if (INSTANCE == null)
			INSTANCE = new DBIntegrator();
		return INSTANCE;
	}
	
	private DBIntegrator() {
		try {
			loadConf();
			conx = new DBConnection();
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO,e.getLocalizedMessage(),e);
		}
	}
	
	/**
	 * Mapping files are read from conf under the grandparent of the working directory, for example
	 * a working directory of /opt/app/bin/run gives /opt/app/conf/map_header.txt.
	 */
	public void loadConf() throws Exception {
		MyLogger.getLog().info(System.getProperty("user.dir").toString());
		File homedir = new File(System.getProperty("user.dir").toString());
				
		File ttrechome = homedir.getParentFile().getParentFile();
	
		this.parserheader = new BindingParser();
		this.parserheader.readFile(ttrechome.getAbsolutePath() + "/conf/map_header.txt");
		
		this.parserprod = new BindingParser();
		this.parserprod.readFile(ttrechome.getAbsolutePath() + "/conf/map_prod.txt");
	}
	
	/**
	 * Uses the product mapping with the id of the parent document as key, so each item row is tied
	 * to its NFe. The insert runs before the update.
	 */
	public void process(String nfeid, TNFe.InfNFe.Det det) {
		BindingManager bm = new BindingManager(this.parserprod.getHeader(), this.parserprod.getDescriptions(), det);
		String key = escapeLiteral(nfeid);
		String insert = this.parserprod.getHeader().getInsertsql();
		insert = insert.replace("%NFE_KEY%", key);
		String sqlupdate = bm.createUpdateSentence();
		sqlupdate = sqlupdate.replace("%NFE_KEY%", key);
		try {
			conx.executeInsert(insert);
			conx.executeUpdate(sqlupdate);
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO,e.getLocalizedMessage(),e);
		}
	}
	
	public void process(TNFe nfe) {
		BindingManager bm = new BindingManager(this.parserheader.getHeader(), this.parserheader.getDescriptions(), nfe);
		String key = escapeLiteral(nfe.getInfNFe().getId());
		String insert = this.parserheader.getHeader().getInsertsql();
		insert = insert.replace("%NFE_KEY%", key);
		String sqlupdate = bm.createUpdateSentence();
		sqlupdate = sqlupdate.replace("%NFE_KEY%", key);
		try {
			conx.executeInsert(insert);
			conx.executeUpdate(sqlupdate);
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO,e.getLocalizedMessage(),e);
		}
		
		// Items are processed even when the header statements failed.
		List<TNFe.InfNFe.Det> dets = nfe.getInfNFe().getDet();
		for (TNFe.InfNFe.Det det : dets) {
			process(nfe.getInfNFe().getId(), det);
		}
	}
	
	// quotes in the value are doubled so they cannot end the SQL string literal
	private static String escapeLiteral(String value) {
		if (value == null)
			return null;
		return value.replace("'", "''");
	}
	
	/**
	 * Replaces everything before <infNFe with an NFe opening tag in the namespace set here, so
	 * <NFe versao="x"><infNFe ... becomes <NFe xmlns=...><infNFe .... The text is unchanged when
	 * <infNFe is absent.
	 */
	private String putHeader(String xml) {
		
		int pos1 = xml.indexOf("<infNFe");
		
		if (pos1 != -1) {
			String substring = xml.substring(pos1, xml.length());
			String header = "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">";
			return header + substring;
		} else {
			return xml;
		}
	}
	
	/**
	 * Keeps only the text from the first <NFe to the end of the first </NFe>, which drops any
	 * wrapper around it. Without both markers the whole XML passes through.
	 */
	private String extractXML(String xml) {
		int pos1 = xml.indexOf("<NFe");
		int pos2 = xml.indexOf("</NFe>");
		if (pos1 != -1 && pos2 != -1) {
			return putHeader(xml.substring(pos1, pos2 + "</NFe>".length()));
		} else {
			return xml;
		}
	}
	
	/**
	 * Returns without storing anything when unmarshalling fails.
	 */
	public void process(String xml) {
		xml = extractXML(xml);
		XMLGenerator gen = XMLGenerator.createXMLGenerator("br.com.ixdeno.nfev200");
		JAXBElement<TNFe> nfe = null;
		try {
			nfe = (JAXBElement<TNFe>) gen.toObject(xml);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		process(nfe.getValue());
	}
	
	public static void main(String[] args) {
		DBIntegrator inter = new DBIntegrator();
		String xml = "";
		try {
			xml = ReadFile.readFile("C:\\NFe35130111245802000188550020000104751010791918.xml");
		} catch (Exception e) {
			e.printStackTrace();
		}
		inter.process(xml);
	}
}
