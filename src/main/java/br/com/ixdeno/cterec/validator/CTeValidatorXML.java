/*
 * Queries the authorisation status of one stored CTe key, updates its XMLInfo record, and writes
 * its XML into a per-company folder. run calls queryAndUpdate: it loads the entity, notifies the
 * manager, asks the remote querier, and maps the returned reason text to a state. It picks the
 * company folder from allowedCNPJ, saves the file to the authorised or rejected folder, logs,
 * persists, and notifies again. Both save paths check the file name with fileInFolder before
 * writing. The five-argument save overloads instead build a dated path through createFilePath.
 */
package br.com.ixdeno.cterec.validator;

import br.com.ixdeno.classes.consultaevento.TRetConsSitNFe;
import br.com.ixdeno.cterec.log.XMLInfoLogger;
import br.com.ixdeno.cterec.manager.TTIRecManagerProxy;
import br.com.ixdeno.cterec.persistence.Empresa;
import br.com.ixdeno.cterec.persistence.XMLEventInfo;
import br.com.ixdeno.cterec.persistence.XMLInfo;
import br.com.ixdeno.cterec.util.Configurator;
import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.persistence.dao.DAO;
import br.com.ixdeno.sefaz.persistence.dao.DaoFactory;
import br.com.ixdeno.sefaz.querier.QuerierRemote;
import br.com.ixdeno.sefaz.querier.QuerierRemoteImpl;
import br.com.ixdeno.sefaz.util.KeyXmlManager;
import br.com.ixdeno.sefaz.xmlgenerate.XMLWrapperQuery;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;

public class CTeValidatorXML implements Runnable {

	protected String key;
	protected DAO<XMLInfo> daoInfo;
	protected DAO<XMLEventInfo> daoEvent;
	protected DAO<Empresa> daoEmp;
	protected TRetConsSitNFe consulta;
	protected SimpleDateFormat sdf;
	/**
	 * Not read by any method shown here.
	 */
	private SimpleDateFormat sdf2;
	/**
	 * Company identifiers whose folders may receive saved files; checked against the recipient
	 * first, then the sender.
	 */
	private Vector<String> allowedCNPJ;

	/**
	 * @param key
	 * @param allowedCNPJ
	 */
	public CTeValidatorXML(String key, Vector<String> allowedCNPJ) {
		super();
		this.key = key;
		daoInfo = DaoFactory.createDAO(XMLInfo.class);
		daoEvent = DaoFactory.createDAO(XMLEventInfo.class);
		daoEmp = DaoFactory.createDAO(Empresa.class);
		sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'-03:00'");
		this.allowedCNPJ = allowedCNPJ;
	}

