/*
 * Exports authorized and cancelled fiscal documents from the XMLInfo table into a folder tree and
 * zips it. process builds a filtered query from issuer identifiers, recipient identifiers, a date
 * range and a type. It reads each row and passes validated rows to createFileAutorizada and
 * cancelled rows to createFileCancelada. Each writer saves one XML file under a per-run directory
 * and records the row's top-level recipient folder in filestozip, which process then hands to
 * ZipCreator. The constructor must run first, since it loads the database settings and the Empresa
 * DAO that the writers use to name folders.
 */
package br.com.ixdeno.cterec.tool;

import br.com.ixdeno.cterec.persistence.Empresa;
import br.com.ixdeno.cterec.persistence.XMLInfo;
import br.com.ixdeno.cterec.util.Configurator;
import br.com.ixdeno.cterec.validator.ReadXML;
import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.persistence.dao.DAO;
import br.com.ixdeno.sefaz.persistence.dao.DaoFactory;
import br.com.ixdeno.sefaz.remote.DBConfig;
import br.com.ixdeno.sefaz.systemconfig.XMLConfigSystem;
import br.com.ixdeno.sefaz.util.MainParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;

public class XMLProtExtractor {
	/**
	 * Base output directory, read once from Configurator when the class loads.
	 */
	public static String ROOT_PATH = Configurator.getOutputdir(); 
	
	/**
	 * Static, so all instances share it; each process call repoints it at a fresh subfolder of
	 * ROOT_PATH, and both writers build their paths from it.
	 */
	public static String ROOT_PATH_FILESZIP = Configurator.getOutputdir(); 

	/**
	 * sfano and sfmes give the two date folder levels, a "yyyy" folder holding a "MMM_yyyy"
	 * folder, with the month abbreviation taken from the default locale.
	 */
	private SimpleDateFormat sfmes;
	private SimpleDateFormat sfano;
	/**
	 * Formats the range bounds as day strings that the query compares against dataRecebida.
	 */
	private SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
	private DBConfig dbConfig;
	private DAO<Empresa> daoemp;

	/**
	 * make() must run on the configuration before getDbConfig is read.
	 */
	public XMLProtExtractor() {
		sfmes = new SimpleDateFormat("MMM_yyyy");
		sfano = new SimpleDateFormat("yyyy");

		XMLConfigSystem config = new XMLConfigSystem(MainParameters.getXml());
		config.make();
		
		dbConfig = config.getDbConfig();
		daoemp = DaoFactory.createDAO(Empresa.class);
	}

