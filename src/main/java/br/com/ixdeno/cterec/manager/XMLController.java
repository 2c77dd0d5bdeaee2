/*
 * Takes an incoming NFe or CTe document held in an XMLInfo, cuts the fiscal element out of any
 * envelope, and unmarshals it. It then stores the raw XML in the XML database provider, registers
 * the parties as Empresa rows, fills and upserts the XMLInfo through the DAO, and starts a
 * background validator thread keyed by the document Id. A single shared instance is built either
 * by initQuerier or lazily by getControllerInstance. Its constructor reads the configuration,
 * creates the DAOs and JAXB generators, and obtains certificate passwords. Cancellation returns
 * are matched to stored records by key and handed to a cancel validator thread.
 */
package br.com.ixdeno.cterec.manager;

import br.com.taragona.nfe.classes.recepcao.TNFe;
import br.com.ixdeno.classes.consultaevento.TRetCancNFeV200107;
import br.com.ixdeno.classes.consultaevento.TRetConsSitNFe;
import br.com.ixdeno.cterec.cache.EmpresaCache;
import br.com.ixdeno.cterec.config.XMLConfiguration;
import br.com.ixdeno.cterec.log.XMLInfoLogger;
import br.com.ixdeno.cterec.persistence.Diretorios;
import br.com.ixdeno.cterec.persistence.Empresa;
import br.com.ixdeno.cterec.persistence.XMLInfo;
import br.com.ixdeno.cterec.util.CNPJRelationManager;
import br.com.ixdeno.cterec.validator.CTeValidatorXML;
import br.com.ixdeno.cterec.validator.NFeValidadorCancel;
import br.com.ixdeno.cterec.validator.NFeValidatorXML;
import br.com.ixdeno.cterec.validator.signature.SignatureValidator;
import br.com.ixdeno.sefaz.cte.xml.TCTe;
import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.persistence.dao.DAO;
import br.com.ixdeno.sefaz.persistence.dao.DaoFactory;
import br.com.ixdeno.sefaz.remote.CertificatesConfig;
import br.com.ixdeno.sefaz.security.WrapperPasswordManager;
import br.com.ixdeno.sefaz.systemconfig.XMLConfigSystem;
import br.com.ixdeno.sefaz.util.KeywordPassword;
import br.com.ixdeno.sefaz.util.MainParameters;
import br.com.ixdeno.sefaz.xml.XMLGenerator;
import br.com.ixdeno.xmldb.XMLDBInterfaceProvider;
import br.com.ixdeno.xmldb.XMLDBProviderFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

import javax.persistence.Query;
import javax.xml.bind.JAXBElement;

public class XMLController {

	/**
	 * Shared instance; initQuerier always replaces it with a new one, while getControllerInstance
	 * only builds it when still null.
	 */
	private static XMLController INSTANCE = null;
	private DAO<Empresa> daoEmp;
	private DAO<XMLInfo> daoXml;
	private DAO<Diretorios> daoDir;
	private XMLGenerator genNFe;
	private XMLGenerator genCTe;
	private XMLGenerator genCanc;

	/**
	 * Reads the allowed CNPJ list from the configuration file given by MainParameters.getXml() and
	 * builds a fresh controller, discarding any existing one.
	 */
	public static void initQuerier(){
		XMLConfiguration xmlConf  = new XMLConfiguration(MainParameters.getXml());
		Vector<String> cnpjs = xmlConf.getAllowedCNPJ();
		
		INSTANCE = new XMLController(cnpjs);
	}
	
	public static XMLController getControllerInstance() {
		if (INSTANCE == null){
			XMLConfiguration xmlConf  = new XMLConfiguration(MainParameters.getXml());
			Vector<String> cnpjs = xmlConf.getAllowedCNPJ();
			
			INSTANCE = new XMLController(cnpjs);
		}
		return INSTANCE;
	}

	private int counter = 0;

	private XMLConfiguration conf;
	private XMLDBInterfaceProvider xmldbprovider;
	private SignatureValidator signvalidator;
	private TRetConsSitNFe consulta;
	private XMLGenerator xmlg;
	private XMLGenerator xmlcanc;
	/**
	 * Passed to every CTeValidatorXML started by makeCTeQuery.
	 */
	private Vector<String> allowedCNPJ;