	/**
	 * Metodo para consultar status de autorização e atualizar no banco.
	 */
	protected void queryAndUpdate() {
		try {
			XMLInfo info = daoInfo.findEntity(key);

			// The manager is notified before the query and again after the update, so it sees the
			// state both before and after the change.
			TTIRecManagerProxy.notify(info);

			QuerierRemote q = QuerierRemoteImpl.getQuerierReference();
			// With no remote querier, the method returns before anything is changed or saved.
			if (q == null)
				return;

			// mando a chave "completa" contendo o tipo CTe
			XMLWrapperQuery resultwrapper = q.makeQueryComplete(key);

			String result = resultwrapper.getXMotivo();
			MyLogger.getLog().info(
					"Result Query WS:" + key + " result: " + result);
			info.setMessageSefaz(result);
			info.setProtocolo(resultwrapper.getProt() + " "
					+ resultwrapper.getDhSefaz());
			if (resultwrapper.getXmlProtocol() != null)
				info.setXmlProtocolo(resultwrapper.getXmlProtocol());
			else
				info.setXmlProtocolo(resultwrapper.getXml());

			// The three checks are independent and run in order, so a reason containing both
			// "rejei" and "auto" ends in a VALIDADA state. The *_SEMXML states mark records with
			// no stored XML string.
			if (result.toLowerCase().contains("rejei")) {
				if (info.getXmlString() == null)
					info.setEstado(XMLInfo.ESTADO_XML.NAO_VALIDADA_SEMXML);
				else
					info.setEstado(XMLInfo.ESTADO_XML.NAO_VALIDADA);
				String xmlprot = info.getXmlString();

				String id = info.getId();
				id = id.replace("NFe", "");
				id = id.replace("CTe", "");
				String cnpjemp = "";
				// Example: if the recipient is in allowedCNPJ, its folder is used; otherwise the
				// sender's; if neither is, an empty identifier is passed to the folder lookup.
				if (this.allowedCNPJ.contains(info.getCnpjDestinatario()))
					cnpjemp = info.getCnpjDestinatario();
				else if (this.allowedCNPJ.contains(info.getCnpjRemitente()))
					cnpjemp = info.getCnpjRemitente();
				saveXMLRej(cnpjemp, info.getNamefile(), xmlprot);
			}

			if (result.toLowerCase().contains("canc")) {
				if (info.getXmlString() == null)
					info.setEstado(XMLInfo.ESTADO_XML.CANCELADA_SEMXML);
				else
					info.setEstado(XMLInfo.ESTADO_XML.CANCELADA);
				String xmlprot = info.getXmlString();
				info.setXmlProtCancel(xmlprot);
				// dhSefaz is parsed without its zone suffix; a text that does not match sdf throws
				// ParseException, which skips every later step, including the database update.
				info.setDataProcessada(sdf.parse(resultwrapper.getDhSefaz()));

				String id = info.getId();
				id = id.replace("NFe", "");
				id = id.replace("CTe", "");
				String cnpjemp = "";
				if (this.allowedCNPJ.contains(info.getCnpjDestinatario()))
					cnpjemp = info.getCnpjDestinatario();
				else if (this.allowedCNPJ.contains(info.getCnpjRemitente()))
					cnpjemp = info.getCnpjRemitente();

				saveXMLRej(cnpjemp, info.getNamefile(), xmlprot);

			}

			if (result.toLowerCase().contains("auto")) {
				if (info.getXmlString() == null) {
					info.setEstado(XMLInfo.ESTADO_XML.VALIDADA_SEMXML);
				} else {
					info.setEstado(XMLInfo.ESTADO_XML.VALIDADA);
				}
				String xmlprot = info.getXmlString();
				info.setDataProcessada(sdf.parse(resultwrapper.getDhSefaz()));

				String id = info.getId();
				id = id.replace("NFe", "");
				id = id.replace("CTe", "");
				String cnpjemp = "";
				if (this.allowedCNPJ.contains(info.getCnpjDestinatario()))
					cnpjemp = info.getCnpjDestinatario();
				else if (this.allowedCNPJ.contains(info.getCnpjRemitente()))
					cnpjemp = info.getCnpjRemitente();

				saveXMLAutorizada(cnpjemp, info.getNamefile(), xmlprot);
			}

			try {
				// A logging failure is only recorded, so the entity update below still runs.
				XMLInfoLogger.getInstace().log(info);
			} catch (Exception e) {
				MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
			}
			daoInfo.updateEntity(info);

			daoInfo.flush();
			TTIRecManagerProxy.notify(info);
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Metodo para montar o XML de protocolo gerado pela resposta do WS.
	 * 
	 * @param prop
	 * @return
	 */
	private String makeNewProtocol(Hashtable<String, String> prop) {
		// Builds the protNFe text by concatenating map values; a missing key becomes the text
		// "null" inside its element.
		return "<protNFe versao=\"1.10\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">"
				+ "<infProt>"
				+ "<tpAmb>"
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
				+ "</xMotivo>" + "</infProt>" + "</protNFe>";
	}

	/**
	 * Gives three folder levels: year, then month number with abbreviated month and year, then day
	 * with month and year.
	 */
	private SimpleDateFormat sdfpath = new SimpleDateFormat(
			"yyyy/MM-MMM_yyyy'/'dd-MM_yyyy");

	private SimpleDateFormat sdfemiss = new SimpleDateFormat(
			"yyyy-MM-dd'T'hh:mm:ss");

	private String tago = "<dhEmi>";
	private String tagc = "</dhEmi>";

	/**
	 * Returns the current time when either dhEmi tag is absent or the enclosed text does not parse
	 * with sdfemiss.
	 */
	private Date extractDataEmiss(String xml) {
		int pos1 = xml.indexOf(tago);
		int pos2 = xml.indexOf(tagc);

		Date demiss = Calendar.getInstance().getTime();

		if (pos1 != -1 && pos2 != -1) {
			String demisss = xml.substring(pos1 + tago.length(), pos2);
			try {
				demiss = sdfemiss.parse(demisss);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return demiss;
	}

	/**
	 * Takes the first xNome inside the emit block; a missing emit or xNome tag makes substring
	 * throw, so null is returned.
	 */
	private String extractXNomeEmit(String xml){
		try{
			int pos1 = xml.indexOf("<emit>");
			int pos2 = xml.indexOf("</emit>");
			String emit = xml.substring(pos1, pos2);
			
			int pos12 = emit.indexOf("<xNome>");
			int pos22 = emit.indexOf("</xNome>");
			return emit.substring(pos12+"<xNome>".length(), pos22);
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	protected void saveXMLAutorizada(String cnpjemit, String cnpjdest,
			String name, String xml, Date dataemiss) {
		try {
			// The dataemiss argument is overwritten here, so the date always comes from the XML's
			// dhEmi or falls back to now.
			dataemiss = extractDataEmiss(xml);

			String filepath1 = createFilePath(cnpjemit, cnpjdest, name,
					dataemiss, xml, true);
			MyLogger.getLog().info("Saving path:" + filepath1);

			// If createFilePath failed and returned null, this constructor throws, and the catch
			// below only logs it.
			FileWriter fw = new FileWriter(filepath1);
			fw.write(xml);
			fw.close();
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Both paths are canonicalized, so names like "../x.xml" or an empty name are rejected.
	 */
	private File fileInFolder(String folder, String name) throws IOException {
		File base = new File(folder).getCanonicalFile();
		// Path.startsWith compares whole name elements, so a sibling folder such as "base2" does
		// not count as inside "base".
		File target = new File(folder + "/" + name).getCanonicalFile();
		if (!target.toPath().startsWith(base.toPath())
				|| target.equals(base))
			throw new IOException("Invalid file name: " + name);
		return target;
	}

	protected void saveXMLRej(String cnpj, String name, String xml) {
		try {
			String filepath = Configurator.pastaRejeitada(cnpj);
			// The writer is closed in finally, so a failed write does not leave the file handle
			// open.
			FileWriter fw = new FileWriter(fileInFolder(filepath, name));
			try {
				fw.write(xml);
			} finally {
				fw.close();
			}
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}
	}

	protected void saveXMLAutorizada(String cnpj, String name, String xml) {
		try {
			String filepath = Configurator.pastaAutorizada(cnpj);
			FileWriter fw = new FileWriter(fileInFolder(filepath, name));
			try {
				fw.write(xml);
			} finally {
				fw.close();
			}
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}
	}

	protected void saveXMLRej(String cnpjemit, String cnpjdest, String name,
			String xml, Date dataemiss) {
		try {
			dataemiss = extractDataEmiss(xml);

			String filepath1 = createFilePath(cnpjemit, cnpjdest, name,
					dataemiss, xml, false);
			MyLogger.getLog().info("Saving path:" + filepath1);

			FileWriter fw = new FileWriter(filepath1);
			fw.write(xml);
			fw.close();
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}
	}

	
	/**
	 * Builds <folder>/CTe/<cnpjdest>/<dated path>/<name>_<note number>.xml and creates the
	 * directories if needed. isautho selects the authorised or rejected root, and both are keyed
	 * by the recipient. On any exception it logs and returns null.
	 */
	private String createFilePath(String cnpjemit, String cnpjdest,
			String name, Date dataemiss, String xml, boolean isautho) {
		try {
			String destpath = null;
			if (isautho)
				destpath = Configurator.pastaAutorizada(cnpjdest);
			else
				destpath = Configurator.pastaRejeitada(cnpjdest);

			destpath = destpath + "/CTe/" + cnpjdest;
			
			// Used only when no emitter name can be read from the XML.
			Empresa emit = daoEmp.findEntity(cnpjemit);
			
			//tenta extrair o nome do tag de emissor
			String nomeemit = extractXNomeEmit(xml);
			
			//se não tiver tentará pegar o nome do BD
			if(nomeemit == null)
				nomeemit = emit.getNome();
			
			// Example: "ALFA BETA GAMA" with emitter identifier 123 becomes "ALFA_BETA_123"; a
			// one-word name keeps that word. If no name was found, the file name starts with
			// "null".
			if(nomeemit!=null){
				
				//retira caracteres invalidos para nome de pasta
				if(nomeemit.contains("\\"))nomeemit=nomeemit.replace("\\","");
				if(nomeemit.contains("/"))nomeemit=nomeemit.replace("/","");
				if(nomeemit.contains("\\"))nomeemit=nomeemit.replace("\\","");
				if(nomeemit.contains("&"))nomeemit=nomeemit.replace("&","");
				if(nomeemit.contains("%"))nomeemit=nomeemit.replace("%","");
				
				try{
					nomeemit = new String(nomeemit.getBytes(),"UTF-8");
				}catch (Exception e) {}
				
				String[] spliter = nomeemit.split(" ");
				if(spliter.length >= 2){
					nomeemit = spliter[0]+"_"+spliter[1];
				}
				nomeemit = nomeemit +"_"+cnpjemit; 
			}

			// nome do arquivo com apenas o numero da nota
			String filename = "";
			// The stored file name is parsed as a key only to get the note number for the output
			// file name.
			KeyXmlManager key = new KeyXmlManager(name);
			filename = nomeemit + "_" + key.getNumeroNota() + ".xml";

			String root = destpath + "/" + sdfpath.format(dataemiss);
			File f = new File(root);
			if (!f.exists()) {
				f.mkdirs();
			}
			return root + "/" + filename;
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}
		return null;
	}

	@Override
	public void run() {
		// Exceptions are swallowed here, and queryAndUpdate already logs its own.
		try {
			queryAndUpdate();
		} catch (Exception e) {
		}
	}

	/**
	 * Creates a dated folder under the C drive root using the same pattern as sdfpath, followed by
	 * the first word of a sample name; it prints an empty line.
	 */
	public static void main(String[] args) {

		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy/MM-MMM_yyyy'/'dd-MM_yyyy");
		String root = "C:/"
				+ formatter.format(Calendar.getInstance().getTime())
				+ "EMPRESA EXEMPLO".split(" ")[0];
		File f = new File(root);
		if (!f.exists()) {
			f.mkdirs();
		}
		System.out.println();
	}
}