	/**
	 * Returns the zip file, or null when no row produced a file; a connection failure is logged
	 * and rethrown.
	 */
	public File process(Vector<String> cnpjsemit, Vector<String> cnpjsdest,Date d1, Date d2,Hashtable<String,String> props) throws Exception{
		MyLogger.getLog().info(cnpjsemit.toString());
		MyLogger.getLog().info(cnpjsdest.toString());

		File fileziped = null;
		// createTempFile creates an empty file in the system temp directory; only its unique name
		// is reused here, to name a new folder under ROOT_PATH.
		ROOT_PATH_FILESZIP = ROOT_PATH + "/"+File.createTempFile("pathzip","").getName();
		new File(ROOT_PATH_FILESZIP).mkdirs();//create tmppath

		//	filtros
		String sql = null;
		String sqlemit = "";
		// bound values, in the order their placeholders appear in the query
		Vector<String> paramsemit = new Vector<String>();
		
		// Each non-null value is prepended both to the clause text and to the parameter list, so
		// placeholders and values keep the same order; for "A" then "B" the clause is "(
		// CNPJEMITENTE = ? or  CNPJEMITENTE = ? ) and" with parameters [B, A].
		if (!cnpjsemit.isEmpty()){//verifica se digitou cnpjemit
			for (String cc : cnpjsemit) {
				if(cc!=null){
					sqlemit = " CNPJEMITENTE = ? or "+sqlemit;
					paramsemit.add(0, cc.trim().toUpperCase());
				}
			}
			// The "@" marks the end of the string, so only the trailing "or" is removed, not an
			// inner one.
			sqlemit =sqlemit.trim()+"@";
			sqlemit = sqlemit.replace("or@", "");

			sqlemit = "( "+sqlemit+") and";
		}

		boolean haslike = false;
		String sqldest = "";
		String onecnpj = "";
		Vector<String> paramsdest = new Vector<String>();
		// Built the same way as the issuer clause, but it uses like, so a value may carry SQL
		// wildcards.
		if (!cnpjsdest.isEmpty()){
			for (String cc : cnpjsdest) {
				if(cc!=null){
					sqldest = " CNPJDESTINATARIO like ? or "+sqldest;
					paramsdest.add(0, cc.trim().toUpperCase());
				}
			}
			sqldest =sqldest.trim()+"@";
			sqldest = sqldest.replace("or@", "");

			sqldest = "( "+sqldest+") and";
		}

		//type
		String type = props.get("type");
		String typevalue = "";
		// The stored type code is 1 for NFE and 0 for CTE.
		if("NFE".equals(type)){
			typevalue = "1";
		}else if("CTE".equals(type)){
			typevalue = "0";
		}
		

		// The clauses appear as issuer, recipient, then date range; the upper bound gets 23:59:59
		// so rows from the whole last day are included, newest first.
		sql = "select id, xmlString, dataRecebida,dataAutorizacaoSefaz,cnpjEmitente,cnpjDestinatario,xmlProtocolo,xmlProtCancel,estado from XMLInfo where "
		+sqlemit+" "+sqldest+" dataRecebida >= '"+sf.format(d1).toUpperCase()+"' and dataRecebida <= '"+sf.format(d2).toUpperCase()+" 23:59:59' and type = "+typevalue+"" +	" order by dataRecebida desc";

		Connection cx=null;
		try {
			Class.forName(dbConfig.getDriver());
			cx = DriverManager.getConnection(dbConfig.getUrl(), dbConfig.getUser(), dbConfig.getPassword());
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
			throw e;
		}

		// Uppercasing happens before binding, so it affects only the statement text and literals,
		// not the bound values.
		sql=sql.toUpperCase();

		MyLogger.getLog().info("making query extractor: "+sql);

		try {
			PreparedStatement stat = cx.prepareStatement(sql);
			// Issuer values are bound before recipient values because that is the order their
			// placeholders appear in the text.
			int paramindex = 1;
			for (String param : paramsemit) {
				stat.setString(paramindex++, param);
			}
			for (String param : paramsdest) {
				stat.setString(paramindex++, param);
			}
			ResultSet result = stat.executeQuery();

			MyLogger.getLog().info("query result...");
			// Reset on each call; both writers append to it while rows are read.
			filestozip = new Vector<String>();

			while (result.next()) {//cada nota
				XMLInfo info = new XMLInfo();
				info.setId(result.getString("id"));
				MyLogger.getLog().info("processing:"+info.getId());
				info.setXmlString(result.getString("xmlString"));
				info.setDataRecebida(result.getDate("dataRecebida"));
				info.setDataAutorizacaoSefaz(result.getString("dataAutorizacaoSefaz"));
				info.setCnpjEmitente(result.getString("cnpjEmitente"));
				info.setCnpjDestinatario(result.getString("cnpjDestinatario"));
				info.setXmlProtocolo(result.getString("xmlProtocolo"));
				info.setXmlProtCancel(result.getString("xmlProtCancel"));
				info.setEstado(getEstado(result.getInt("estado")));

				// Only VALIDADA and CANCELADA rows produce files; rows in other states are read
				// and then skipped.
				if(info.getEstado().equals(XMLInfo.ESTADO_XML.VALIDADA)){
					createFileAutorizada(info,onecnpj,haslike);
				}
				if(info.getEstado().equals(XMLInfo.ESTADO_XML.CANCELADA)){
					createFileCancelada(info,onecnpj,haslike);
				}
			}
			result.close();
			stat.close();
		} finally {
			// The connection is closed in finally, so it is released even when the query throws.
			cx.close();
		}

		MyLogger.getLog().info("tozip:"+filestozip.toString());
		// Each entry is a recipient folder rather than a single file, so ZipCreator receives whole
		// folder trees.
		File[] filesroot = new File[filestozip.size()];
		for (int i=0;i<filestozip.size();i++) {
			filesroot[i] = new File(filestozip.get(i));
		}

		if(filesroot.length==0){
			return null;
		}
		
		ZipCreator zipc = new ZipCreator(filesroot);
		fileziped = zipc.process();
		MyLogger.getLog().info("fileziped:"+fileziped.getAbsolutePath());
		return fileziped;
	}