	private XMLController(Vector<String> allowedCNPJ) {
		this.allowedCNPJ = allowedCNPJ;
		this.daoXml = DaoFactory.createDAO(XMLInfo.class);
		this.daoEmp = DaoFactory.createDAO(Empresa.class);
		this.daoDir = DaoFactory.createDAO(Diretorios.class);

		// Each generator is given the package holding the bound classes for one document family,
		// so toObject on genNFe yields TNFe, genCTe yields TCTe and genCanc yields the
		// cancellation return.
		this.genNFe = XMLGenerator.createXMLGenerator("br.com.taragona.nfe.classes.recepcao");
		this.genCTe = XMLGenerator.createXMLGenerator("br.com.ixdeno.sefaz.cte.xml");
		this.genCanc = XMLGenerator.createXMLGenerator("br.com.ixdeno.classes.consultaevento");
		conf = new XMLConfiguration(MainParameters.getXml());

		xmldbprovider = XMLDBProviderFactory.createProvider();

		String pfx = conf.getPFXtransfer();

		XMLConfigSystem configSystem = new XMLConfigSystem(MainParameters.getXml());
		configSystem.make();
		WrapperPasswordManager passm = new WrapperPasswordManager();
		Vector<CertificatesConfig> certs = configSystem.getCertificates();
		// For each configured certificate the stored password is looked up and, if absent, asked
		// for and saved; signvalidator keeps only the validator built for the last certificate,
		// and stays null when the list is empty.
		for (CertificatesConfig cert : certs) {
			pfx = cert.getPfxFile();
			String senha = passm.getPassword(pfx);
			if (senha == null) {
				senha = KeywordPassword.typePassword("Digite a senha do arquivo " + pfx + ":");
				passm.savePassword(pfx, senha);
			}
			this.signvalidator = new SignatureValidator(pfx, senha);
		}
		
		
	}

	/**
	 * Keeps the text from the first "<NFe" through the first "</NFe>", e.g. the NFe element inside
	 * an nfeProc envelope, dropping the protocol part; if either marker is missing the input comes
	 * back unchanged and no header is rewritten.
	 */
	private String extractNFeXML(String xml) {
		int pos1 = xml.indexOf("<NFe");
		int pos2 = xml.indexOf("</NFe>");
		if (pos1 != -1 && pos2 != -1) {
			return putHeader(xml.substring(pos1, pos2 + "</NFe>".length()));
		} else {
			return xml;
		}
	}

	private String extractCTeXML(String xml) {
		int pos1 = xml.indexOf("<CTe");
		int pos2 = xml.indexOf("</CTe>");
		if (pos1 != -1 && pos2 != -1) {
			return putHeaderCTe(xml.substring(pos1, pos2 + "</CTe>".length()));
		} else {
			return xml;
		}
	}

	/**
	 * Everything before "<infNFe", including the attributes of the original opening tag, is
	 * replaced by a fixed NFe tag with the portal namespace as default, so the unmarshaller always
	 * sees that namespace.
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
	 * Same rewrite as putHeader, cutting at "<infCte" and using the CTe namespace.
	 */
	private String putHeaderCTe(String xml) {
		int pos1 = xml.indexOf("<infCte");
		if (pos1 != -1) {
			String substring = xml.substring(pos1, xml.length());
			String header = "<CTe xmlns=\"http://www.portalfiscal.inf.br/cte\">";
			return header + substring;
		} else {
			return xml;
		}
	}