	/**
	 * Maps the stored integer code to a state; codes outside 0 to 7 give null.
	 */
	private XMLInfo.ESTADO_XML getEstado(int state){
		switch (state) {
		case 0: return XMLInfo.ESTADO_XML.BAIXADA;
		case 1: return XMLInfo.ESTADO_XML.RECEBIDA;
		case 2: return XMLInfo.ESTADO_XML.PROCESSADA;
		case 3: return XMLInfo.ESTADO_XML.VALIDADA;
		case 4: return XMLInfo.ESTADO_XML.NAO_VALIDADA;
		case 5: return XMLInfo.ESTADO_XML.CANCELADA;
		case 6: return XMLInfo.ESTADO_XML.ERRO_ASSINATURA;
		case 7: return XMLInfo.ESTADO_XML.XML_ALTERADO;
		}
		return null;
	}

	/**
	 * Distinct recipient folder paths, in first-seen order.
	 */
	private Vector<String> filestozip;
	/**
	 * Writes the note and its protocol to
	 * <root>/<recipient>/<issuer>/<yyyy>/<MMM_yyyy>/<id>_prot.xml; nothing is written when
	 * getXMLComplete yields null, and an exception is printed and swallowed so one bad row does
	 * not stop the export.
	 */
	private void createFileAutorizada(XMLInfo info,String rootcnpj,boolean haslike){
		try {
			String xml = getXMLComplete(info);

			if(xml!=null){
				File fileout = null;
				// The folder name is the identifier, followed by "_" and the company name when the
				// DAO finds a matching company.
				Empresa empdest = daoemp.findEntity(info.getCnpjDestinatario());
				String cnpjdest = info.getCnpjDestinatario()+(empdest==null?"":"_"+empdest.getNome());

				Empresa empemit = daoemp.findEntity(info.getCnpjEmitente());
				String cnpjemit = info.getCnpjEmitente()+(empemit==null?"":"_"+empemit.getNome());

				String datapath = sfano.format(info.getDataRecebida())+"/"+sfmes.format(info.getDataRecebida());
				fileout = new File(ROOT_PATH_FILESZIP+"/"+cnpjdest+"/"+cnpjemit+"/"+datapath+"/"+info.getId()+"_prot.xml");
				
				MyLogger.getLog().info("XML protocolo:"+fileout.getAbsolutePath());
			
				if(!fileout.getParentFile().exists()){
					fileout.getParentFile().mkdirs();//se nao existir pasta cria
				}
				
				// Closing the writer flushes the UTF-8 text to the file.
				FileOutputStream fis = new FileOutputStream(fileout.getAbsoluteFile());
				java.io.OutputStreamWriter out;
				out = new OutputStreamWriter(fis, "UTF-8");
				out.write(xml);
				out.close();
				fis.close();

				//verificar se existe na lista
				//adicionar para zipar

				String filetozippath = ROOT_PATH_FILESZIP+"/"+cnpjdest;
				// Many rows share one recipient folder, so the path is recorded only once.
				if(!filestozip.contains(filetozippath)){
					filestozip.add(filetozippath);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same folder tree as the authorized writer, but writes only the raw cancellation
	 * protocol, with the suffix _canc_prot.xml; rows without one are skipped.
	 */
	private void createFileCancelada(XMLInfo info,String rootcnpj,boolean haslike){
		try {
			String xml = info.getXmlProtCancel();

			if(xml!=null){
				File fileout = null;
				Empresa empdest = daoemp.findEntity(info.getCnpjDestinatario());
				String cnpjdest = info.getCnpjDestinatario()+(empdest==null?"":"_"+empdest.getNome());

				Empresa empemit = daoemp.findEntity(info.getCnpjEmitente());
				String cnpjemit = info.getCnpjEmitente()+(empemit==null?"":"_"+empemit.getNome());

				String datapath = sfano.format(info.getDataRecebida())+"/"+sfmes.format(info.getDataRecebida());

				fileout = new File(ROOT_PATH_FILESZIP+"/"+cnpjdest+"/"+cnpjemit+"/"+datapath+"/"+info.getId()+"_canc_prot.xml");					

				MyLogger.getLog().info("XML protocolo canc:"+fileout.getAbsolutePath());
			
				if(!fileout.getParentFile().exists()){
					fileout.getParentFile().mkdirs();//se nao existir pasta cria
				}

				FileOutputStream fis = new FileOutputStream(fileout.getAbsoluteFile());
				java.io.OutputStreamWriter out;
				out = new OutputStreamWriter(fis, "UTF-8");
				out.write(xml);
				out.close();
				fis.close();

				//verificar se existe na lista
				//adicionar para zipar

				String filetozippath = ROOT_PATH_FILESZIP+"/"+cnpjdest;
				if(!filestozip.contains(filetozippath)){
					filestozip.add(filetozippath);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when info, the note or the protocol is missing or empty; otherwise it wraps
	 * note and protocol in an nfeProc root. Any exception is logged and also gives null.
	 */
	public String getXMLComplete(XMLInfo info){
		try {
			if(info==null)
				return null;
			
			String xmlNota = info.getXmlString();
			String xmlProtocol = info.getXmlProtocolo();
			if(xmlNota==null||xmlNota.isEmpty()){
				return null;
			}

			if(xmlProtocol==null||xmlProtocol.isEmpty()){
				return null;
			}

			//REPARE PROTOCOLO
			if(xmlProtocol!=null){
				xmlProtocol = repareProtocol(xmlProtocol);
			}

			// repareProtocol has already stripped the protocol's own declaration, so this one is
			// the document's only declaration.
			String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
					+ "<nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.10\">"
					+ xmlNota
					+ xmlProtocol
					+ "</nfeProc>";

			xml = repare(xml);

			return xml;

		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}
		return null;
	}


	/**
	 * Renames TProtNFe and tProtNFe to protNFe, drops the ns2 signature namespace attribute, and
	 * removes XML declarations written with or without standalone.
	 */
	private String repareProtocol(String xml){
		xml = xml.replace("TProtNFe", "protNFe");
		xml = xml.replace("tProtNFe", "protNFe");

		xml = xml.replace("xmlns:ns2=\"http://www.w3.org/2000/09/xmldsig#\"", "");

		xml = xml.replace("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>","");
		xml = xml.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>","");

		return xml;
	}

	/**
	 * When the document holds a retConsSitNFe block, the block is parsed and replaced by a protNFe
	 * built from the first value set read from it; otherwise the input is returned unchanged.
	 */
	public String repare(String xml) {
		String protocol = extractProtocol(xml);
		if(protocol==null){
			return xml;
		}
		ReadXML read = new ReadXML();
		read.parseXML(protocol);
		String newProtocol = makeNewProtocol(read.getValues().get(0));
		return xml.replace(protocol, newProtocol);
	}

	private static String PROTOCOL_TAG_OPEN = "<retConsSitNFe";
	private static String PROTOCOL_TAG_CLOSE = "</retConsSitNFe>";
	/**
	 * Slices from the first opening tag through the end of the first closing tag.
	 */
	private String extractProtocol(String xml){
		int pos1 = xml.indexOf(PROTOCOL_TAG_OPEN);
		int pos2 = xml.indexOf(PROTOCOL_TAG_CLOSE)+PROTOCOL_TAG_CLOSE.length();
		String protocol = null;
		if(pos1!=-1 && pos2!=-1){
			protocol = xml.substring(pos1, pos2);
		}
		return protocol;
	}

	/**
	 * The infProt children are written in a fixed order; a key that is absent from prop appears as
	 * the literal text "null", because Java string concatenation renders null that way.
	 */
	private String makeNewProtocol(Hashtable<String, String> prop) {
		return "<protNFe versao=\"1.10\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">"
				+ "<infProt>" + "<tpAmb>"
				+ prop.get("tpAmb")
				+ "</tpAmb>"
				+ "<verAplic>"
				+ prop.get("verAplic")
				+ "</verAplic>"
				+ "<chNFe>"
				+ prop.get("chNFe")
				+ "</chNFe>"
				+ "<dhRecbto>"
				+ prop.get("dhRecbto")
				+ "</dhRecbto>"
				+ "<nProt>"
				+ prop.get("nProt")
				+ "</nProt>"
				+ "<digVal>"
				+ prop.get("digVal")
				+ "</digVal>"
				+ "<cStat>"
				+ prop.get("cStat")
				+ "</cStat>"
				+ "<xMotivo>"
				+ prop.get("xMotivo")
				+ "</xMotivo>"
				+ "</infProt></protNFe>";
	}

	public Vector<XMLInfo> findXMLInfos() {
		return null;
	}
}