	/**
	 * Parse and number-format failures propagate to the caller, while a failed XML database save
	 * is only logged. The CNPJ setters must run before storeFile, because match reads them from
	 * info to pick directories.
	 */
	private void processNFeXMLRegister(XMLInfo info) throws Exception {
		String xml = info.getXmlString();
		xml = extractNFeXML(xml);
		TNFe nfe = (TNFe) ((JAXBElement) genNFe.toObject(xml)).getValue();

		try {
			xmldbprovider.saveXMLDocument(nfe.getInfNFe().getId(), xml, null);
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}

		extractNFeInfo(nfe);

		info.setId(nfe.getInfNFe().getId());
		info.setCnpjDestinatario(nfe.getInfNFe().getDest().getCNPJ());
		info.setCnpjEmitente(nfe.getInfNFe().getEmit().getCNPJ());
		info.setCnpjRemitente(null);
		// Writes the original, untrimmed string, not the extracted element.
		storeFile(nfe, info, info.getXmlString());
		info.setDataRecebida(Calendar.getInstance().getTime());
		info.setEstado(XMLInfo.ESTADO_XML.RECEBIDA);
		info.setSerie(Integer.parseInt(nfe.getInfNFe().getIde().getSerie()));
		info.setNumero(Integer.parseInt(nfe.getInfNFe().getIde().getNNF()));

		// When no recipients were supplied the list is seeded with the destination's name (XNome),
		// and the sender list likewise with the emitter's name.
		if (info.getToEmails() == null) {
			Vector<String> toemails = new Vector<String>();
			toemails.add(nfe.getInfNFe().getDest().getXNome());
			info.setToEmails(toemails);
		}

		if (info.getFromEmail() == null) {
			Vector<String> fromemails = new Vector<String>();
			fromemails.add(nfe.getInfNFe().getEmit().getXNome());
			info.setFromEmail(fromemails);
		}

		if (info.getMessage() == null) {
			if (nfe.getInfNFe().getInfAdic() != null) {
				info.setMessage(nfe.getInfNFe().getInfAdic().getInfCpl());
			}
		}

		CNPJRelationManager.getInstance().saveRelation(info.getCnpjEmitente(), info.getCnpjDestinatario());

		// This first log call is unguarded, so a failure here aborts before the record is saved;
		// the second call after the query only logs its failure.
		XMLInfoLogger.getInstace().log(info);
		// Upsert keyed by the infNFe Id: an existing row is updated, otherwise a new one is saved.
		XMLInfo exists = daoXml.findEntity(info.getId());
		if (exists != null) {
			daoXml.updateEntity(info);
		} else {
			daoXml.saveEntity(info);
		}
		// Pending writes are flushed before makeNFeQuery re-reads the record by the same key and
		// starts the validator.
		daoXml.flush();
		makeNFeQuery(nfe.getInfNFe().getId());

		try {
			XMLInfoLogger.getInstace().log(info);
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}

	}

	/**
	 * Follows the NFe path but writes no file copy and never fills the message from additional
	 * info.
	 */
	private void processCTeXMLRegister(XMLInfo info) throws Exception {
		String xml = info.getXmlString();
		xml = extractCTeXML(xml);
		TCTe cte = (TCTe) ((JAXBElement) genCTe.toObject(xml)).getValue();

		try {
			xmldbprovider.saveXMLDocument(cte.getInfCte().getId(), xml, null);
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}

		extractCTeInfo(cte);

		info.setId(cte.getInfCte().getId());
		info.setCnpjDestinatario(cte.getInfCte().getDest().getCNPJ());
		info.setCnpjEmitente(cte.getInfCte().getEmit().getCNPJ());
		// Joins CNPJ and CPF and strips "null", so CNPJ "12345678000199" with no CPF gives
		// "12345678000199"; when both are absent the result is the empty string, not null.
		info.setCnpjRemitente((cte.getInfCte().getRem().getCNPJ() + cte.getInfCte().getRem().getCPF()).replace("null", ""));
		info.setDataRecebida(Calendar.getInstance().getTime());
		info.setEstado(XMLInfo.ESTADO_XML.RECEBIDA);
		info.setSerie(Integer.parseInt(cte.getInfCte().getIde().getSerie()));
		info.setNumero(Integer.parseInt(cte.getInfCte().getIde().getNCT()));

		if (info.getToEmails() == null) {
			Vector<String> toemails = new Vector<String>();
			toemails.add(cte.getInfCte().getDest().getXNome());
			info.setToEmails(toemails);
		}

		if (info.getFromEmail() == null) {
			Vector<String> fromemails = new Vector<String>();
			fromemails.add(cte.getInfCte().getEmit().getXNome());
			info.setFromEmail(fromemails);
		}

		
		CNPJRelationManager.getInstance().saveRelation(info.getCnpjEmitente(), info.getCnpjDestinatario());

		XMLInfoLogger.getInstace().log(info);
		XMLInfo exists = daoXml.findEntity(info.getId());
		if (exists != null) {
			daoXml.updateEntity(info);
		} else {
			daoXml.saveEntity(info);
		}

		daoXml.flush();
		makeCTeQuery(cte.getInfCte().getId());
		try {
			XMLInfoLogger.getInstace().log(info);
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}

	}

	/**
	 * NFe variant where every failure, parsing included, is only logged. It skips the early XML
	 * database save, the CNPJ relation and the explicit flush.
	 */
	private void processXMLNotRegister(XMLInfo info) {
		try {
			String xml = info.getXmlString();
			xml = extractNFeXML(xml);
			TNFe nfe = (TNFe) ((JAXBElement) genNFe.toObject(xml)).getValue();
			extractNFeInfo(nfe);

			info.setId(nfe.getInfNFe().getId());
			info.setCnpjDestinatario(nfe.getInfNFe().getDest().getCNPJ());
			info.setCnpjEmitente(nfe.getInfNFe().getEmit().getCNPJ());
			info.setCnpjRemitente(null);
			storeFile(nfe, info, info.getXmlString());
			info.setDataRecebida(Calendar.getInstance().getTime());
			info.setEstado(XMLInfo.ESTADO_XML.RECEBIDA);
			info.setSerie(Integer.parseInt(nfe.getInfNFe().getIde().getSerie()));
			info.setNumero(Integer.parseInt(nfe.getInfNFe().getIde().getNNF()));

			if (info.getToEmails() == null) {
				Vector<String> toemails = new Vector<String>();
				toemails.add(nfe.getInfNFe().getDest().getXNome());
				info.setToEmails(toemails);
			}

			if (info.getFromEmail() == null) {
				Vector<String> fromemails = new Vector<String>();
				fromemails.add(nfe.getInfNFe().getEmit().getXNome());
				info.setFromEmail(fromemails);
			}

			if (info.getMessage() == null && nfe.getInfNFe().getInfAdic() != null) {
				info.setMessage(nfe.getInfNFe().getInfAdic().getInfCpl());
			}

			XMLInfoLogger.getInstace().log(info);
			XMLInfo exists = daoXml.findEntity(info.getId());
			if (exists != null) {
				daoXml.updateEntity(info);
			} else {
				daoXml.saveEntity(info);
			}
			makeNFeQuery(nfe.getInfNFe().getId());
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}

	}

	/**
	 * Dispatches on the document type; any type other than NFE or CTE is silently ignored.
	 */
	public void processXMLInfo(XMLInfo info) throws Exception {
		if (XMLInfo.XML_TYPE.NFE.equals(info.getType())) {
			processNFeXMLRegister(info);
		}

		if (XMLInfo.XML_TYPE.CTE.equals(info.getType())) {
			processCTeXMLRegister(info);
		}

	}

	/**
	 * Parse errors are logged and swallowed. A missing or empty access key ends processing, and a
	 * key with no stored record is ignored.
	 */
	public void processXMLCanc(String xml) {
		try {
			TRetCancNFeV200107 canc = (TRetCancNFeV200107) ((JAXBElement) genCanc.toObject(xml)).getValue();
			String chave = canc.getInfCanc().getChNFe();
			if (chave == null || chave.isEmpty()) {
				return;
			}
			// Stored Ids come from the infNFe Id, which carries the "NFe" prefix, so a bare key
			// such as "3519..." is looked up as "NFe3519...".
			if (!chave.startsWith("NFe")) {
				chave = "NFe" + chave;
			}
			XMLInfo info = daoXml.findEntity(chave);
			if (info != null) {
				// Attaches the cancellation XML as bytes in the platform default charset before
				// the cancel validator thread is started for that Id.
				info.setAttachedFile1(xml.getBytes());
				NFeValidadorCancel ct = new NFeValidadorCancel(info.getId());
				Thread t = new Thread(ct);
				t.start();
			}
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Ignores the XML content and only starts the cancel validator for the record's Id; a failure
	 * to start the thread is logged, not thrown.
	 */
	public void processXMLInfoWithoutUpdateUI(XMLInfo info) throws Exception {
		try {
			NFeValidadorCancel ct = new NFeValidadorCancel(info.getId());
			Thread t = new Thread(ct);
			t.start();
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Stores the record's original XML under the key already used for the trimmed document. If no
	 * record exists, the resulting exception is logged and the validator thread is still started.
	 */
	public void makeNFeQuery(String key) {
		try {
			XMLInfo info = daoXml.findEntity(key);
			xmldbprovider.saveXMLDocument(key, info.getXmlString(), null);
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}
		try {
			NFeValidatorXML nv = new NFeValidatorXML(key);
			Thread t = new Thread(nv);
			t.start();
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}

	}

	/**
	 * Same as makeNFeQuery, but the validator also receives the allowed CNPJ list.
	 */
	public void makeCTeQuery(String key) {
		try {
			XMLInfo info = daoXml.findEntity(key);
			xmldbprovider.saveXMLDocument(key, info.getXmlString(), null);
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}

		try {
			CTeValidatorXML ct = new CTeValidatorXML(key, allowedCNPJ);
			Thread t = new Thread(ct);
			t.start();
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}

	}

	/**
	 * Each party (emitter, destination, sender) becomes an Empresa keyed by CNPJ, or by CPF when
	 * the CNPJ is null. Only unknown keys are inserted, and the cache is reset only then. An
	 * existing row is never updated, so a party keeps the type and address from the first document
	 * it appeared in.
	 */
	private void extractCTeInfo(TCTe cte) {
		TCTe.InfCte.Emit emp = cte.getInfCte().getEmit();
		Empresa eEmit = new Empresa();
		eEmit.setCnpj(emp.getCNPJ());
		eEmit.setIe(emp.getIE());
		eEmit.setNome(emp.getXNome());
		// Address is street and number joined by a semicolon, e.g. "Rua A;100".
		eEmit.setEndereco(emp.getEnderEmit().getXLgr() + ";" + emp.getEnderEmit().getNro());
		eEmit.setTipo(Empresa.TIPO_EMPRESA.EMITENTE);
		if (daoEmp.findEntity(eEmit.getCnpj()) == null) {
			daoEmp.saveEntity(eEmit);
			EmpresaCache.getInstance().restartSets();
		}

		TCTe.InfCte.Dest dest = cte.getInfCte().getDest();
		Empresa eDest = new Empresa();
		if (dest.getCNPJ() != null) {
			eDest.setCnpj(dest.getCNPJ());
		} else {
			eDest.setCnpj(dest.getCPF());
		}

		eDest.setIe(dest.getIE());
		eDest.setNome(dest.getXNome());
		eDest.setEndereco(dest.getEnderDest().getXLgr() + ";" + dest.getEnderDest().getNro());
		eDest.setTipo(Empresa.TIPO_EMPRESA.DESTINATARIO);
		if (daoEmp.findEntity(eDest.getCnpj()) == null) {
			daoEmp.saveEntity(eDest);
			EmpresaCache.getInstance().restartSets();
		}
		daoEmp.flush();

		TCTe.InfCte.Rem rem = cte.getInfCte().getRem();
		Empresa eRem = new Empresa();
		if (rem.getCNPJ() != null) {
			eRem.setCnpj(rem.getCNPJ());
		} else {
			eRem.setCnpj(rem.getCPF());
		}
		eRem.setIe(rem.getIE());
		eRem.setNome(rem.getXNome());
		eRem.setEndereco(rem.getEnderReme().getXLgr() + ";" + rem.getEnderReme().getNro());
		eRem.setTipo(Empresa.TIPO_EMPRESA.REMITENTE);
		if (daoEmp.findEntity(eRem.getCnpj()) == null) {
			daoEmp.saveEntity(eRem);
			EmpresaCache.getInstance().restartSets();
		}
		daoEmp.flush();
	}

	/**
	 * Same registration as extractCTeInfo for the emitter and destination only.
	 */
	private void extractNFeInfo(TNFe nfe) {
		TNFe.InfNFe.Emit emp = nfe.getInfNFe().getEmit();
		Empresa eEmit = new Empresa();
		eEmit.setCnpj(emp.getCNPJ());
		eEmit.setIe(emp.getIE());
		eEmit.setNome(emp.getXNome());
		eEmit.setEndereco(emp.getEnderEmit().getXLgr() + ";" + emp.getEnderEmit().getNro());
		eEmit.setTipo(Empresa.TIPO_EMPRESA.EMITENTE);
		if (daoEmp.findEntity(eEmit.getCnpj()) == null) {
			daoEmp.saveEntity(eEmit);
			EmpresaCache.getInstance().restartSets();
		}

		TNFe.InfNFe.Dest dest = nfe.getInfNFe().getDest();
		Empresa eDest = new Empresa();
		if (dest.getCNPJ() != null) {
			eDest.setCnpj(dest.getCNPJ());
		} else {
			eDest.setCnpj(dest.getCPF());
		}

		eDest.setIe(dest.getIE());
		eDest.setNome(dest.getXNome());
		eDest.setEndereco(dest.getEnderDest().getXLgr() + ";" + dest.getEnderDest().getNro());
		eDest.setTipo(Empresa.TIPO_EMPRESA.DESTINATARIO);
		if (daoEmp.findEntity(eDest.getCnpj()) == null) {
			daoEmp.saveEntity(eDest);
			EmpresaCache.getInstance().restartSets();
		}
		daoEmp.flush();

	}

	/**
	 * Every 'regra' directory whose rule matches gets its own copy, named by the infNFe Id.
	 */
	private void storeFile(TNFe nfe, XMLInfo info, String xml) {
		String sql = "select d from Diretorios as d where d.tipo = 'regra'";
		Query q = daoDir.createQuery(sql);

		@SuppressWarnings("unchecked")
		List<Diretorios> dirs = q.getResultList();
		boolean isSave = false;
		for (Diretorios dir : dirs) {

			Hashtable<String, String> props = dir.getProps();
			String rem = props.get("REM");
			String dest = props.get("DEST");
			String emit = props.get("EMI");
			if (match(info, emit, dest, rem)) {
				if (saveFile(dir.getPath(), nfe.getInfNFe().getId(), xml)) {
					isSave = true;
				}
			}
		}
		// no rule matched, or none could be written: fall back to the default directory
		if (!isSave) {
			// Uses the first 'default' directory and names the file with getNamefile; an empty
			// result makes get(0) throw, which is logged and leaves nothing written.
			String sqlDefault = "select d from Diretorios as d where d.tipo = 'default'";
			Query qDefault = daoDir.createQuery(sqlDefault);
			Diretorios dir = null;
			try {
				dir = (Diretorios) qDefault.getResultList().get(0);
			} catch (Exception e) {
				MyLogger.getLog().info(e.getLocalizedMessage());
			}
			if (dir != null) {
				saveFile(dir.getPath(), info.getNamefile(), xml);
			}
		}
	}

	/**
	 * Returns false when nothing was written, which lets storeFile fall back to the default
	 * directory if no rule write succeeded.
	 */
	private boolean saveFile(String path, String id, String xml) {
		MyLogger.getLog().info("Saving:" + path + "/" + id);
		try {
			File base = new File(path + "/").getCanonicalFile();
			File target = new File(path + "/" + id).getCanonicalFile();
			// Canonical paths keep the file inside the directory; an id such as "../x" or "",
			// which resolves outside or to the directory itself, is refused.
			if (!target.toPath().startsWith(base.toPath()) || target.equals(base)) {
				MyLogger.getLog().warning("File name outside directory: " + id);
				return false;
			}
			// Overwrites any existing file of that name and writes in the platform default
			// charset.
			FileWriter fw = new FileWriter(target);
			try {
				fw.write(xml);
			} finally {
				fw.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * For each party, a null document value passes whatever the rule says. Otherwise the rule must
	 * define that key, and the document value must contain the rule value as a substring. For
	 * example, emitter "12345678000199" with EMI "5678" passes, but with no EMI it fails. NFe
	 * records have a null sender, so REM never restricts them.
	 */
	private static boolean match(XMLInfo info, String emit, String dest, String rem) {
		boolean isEmit = true;
		if (info.getCnpjEmitente() == null) {
			isEmit = true;
		} else {
			if (emit == null) {
				isEmit = false;
			} else {
				isEmit = info.getCnpjEmitente().contains(emit);
			}
		}

		boolean isDest = true;
		if (info.getCnpjDestinatario() == null) {
			isDest = true;
		} else {
			if (dest == null) {
				isDest = false;
			} else {
				isDest = info.getCnpjDestinatario().contains(dest);
			}
		}

		boolean isRem = true;
		if (info.getCnpjRemitente() == null) {
			isRem = true;
		} else {
			if (rem == null) {
				isRem = false;
			} else {
				isRem = info.getCnpjRemitente().contains(rem);
			}
		}

		return isEmit & isDest & isRem;
	}

	/**
	 * Traces one case: the emitter and sender on info are null and so pass, and "02" contains
	 * "02", so this prints true.
	 */
	public static void main(String[] args) {
		XMLInfo info = new XMLInfo();
		info.setCnpjDestinatario("02");
		String emit = "1";
		String dest = "02";
		String rem = null;

		System.out.println(match(info, emit, dest, rem));
	}
}
