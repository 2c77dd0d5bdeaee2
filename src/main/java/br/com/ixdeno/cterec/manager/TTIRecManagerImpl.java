/*
 * Implements the TTIRecManager operations for client programs, either exported over RMI by
 * initRemote or created in-process by initLocal; both paths register the manager with
 * TTIRecManagerProxy. The constructor builds one DAO per entity type and starts background jobs,
 * caches and helpers. The remote methods then read and write fiscal-document records (XMLInfo),
 * companies, users, e-mail and SMTP settings and client operation logs, and they build reports,
 * PDFs and zip files. Queries filtered by text, date or type are assembled as native SQL and run
 * on a single shared EntityManager that is recreated whenever it is null or closed. Remote
 * listeners added through registry receive notifications about documents, operation logs and
 * events.
 */
package br.com.ixdeno.cterec.manager;

import br.com.ixdeno.cterec.cache.EmpresaCache;
import br.com.ixdeno.cterec.comparator.NFeCheckerExist;
import br.com.ixdeno.cterec.config.XMLConfiguration;
import br.com.ixdeno.cterec.dbintegrator.DBIntegrator;
import br.com.ixdeno.cterec.downloader.DownloaderLocator;
import br.com.ixdeno.cterec.downloader.NewCaptchaEvent;
import br.com.ixdeno.cterec.downloader.XMLDownloader;
import br.com.ixdeno.cterec.emailcheck.EmailChecker;
import br.com.ixdeno.cterec.emailcheck.FileChecker;
import br.com.ixdeno.cterec.emailsender.EmailDispatch;
import br.com.ixdeno.cterec.emailsender.SMTPMessage;
import br.com.ixdeno.cterec.eventmanager.EventManager;
import br.com.ixdeno.cterec.excel.DuratexExcelDocumentoGenerator;
import br.com.ixdeno.cterec.excel.ExcelDocumentGenerator;
import br.com.ixdeno.cterec.excel.TxtReportGenerator;
import br.com.ixdeno.cterec.jobs.CheckCancelJob;
import br.com.ixdeno.cterec.log.XMLInfoLogger;
import br.com.ixdeno.cterec.notifier.ListenerXMLInfo;
import br.com.ixdeno.cterec.persistence.Diretorios;
import br.com.ixdeno.cterec.persistence.Emails;
import br.com.ixdeno.cterec.persistence.Empresa;
import br.com.ixdeno.cterec.persistence.EmpresaLFU;
import br.com.ixdeno.cterec.persistence.OpClientLog;
import br.com.ixdeno.cterec.persistence.SMTPInfo;
import br.com.ixdeno.cterec.persistence.Usuario;
import br.com.ixdeno.cterec.persistence.XMLDBInfo;
import br.com.ixdeno.cterec.persistence.XMLInfo;
import br.com.ixdeno.cterec.persistence.XMLInfo.ESTADO_XML;
import br.com.ixdeno.cterec.persistence.XMLInfo.XML_TYPE;
import br.com.ixdeno.cterec.persistence.XMLLogHistory;
import br.com.ixdeno.cterec.printer.PSGeneratorPrinter;
import br.com.ixdeno.cterec.tool.XMLProtExtractor;
import br.com.ixdeno.cterec.util.CNPJRelationManager;
import br.com.ixdeno.cterec.util.Configurator;
import br.com.ixdeno.cterec.util.NotNull;
import br.com.ixdeno.cterec.validator.CTeValidatorXML;
import br.com.ixdeno.cterec.validator.NFeValidatorXML;
import br.com.ixdeno.ldap.authenticator.ADAuthenticator;
import br.com.ixdeno.sefaz.downloader.DownloaderInterface;
import br.com.ixdeno.sefaz.listeners.TTIEventListener;
import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.persistence.dao.DAO;
import br.com.ixdeno.sefaz.persistence.dao.DaoFactory;
import br.com.ixdeno.sefaz.persistence.dao.MyEntityManagerFactory;
import br.com.ixdeno.sefaz.querier.QuerierRemote;
import br.com.ixdeno.sefaz.querier.QuerierRemoteImpl;
import br.com.ixdeno.sefaz.remote.CNPJData;
import br.com.ixdeno.sefaz.remote.CertificatesConfig;
import br.com.ixdeno.sefaz.remote.DBConfig;
import br.com.ixdeno.sefaz.remote.events.TTIEvent;
import br.com.ixdeno.sefaz.systemconfig.XMLConfigSystem;
import br.com.ixdeno.sefaz.util.KeyXmlManager;
import br.com.ixdeno.sefaz.util.MainParameters;
import br.com.ixdeno.sefaz.util.ReadFile;
import br.com.ixdeno.sefaz.xmlgenerate.XMLWrapperQuery;
import br.com.ixdeno.xmldb.XMLDBInterfaceProvider;
import br.com.ixdeno.xmldb.XMLDBProviderFactory;
import br.com.ixdeno.xmldb.exist.CreateXPathQuery;

import org.w3c.dom.NamedNodeMap;
import java.io.ByteArrayInputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Reader;
import java.io.StringReader;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import nfeimpressao.TaragonaInt;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TTIRecManagerImpl implements TTIRecManager {

	/**
	 * After initRemote this holds the exported RMI stub, not the object itself; after initLocal it
	 * holds the plain instance. initLocal creates one only when the field is still null.
	 */
	public static TTIRecManager INSTANCE = null;
	/**
	 * Created once in the constructor, one DAO per entity type. The native SQL queries use
	 * entitymanager instead of these DAOs.
	 */
	private DAO<XMLInfo> daoInfo;
	private DAO<Empresa> daoEmp;
	private DAO<Diretorios> daoDir;
	private DAO<Emails> daoEmail;
	private DAO<XMLLogHistory> daoLog;
	private DAO<Usuario> daoUser;
	private DAO<SMTPInfo> daoSMTP;
	private DAO<OpClientLog> daoOp;
	private DAO<EmpresaLFU> daoluf;
	
	/**
	 * Filled by registry and read by the notifyListeners overloads. Nothing in this class removes
	 * an entry, so a client that has gone away stays in the list, and each notify catches its
	 * failure separately.
	 */
	private Vector<ListenerXMLInfo> listeners;
	private XMLConfiguration conf;
	private EmailDispatch emaildispatch;
	
	// shared by the clients' threads: used only while holding this object's lock
	private EntityManager entitymanager;
	/**
	 * Document store searched with XPath by findXML(String, Hashtable); matches are then looked up
	 * as XMLInfo rows through daoInfo.
	 */
	private XMLDBInterfaceProvider providerxmldb;
	
	private XMLProtExtractor extractor;
	/**
	 * Stays null when the constructor fails to create it; findUser then checks passwords against
	 * the Usuario table only.
	 */
	private ADAuthenticator authenticator;
	
	/**
	 * Looks up an existing registry at ip:port rather than creating one, exports a new manager on
	 * an anonymous port (0), and rebind replaces any object already bound under remoteName. The
	 * proxy receives the unexported object, so calls made through it skip RMI. Any failure is
	 * logged and null is returned.
	 */
	public static TTIRecManager initRemote(String ip, String remoteName, int port){
		try {
			TTIRecManager obj = new TTIRecManagerImpl();
			Registry reg = LocateRegistry.getRegistry(ip, port);
			INSTANCE = (TTIRecManager) UnicastRemoteObject.exportObject(obj, 0);
			reg.rebind(remoteName, INSTANCE);
			TTIRecManagerProxy.setManager(obj);
			return INSTANCE;
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
			return null;
		}
		
	}
	
	/**
	 * Not synchronized. Repeated calls reuse the same instance and register it with the proxy
	 * again.
	 */
	public static TTIRecManager initLocal(){
		if(INSTANCE==null){
			INSTANCE = new TTIRecManagerImpl();
			
		}
		TTIRecManagerProxy.setManager(INSTANCE);
		return INSTANCE;
	}
	
	/**
	 * Size threshold for each user's list of recently used companies; registerEmpresaLFU shows how
	 * the list is capped.
	 */
	private int sizeLFU = 30;
	private EventManager eventmanager;
	private TxtReportGenerator txtgenerator;
	private ResourceBundle rb;

	/**
	 * Order matters only where a later step reads something an earlier one set up: conf is read
	 * from the XML path in MainParameters before any method uses getAllowedCNPJ, and the company
	 * cache is created before its sets are logged. Failures to start the querier, the directory
	 * authenticator or the event manager are logged and construction continues with that part
	 * missing.
	 */
	public TTIRecManagerImpl() {
		daoInfo = DaoFactory.createDAO(XMLInfo.class);
		daoEmp = DaoFactory.createDAO(Empresa.class);
		daoDir =  DaoFactory.createDAO(Diretorios.class);
		daoEmail = DaoFactory.createDAO(Emails.class);
		daoLog = DaoFactory.createDAO(XMLLogHistory.class);
		daoUser = DaoFactory.createDAO(Usuario.class);
		daoSMTP = DaoFactory.createDAO(SMTPInfo.class);
		daoOp =  DaoFactory.createDAO(OpClientLog.class);
		daoluf =  DaoFactory.createDAO(EmpresaLFU.class);
		this.listeners = new Vector<ListenerXMLInfo>();
		try {
			// A failure here is logged only; later NFe/CTe queries through XMLController rely on
			// this initialization.
			XMLController.initQuerier();
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}
		EmailChecker.startQuartz();
		conf = new XMLConfiguration(MainParameters.getXml());
		
		FileChecker.startup(MainParameters.getOutros());
		
		this.emaildispatch = new EmailDispatch();
		this.providerxmldb = XMLDBProviderFactory.createProvider();
		this.extractor = new XMLProtExtractor();
		EmpresaCache.getInstance();
		CheckCancelJob.startQuartz();
		
		MyLogger.getLog().info(new StringBuilder("Sets:").append(EmpresaCache.getInstance().getSets().toString()).toString());
		
		try {
			authenticator = new ADAuthenticator();
			
		} catch (Exception e) {
			// Any exception leaves authenticator null, which makes findUser use only the database.
			MyLogger.getLog().info("Autenticador AD não iniciado, usando banco de dados");
		}
		try {
			this.eventmanager = new EventManager();
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}
		this.txtgenerator = TxtReportGenerator.startQuartz();
		this.rb = ResourceBundle.getBundle("configure");
		DBIntegrator.getInstance();
	}
	
	/**
	 * Reads the certificate configuration again on every call. The loop does not break, so when
	 * several certificate entries list the CNPJ, the last one wins; when none does, pfxfile stays
	 * null and is passed to the locator as null. A new XMLDownloaderListener is exported for each
	 * downloader, so its events reach processEvent and then all registered listeners. Returns null
	 * after logging any failure.
	 */
	private XMLDownloader initXMLDownloader(String cnpj){
		try {

			XMLConfigSystem configSystem = new XMLConfigSystem(
					MainParameters.getXml());
			configSystem.make();
			Vector<CertificatesConfig> certs = configSystem.getCertificates();
			String pfxfile = null;
			for (CertificatesConfig c : certs) {
				if (c.getCnpjs().contains(cnpj)) {
					pfxfile = c.getPfxFile();
				}
			}

			XMLDownloader downloader = DownloaderLocator
					.locateXMLDownloader(pfxfile);
			XMLDownloaderListener listener = new XMLDownloaderListener();
			TTIEventListener stub = (TTIEventListener) UnicastRemoteObject
					.exportObject(listener, 0);
			downloader.addListener(stub);
			return downloader;
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}
		return null;
	}

	/**
	 * Builds a filter on alias x for numbers between nini and nfim, adding the series when one is
	 * given. Example: serie "1", nini "10", nfim "20" gives " and x.numero >= 10 and x.numero <=
	 * 20 and x.serie = 1". Integer.parseInt throws NumberFormatException for non-numeric bounds,
	 * and serie is appended as is.
	 */
	private String partNumber(String serie,String nini, String nfim){
		String sql = null;
		if(!NotNull.isNull(serie)){
			sql = new StringBuilder(" and x.numero >= ")
			.append(Integer.parseInt(nini))
			.append(" and x.numero <=  ")
			.append(Integer.parseInt(nfim))
			.append(" and x.serie = ").append(serie).toString();
		}
		if(NotNull.isNull(serie)){
			sql = new StringBuilder(" and x.numero >= ")
			.append(Integer.parseInt(nini))
			.append(" and x.numero <=  ").append(Integer.parseInt(nfim)).toString();
		}
		
		MyLogger.getLog().info(new StringBuilder("SQL number part:").append(sql).toString());
		return sql;
	}
	
	/**
	 * The serie, nini and nfim arguments are not passed on. findXMLNative reads the number filters
	 * from props instead.
	 */
	@Override
	public List<XMLInfo> findXMLInfo(String cnpjEmt, String cnpjDest,
			String serie, String nini, String nfim, Date date1, Date date2,
			Hashtable<String, Object> props) throws RemoteException {
		return findXMLNative(date1, date2, cnpjEmt, cnpjDest,props);
	}
	
	/**
	 * Parses the system configuration again each time and opens a new EntityManager from its
	 * database settings. Callers store the result in entitymanager.
	 */
	private EntityManager createEntityManager(){
		XMLConfigSystem config = new XMLConfigSystem(MainParameters.getXml());
		config.make();
		DBConfig dbConfig = config.getDbConfig();
		return MyEntityManagerFactory.createEntityManager(dbConfig);
	}
	
	/**
	 * Executa o SQL NATIVO dos XMLINFO
	 */
	private synchronized List<Empresa> getAllowedCNPJEmitNative(){
		// Every native-query path in this class repeats this check, so a closed EntityManager is
		// replaced on the next call instead of failing.
		if(entitymanager==null || !entitymanager.isOpen()){
			entitymanager = createEntityManager();
		}
		String sql = "SELECT DISTINCT cnpjEmitente, cnpjDestinatario FROM XMLInfo";
		Query q = entitymanager.createNativeQuery(sql);
		List o = q.getResultList();
		Vector<String> allowedcnpjs = conf.getAllowedCNPJ();
		List<Empresa> alloweddest = new ArrayList<Empresa>();
		for (Object object : o) {
			// The code expects each two-column row of the native result as a Vector: index 0 is
			// the emitter CNPJ and index 1 is the destination CNPJ, and either may be SQL NULL.
			Vector v = (Vector)object;
			String cnpjemit = null;
			String cnpjdest = null;
			if(v.get(0)!=null){
				cnpjemit = v.get(0).toString();
			}
			if(v.get(1)!=null){
				cnpjdest = v.get(1).toString();
			}
			// Keeps a row only when its destination CNPJ is in the configured allowed list; a null
			// destination is passed to contains as null.
			if(allowedcnpjs.contains(cnpjdest)){
					Empresa empresaemit = daoEmp.findEntity(cnpjemit);
				// Skips emitters that have no Empresa row and emitters already collected. The
				// duplicate test uses Empresa.equals, and the result keeps the order in which
				// emitters first appear.
				if(empresaemit==null || alloweddest.contains(empresaemit)){
					continue;
				}
				alloweddest.add(empresaemit);
			}	
		}	
		return alloweddest;
	}
	
	/**
	 * Returns SQL fragments, each starting with AND, that findXMLNative appends after its date
	 * condition; every CNPJ value has its single quotes doubled. Example: cnpjdest null, type NFE,
	 * CNPJS {"A","B"} gives " and ( CNPJDESTINATARIO = 'A' or CNPJDESTINATARIO = 'B'  OR
	 * CNPJDESTINATARIO IS NULL) ". props must not be null.
	 */
	private String createQuery(final String cnpjemit,final String cnpjdest,Hashtable<String,Object> props){
		// When props has no "type" entry, type is null: no CNPJ-list filter and no TYPE condition
		// is added.
		XML_TYPE type = (XML_TYPE) props.get("type");
		String sql = "";
		if(cnpjemit!=null){
			sql += MessageFormat.format(" and CNPJEMITENTE = ''{0}'' ", cnpjemit.replace("'", "''"));
		}
		if(cnpjdest!=null){
			sql += MessageFormat.format(" and CNPJDESTINATARIO = ''{0}'' ", cnpjdest.replace("'", "''"));
		}else {
			String[] cnpjs = (String[]) props.get("CNPJS");
			if(cnpjs!=null && XML_TYPE.NFE.equals(type)){
				String orcnpjs = "";
				for (String cnpj : cnpjs) {
					orcnpjs += " CNPJDESTINATARIO = '"+String.valueOf(cnpj).replace("'", "''")+"' or";
				}
				orcnpjs += "@";// marca o fim para remover o ultimo "or"
				orcnpjs = orcnpjs.replace("or@","");
				sql += " and ("+orcnpjs+" OR CNPJDESTINATARIO IS NULL) ";
			}
		}
		// For CTe, a "remcnpj" entry takes precedence and filters on that sender alone. Otherwise
		// a row matches when its sender or its destination is in CNPJS, or when either column is
		// NULL.
		if(XML_TYPE.CTE.equals(type)){
			if(props.containsKey("remcnpj")){
				//==========================Bloco para CTe================================
				sql += " AND CNPJREMITENTE = '"+String.valueOf(props.get("remcnpj")).replace("'", "''")+"' ";
				//==========================Fim do bloco ================================
			}else {
				String[] cnpjs = (String[]) props.get("CNPJS");
				if(cnpjs!=null && XML_TYPE.CTE.equals(type)){
					String orcnpjs = "";
					for (String cnpj : cnpjs) {
						orcnpjs += " CNPJREMITENTE = '"+String.valueOf(cnpj).replace("'", "''")+"' or";
					}
					orcnpjs +="@";// marca o fim para remover o ultimo "or"
					orcnpjs =orcnpjs.replace("or@","");
					
					String orcnpjsdest = "";
					for (String cnpj : cnpjs) {
						orcnpjsdest += " CNPJDESTINATARIO = '"+String.valueOf(cnpj).replace("'", "''")+"' or";
					}
					orcnpjsdest +="@";// marca o fim para remover o ultimo "or"
					orcnpjsdest = orcnpjsdest.replace("or@","");
					sql += " and ( ("+orcnpjs+" OR CNPJREMITENTE IS NULL) OR ("+orcnpjsdest+" OR CNPJDESTINATARIO IS NULL) )";
				}
			}	
		}
		// The document type is stored as a number in the TYPE column: CTE is 0 and NFE is 1.
		if(XML_TYPE.CTE.equals(type)){	
			sql+=" AND TYPE = 0 ";
		}
		if(XML_TYPE.NFE.equals(type)){
			sql+=" AND TYPE = 1 ";
		}
		return sql;
	}
	
	/**
	 * props must hold Integer values for "serie", "nini" and "nfim", with -1 meaning "no filter";
	 * a missing key is null and throws NullPointerException when unboxed. clear() detaches
	 * entities loaded earlier, so the rows come from the database rather than from the persistence
	 * context.
	 */
	private synchronized List<XMLInfo> findXMLNative(Date d1,Date d2,String cnpjEmt,String cnpjDest,Hashtable<String,Object> props){
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
		if(entitymanager==null || !entitymanager.isOpen()){
			entitymanager = createEntityManager();
		}
		entitymanager.clear();
		Integer serie = (Integer) props.get("serie");
		Integer nini = (Integer) props.get("nini");
		Integer nfim = (Integer) props.get("nfim");
		String numberquery = "";
		if(serie!=-1){
			// toString() is passed so that MessageFormat inserts the digits unchanged; a number
			// argument would be formatted with locale grouping, for example 1000 as "1,000", which
			// breaks the SQL.
			numberquery=MessageFormat.format(" AND SERIE = {0} ", serie.toString());
		}
		// The number range is applied only when both bounds are set. Example: serie 1, nini 10,
		// nfim 20 give " AND SERIE = 1  AND NUMERO >= 10 AND NUMERO <= 20".
		if(nini!=-1 && nfim!=-1){
			numberquery+=MessageFormat.format(" AND NUMERO >= {0} AND NUMERO <= {1}", nini.toString(),nfim.toString());
		}
		
		String sql = null;
		// With an end date, the range runs from 00:00:01 on d1's day through 23:59:59 on d2's day,
		// compared as text against DATARECEBIDA, so a row stamped exactly 00:00:00 on d1's day is
		// outside it.
		if(d2!=null){
			sql = new StringBuilder("SELECT ID,PROTOCOLO,ADITIONALDATA,NAMEFILE,SUBJECT," +
					"DATARECEBIDA,MESSAGE,DATAPROCESSADA,FROMEMAIL," +
					"CNPJREMITENTE,TOEMAILS,SERIE,MESSAGESEFAZ,OTHER," +
					"ESTADO,CNPJEMITENTE,EMAILID,NUMERO,DATAAUTORIZACAOSEFAZ," +
					"CNPJDESTINATARIO FROM XMLINFO where ")
			.append("DATARECEBIDA >= '").append(sf.format(d1).toUpperCase()).append(" 00:00:01' " +
					"and DATARECEBIDA <= '")
			.append(sf.format(d2).toUpperCase()).append(" 23:59:59' ")
			.append(createQuery(cnpjEmt, cnpjDest,props))
			.append(numberquery)
			.append(" order by DATARECEBIDA DESC")
			.toString();	
		}else {
			// Without an end date, the passed d1 is replaced by a fixed start date and no upper
			// bound is applied.
			try {
				d1 = sf.parse("2010-01-01");
			} catch (ParseException e) {
				e.printStackTrace();
			}
			sql = new StringBuilder("SELECT ID,PROTOCOLO,ADITIONALDATA,NAMEFILE,SUBJECT," +
					"DATARECEBIDA,MESSAGE,DATAPROCESSADA,FROMEMAIL," +
					"CNPJREMITENTE,TOEMAILS,SERIE,MESSAGESEFAZ,OTHER," +
					"ESTADO,CNPJEMITENTE,EMAILID,NUMERO,DATAAUTORIZACAOSEFAZ," +
					"CNPJDESTINATARIO FROM xmlinfo where ")
			.append("DATARECEBIDA >= '").append(sf.format(d1).toUpperCase()).append(" 00:00:01'")
			.append(createQuery(cnpjEmt, cnpjDest, props))
			.append(numberquery)
			.append(" order by DATARECEBIDA DESC")
			.toString();
		}
		MyLogger.getLog().info("Query: "+sql);
		// Each row is mapped to an XMLInfo entity. The select list names the columns explicitly
		// and must stay in line with the entity mapping.
		Query q = entitymanager.createNativeQuery(sql, XMLInfo.class);
		return q.getResultList();
	}
	

	
	/**
	 * Reads one serialized object from the bytes and casts it to Vector. Returns null after
	 * printing the stack trace on I/O or class-loading errors; a different object type fails the
	 * cast with ClassCastException.
	 */
	private Vector convertToVector(byte[] bb){
		try {
			InputStream is = new ByteArrayInputStream(bb);

			ObjectInputStream ois = new ObjectInputStream(is);

			return (Vector) ois.readObject();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Maps the codes 0 to 4 to states; any other code gives null.
	 */
	private ESTADO_XML getEstado(int n){
		switch (n) {
		case 0:
			return ESTADO_XML.BAIXADA; 
		case 1:
			return ESTADO_XML.RECEBIDA; 
		case 2:
			return ESTADO_XML.PROCESSADA; 
		case 3:
			return ESTADO_XML.VALIDADA; 
		case 4:
			return ESTADO_XML.NAO_VALIDADA; 
		default:
			return null;
		}
	}
	
	/**
	 * Same query path as the other overload; all filtering beyond dates and CNPJs comes from
	 * props.
	 */
	@Override
	public List<XMLInfo> findXMLInfo(String cnpjEmt, String cnpjDest,
			Date date1, Date date2, Hashtable<String, Object> props)
			throws RemoteException {
		return findXMLNative(date1, date2, cnpjEmt, cnpjDest,props);
	}

	@Override
	public List<Empresa> getAllEmpresas() throws RemoteException {
		daoEmp.clean();
		return daoEmp.listAllElements();
	}
	
	
	@Override
	public List<Empresa> getAllEmitEmpresas() throws RemoteException {
		// The emitter list comes from CNPJRelationManager, not from daoEmp, unlike getAllEmpresas.
		return CNPJRelationManager.getInstance().findAllEmits();
	}

	@Override
	public List<Empresa> getAlphabetialEmitEmpresas(String interval)
			throws RemoteException {
		// Both alphabetical lookups are answered from EmpresaCache using the given interval
		// string; no database query is made here.
		return EmpresaCache.getInstance().getIntervalEmits(interval);
	}
	
	@Override
	public List<Empresa> getAlphabetialDestEmpresas(String interval)
			throws RemoteException {
		return EmpresaCache.getInstance().getIntervalDests(interval);
	}
	
	

	@Override
	public List<String> getSets() throws RemoteException {
		return EmpresaCache.getInstance().getSets();
	}

	@Override
	public List<Empresa> getAllDestEmpresas() throws RemoteException {
		return CNPJRelationManager.getInstance().findAllDests();
	}

	/**
	 * Returns the related destinations for an emitter and the related emitters for a destination.
	 * Any other type, such as REMITENTE, returns null, and a null type throws
	 * NullPointerException.
	 */
	@Override
	public List<Empresa> getEmpresasAssoc(Empresa emp) throws RemoteException {
		List<Empresa> empresas = null;
		if(emp.getTipo().equals(Empresa.TIPO_EMPRESA.EMITENTE)){
			empresas = CNPJRelationManager.getInstance().findRelatedDest(emp.getCnpj());
		}
		if(emp.getTipo().equals(Empresa.TIPO_EMPRESA.DESTINATARIO)){
			empresas = CNPJRelationManager.getInstance().findRelatedEmit(emp.getCnpj());
		}
		return empresas;
	}

	@Override
	public void saveDirectory(Diretorios dir) throws RemoteException {
		daoDir.saveEntity(dir);
	}

	@Override
	public void registry(ListenerXMLInfo lis) throws RemoteException {
		MyLogger.getLog().info(new StringBuilder("Listener registrado:").append(lis.toString()).toString());
		this.listeners.add(lis);
	}

	/**
	 * Each listener is called inside its own try, so one failing client is logged and the rest are
	 * still notified.
	 */
	@Override
	public void notifyListeners(XMLInfo info) throws RemoteException {
		for (ListenerXMLInfo lis : listeners) {
			try {
				lis.notify(info);
			} catch (Exception e) {
				MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
			}
		}
	}

	/**
	 * Inserts when no row has this id and updates otherwise.
	 */
	@Override
	public void saveEmail(Emails email) throws RemoteException {
		Emails exits = daoEmail.findEntity(email.getId());
		if (exits == null) {
			daoEmail.saveEntity(email);
		} else {
			daoEmail.updateEntity(email);
		}
	}

	@Override
	public List<Emails> getAllEmails() throws RemoteException {
		return daoEmail.listAllElements();
	}

	/**
	 * Standalone start: configuration is applied first, then initLocal builds the manager and
	 * starts its jobs.
	 */
	public static void main(String[] args) {
		Configurator.configure();
		initLocal();
	}

	/**
	 * Combines three sources: history matched by file name, then history matched by document key
	 * (each block ordered by date, but the combined list is not sorted again), then one synthetic
	 * entry for each client operation on the key. An entry matching both key and file name appears
	 * twice. Any failure is logged and null is returned.
	 */
	@Override
	public List<XMLLogHistory> findHistory(XMLInfo info)
			throws RemoteException {
		try {
			String sql = "SELECT l from XMLLogHistory as l WHERE l.keyXml = :key order by l.date asc";
			MyLogger.getLog().info(new StringBuilder("Quering:").append(sql).append(" key: ").append(info.getId()).toString());
			Query q =daoLog.createQuery(sql);
			q.setParameter("key", info.getId());
			List<XMLLogHistory> r1 = q.getResultList();
			sql = "SELECT l from XMLLogHistory as l WHERE l.fileName = :file  order by l.date asc";
			Query q1 =daoLog.createQuery(sql);
			q1.setParameter("file", info.getNamefile());
			List<XMLLogHistory> r2 = q1.getResultList();
			if(r2!=null){
				r2.addAll(r1);
			}
			String sql2 ="SELECT op FROM OpClientLog as op WHERE op.keyxml = :i";
			MyLogger.getLog().info(new StringBuilder("Quering:").append(sql2).append(" key2: ").append(info.getId()).toString());
			Query q11 =daoOp.createQuery(sql2);
			q11.setParameter("i", info.getId());
			List<OpClientLog> oplist = q11.getResultList();
			for (OpClientLog o : oplist) {
				// A client operation is shown as a history entry with no state; its file-name
				// field carries the text "<login> resultado: <status>".
				XMLLogHistory h = new XMLLogHistory();
				h.setDate(o.getDateUpdate());
				h.setEstado(null);
				h.setFileName(new StringBuilder(String.valueOf(o.getLogin())).append(" resultado: ").append(o.getStatus()).toString());
				r2.add(h);
			}
			return r2;
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}
		return null;
	}

	@Override
	public void reQueryXML(XMLInfo info) throws RemoteException {
		// Always runs the NFe query, whatever the prefix of the record's id.
		XMLController.getControllerInstance().makeNFeQuery(info.getId());
	}

	/**
	 * With an authenticator, a successful authenticate returns a new Usuario built from the login
	 * and the default permission set, without reading the Usuario table. If authenticate throws,
	 * the method continues with the database check. Without an authenticator, only the database
	 * check runs.
	 */
	@Override
	public Usuario findUser(String login, String password)
			throws RemoteException {
		MyLogger.getLog().info(new StringBuilder("chamou:").append(login).toString());
		daoUser.clean();
		
		if(authenticator!=null){
			MyLogger.getLog().info("recover user from AD");
			try {
				authenticator.authenticate(login, password);
				Usuario user = new Usuario();
				user.setLogin(login);
				user.setId(login);
				user.setSenha(password);
				Hashtable<String, String> permiss = new Hashtable<String, String>();
				permiss.put("nfe", "true");
				permiss.put("cte", "false");
				permiss.put("extrator", "true");
				permiss.put("users", "true");
				permiss.put("barras", "true");
				permiss.put("email", "true");
				permiss.put("avanzada", "true");
				permiss.put("relatorios", "false");
				if(user.getProp()==null){
					user.setProp(permiss);
				}
				return user;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		try {
			// An unknown login leads to a NullPointerException on user.getSenha(), which the catch
			// below turns into null; a wrong password also returns null.
			Usuario user = daoUser.findEntity(login);
			// a user saved without a password signs in with an empty one
			if(!(user.getSenha()==null ? "" : user.getSenha()).equals(password)){
				return null;
			}
			// Default permissions are set only on a user that has no permissions stored.
			Hashtable<String, String> permiss = new Hashtable<String, String>();
			permiss.put("nfe", "true");
			permiss.put("cte", "false");
			permiss.put("extrator", "true");
			permiss.put("users", "true");
			permiss.put("barras", "true");
			permiss.put("email", "true");
			permiss.put("avanzada", "true");
			permiss.put("relatorios", "false");
			if(user.getProp()==null){
				user.setProp(permiss);
			}
			MyLogger.getLog().info(new StringBuilder("user:").append(user.getId()).toString());
			MyLogger.getLog().info(new StringBuilder("permss:").append(user.getProp().toString()).toString());
			return user;
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
			return null;
		}
	}

	/**
	 * Inserts or updates by id; flush writes the change before the method returns.
	 */
	@Override
	public void saveUser(Usuario u) throws RemoteException {
		daoUser.clean();
		Usuario exists = daoUser.findEntity(u.getId());
		if(exists==null){
			daoUser.saveEntity(u);
		}else {
			daoUser.updateEntity(u);
		}
		daoUser.flush();
	}

	@Override
	public void removeEmail(Emails email) throws RemoteException {
		// removeEntity receives the instance found by the DAO, not the copy sent by the client; an
		// id with no row is ignored.
		Emails e = daoEmail.findEntity(email.getId());
		if(e!=null){
		  daoEmail.removeEntity(e);	
		}
	}

	/**
	 * The prefix of the key picks the NFe or CTe query; a key with any other prefix triggers
	 * nothing.
	 */
	@Override
	public void reprocess(String chave) throws RemoteException {
		MyLogger.getLog().info(new StringBuilder("reprocessing key:").append(chave).toString());
		XMLInfo info = daoInfo.findEntity(chave);
		if(chave.startsWith("NFe")){
			XMLController.getControllerInstance().makeNFeQuery(chave);
		}
		if(chave.startsWith("CTe")){
			XMLController.getControllerInstance().makeCTeQuery(chave);
		}
	}

	@Override
	public Vector<String> getAllowedCNPJ() throws RemoteException {
		return conf.getAllowedCNPJ();
	}

	@Override
	public Hashtable<String, CNPJData> getAllCNPJData() throws RemoteException {
		return conf.getAllCNPJData();
	}

	@Override
	public List<SMTPInfo> getAllSMTPAccounts() throws RemoteException {
		return daoSMTP.listAllElements();
	}

	@Override
	public void saveSMTPInfo(SMTPInfo info) throws RemoteException {
		daoSMTP.clean();
		SMTPInfo exits = daoSMTP.findEntity(info.getId());
		if (exits == null) {
			daoSMTP.saveEntity(info);
		} else {
			daoSMTP.updateEntity(info);
		}
	}

	/**
	 * Uses the first SMTP account whose name equals nameaccount; a stored account with a null name
	 * throws NullPointerException during the search. An unknown name raises RemoteException. A
	 * sending failure is rethrown as RemoteException carrying the original message and stack trace
	 * but no cause.
	 */
	@Override
	public void sendMessage(String nameaccount, SMTPMessage message)
			throws RemoteException {
		List<SMTPInfo> result = daoSMTP.listAllElements();
		SMTPInfo config = null;
		for (SMTPInfo smtpInfo : result) {
			if (smtpInfo.getAccountname().equals(nameaccount)) {
				config = smtpInfo;
				break;
			}
		}
		if (config == null) {
			throw new RemoteException("Account name not found!");
		}
		try {
			emaildispatch.send(config, message);
		} catch (Exception e) {
			RemoteException re = new RemoteException(e.getLocalizedMessage());
			re.setStackTrace(e.getStackTrace());
			throw re;
		}
	}

	/**
	 * The query argument is replaced by an XPath expression built from props; if building it
	 * fails, the caller's query string is used as is. Only documents that also have an XMLInfo row
	 * are returned, each once by equals. Returns null after logging any failure.
	 */
	@Override
	public Vector<XMLInfo> findXML(String query, Hashtable<String, String> props)
			throws RemoteException {
		try {
			CreateXPathQuery creator = new CreateXPathQuery();
			query = creator.createXPathQueryFromHashtable(props);
		} catch (Exception e) {
		   MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);	
		}
		try {
			System.out.println("******************* quering: "+ query);
			Vector<XMLInfo> infoss = new Vector<XMLInfo>();
			Vector<XMLDBInfo> xmldbss = providerxmldb.findXMLDocument(null, null, query);
			for (XMLDBInfo dbinfo : xmldbss) {
				XMLInfo xmlinfo = daoInfo.findEntity(dbinfo.getKeyXml());
				if(xmlinfo!=null){
					if(!infoss.contains(xmlinfo)){
						infoss.add(xmlinfo);
					}	
				}
			}
			return infoss;
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}		
		return null;
	}

	/**
	 * When the record is missing, this starts reprocess, waits one second and reads again. If it
	 * is still missing, the NullPointerException is caught and null is returned.
	 */
	@Override
	public String findXMLProtocol(String id) throws RemoteException {
		try {
			XMLInfo xmlinfo = daoInfo.findEntity(id);
			if (xmlinfo != null) {
				return xmlinfo.getXmlProtocolo();
			} else {
				reprocess(id);
				Thread.sleep(1000);
				xmlinfo = daoInfo.findEntity(id);
				return xmlinfo.getXmlProtocolo();
			}
			
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}
		return null;
	}

	@Override
	public String findXML(String id) throws RemoteException {
		try {
			XMLInfo xmlinfo = daoInfo.findEntity(id);
			if (xmlinfo == null) {
				return null;
			}
			return xmlinfo.getXmlString();
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}
		return null;
	}
	
	
	
	/**
	 * Parses processed CTe XML with namespaces enabled and DOCTYPE declarations refused. It
	 * returns a table with PROTOCOLO ("<nProt> <dhRecbto>"), XML (the CTe element without its
	 * signature) and ID (the Id attribute of the CTe's first child). Any parse or lookup failure
	 * prints the stack trace and returns null.
	 */
	public static Hashtable<String,String> findData(final String xml){
		try { 
			Reader reader = new StringReader(xml);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbf.setExpandEntityReferences(false);
			Document doc = dbf.newDocumentBuilder().parse(new InputSource(reader));	
			NodeList infcte = doc.getElementsByTagNameNS("http://www.portalfiscal.inf.br/cte","CTe");
			NodeList nprotocolo = doc.getElementsByTagNameNS("http://www.portalfiscal.inf.br/cte","nProt");
			NodeList dhRecbto = doc.getElementsByTagNameNS("http://www.portalfiscal.inf.br/cte","dhRecbto");
			NodeList sig1 = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#","Signature");
			// The signature is removed before serializing. removeChild throws when the first
			// Signature is not a direct child of the first CTe element, which ends in the null
			// return.
			if(infcte.getLength()>=1 && sig1.getLength()>=1){
				infcte.item(0).removeChild(sig1.item(0));
			}
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer trans = tf.newTransformer();
			trans.transform(new DOMSource(infcte.item(0)), new StreamResult(os));
			String xmlcte = os.toString();
			System.out.println(nprotocolo.item(0).getFirstChild().getNodeValue());
			System.out.println(dhRecbto.item(0).getFirstChild().getNodeValue());
			// Reads the Id from the CTe's first child node. If whitespace text comes before that
			// element, getAttributes() returns null and the method returns null.
			NamedNodeMap attm = infcte.item(0).getFirstChild().getAttributes();
			System.out.println(new StringBuilder("-->").append(attm.getNamedItem("Id").getTextContent()).toString());
			System.out.print(xmlcte);
			Hashtable<String,String> prop = new Hashtable<String, String>();
			prop.put("PROTOCOLO", new StringBuilder(String.valueOf(nprotocolo.item(0).getFirstChild().getNodeValue())).append(" ").append(dhRecbto.item(0).getFirstChild().getNodeValue()).toString());
			prop.put("XML", xmlcte);
			prop.put("ID", attm.getNamedItem("Id").getTextContent());
			return prop;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	
	
	
	/**
	 * Returns an existing non-empty PDF at once. Otherwise it builds the print parameters, asks
	 * the RMI object "TTIRecImpressaoCTe" in the local default registry to render the document,
	 * and waits for the file. A print failure is only logged, and the wait still runs.
	 */
	private String sendCTeXMLToPrint(String id) throws Exception{
		String path = Configurator.getPDFPath();
		File f = new File(new StringBuilder(String.valueOf(path)).append("/").append(id).append(".pdf").toString());
		if(f.exists() && f.length()!=0){
			MyLogger.getLog().info(new StringBuilder("Already created:").append(f.getAbsolutePath()).toString());
			return f.getAbsolutePath();
		}
		XMLInfo info = daoInfo.findEntity(id);
		String xml = info.getXmlString();
		Hashtable<String, String> prop = findData(xml);
		// The PROTOCOLO value from findData is replaced by the stored protocol, or by "" when none
		// is stored.
		if(info.getProtocolo()!=null){
			prop.put("PROTOCOLO", new StringBuilder(info.getProtocolo()).toString());
		}else {
			prop.put("PROTOCOLO","");
		}
		prop.put("PARAMETROSCRIPT1", "PDF");
		prop.put("PARAMETROSCRIPT2", "PDF");
		prop.put("DATAGERADA", "06/11/2010");
		// The second put replaces the value set just above.
		prop.put("DATAGERADA", "01/01/2011");
		MyLogger.getLog().info(new StringBuilder("Creating PDF from XML: ").append(prop.get("XML")).toString());
		try {
			Registry reg = LocateRegistry.getRegistry();
			TaragonaInt tar = (TaragonaInt) reg.lookup("TTIRecImpressaoCTe");
			tar.imprimeDanfe(prop.get("ID"),"NORMAL", prop.get("XML"), prop);
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}
		boolean finded = false;
		// Polls once a second for up to ten seconds. The file is accepted only when its last
		// change is more than two seconds old, which means writing has stopped. Example: the file
		// is last written three seconds in; at the sixth check it is about three seconds old and
		// is accepted. After ten checks without that, null is returned.
		for(int i=0;i<10;i++){
			System.out.println(new StringBuilder("Procurando PDF!").append(f.getAbsolutePath()).toString());
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(f.exists()){
				long currentTime = Calendar.getInstance().getTimeInMillis();
				long last = f.lastModified();
				if((currentTime-last)>2000){
				  finded = true;
				  break;
				}
					
			}
		}
		if(finded){
			return f.getAbsolutePath();
		}else {
			return null;
		}
	}
	
	/**
	 * NFe version of the CTe printing path: same reuse of an existing PDF, same print-then-poll
	 * wait, but the renderer registered as "TTIRecImpressao" receives only the NFe element.
	 */
	private String sendXMLToPrint(String id) throws Exception{
		String path = Configurator.getPDFPath();
		File f = new File(new StringBuilder(String.valueOf(path)).append("/").append(id).append(".pdf").toString());
		if(f.exists() && f.length()!=0){
			MyLogger.getLog().info(new StringBuilder("Already created:").append(f.getAbsolutePath()).toString());
			return f.getAbsolutePath();
		}
		XMLInfo info = daoInfo.findEntity(id);
		String xml = info.getXmlString();
		Hashtable<String, String> prop = new Hashtable<String, String>();
		if(info.getProtocolo()!=null){
			prop.put("PROTOCOLO", new StringBuilder(info.getProtocolo()).toString());
		}else {
			prop.put("PROTOCOLO","");
		}
		prop.put("PARAMETROSCRIPT1", "PDF");
		prop.put("PARAMETROSCRIPT2", "PDF");
		prop.put("DATAGERADA", "06/11/2010");
		// Cuts the stored XML down to the <NFe>...</NFe> element, dropping any wrapper around it.
		// If either tag is missing, indexOf gives -1 and substring throws, which propagates to the
		// caller.
		int pos1 = xml.indexOf("<NFe");
		int pos2 = xml.indexOf("</NFe>");
		xml = xml.substring(pos1, pos2+"</NFe>".length());
		// The tpImp value is set to 1 in the text sent to the renderer; the stored XML is
		// unchanged.
		xml = xml.replace("<tpImp>2</tpImp>", "<tpImp>1</tpImp>");
		MyLogger.getLog().info(new StringBuilder("Creating PDF from XML: ").append(xml).toString());
		try {
			Registry reg = LocateRegistry.getRegistry();
			TaragonaInt tar = (TaragonaInt) reg.lookup("TTIRecImpressao");
			tar.imprimeDanfe(id,"Normal", xml, prop);
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}
		boolean finded = false;
		for(int i=0;i<10;i++){
			System.out.println(new StringBuilder("Procurando PDF!").append(f.getAbsolutePath()).toString());
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(f.exists()){
				long currentTime = Calendar.getInstance().getTimeInMillis();
				long last = f.lastModified();
				if((currentTime-last)>2000){
					finded = true;
					break;
				}
					
			}
		}
		if(finded){
			return f.getAbsolutePath();
		}else {
			return null;
		}
	}
	
	/**
	 * The id prefix selects the NFe or CTe renderer; any other prefix leaves the name empty. A
	 * null name from a renderer that timed out makes new File throw, and the exception is printed
	 * and null returned. The whole file is read into one array sized from its length.
	 */
	@Override
	public byte[] downloadPDF(final String id) throws RemoteException {
    byte[] buffer;
		try {
			String fileName = "";
			if (id.startsWith("NFe")) {
				fileName = sendXMLToPrint(id);
			}
			if (id.startsWith("CTe")) {
				fileName = sendCTeXMLToPrint(id);
			}
			File file = new File(fileName);
			buffer = new byte[(int) file.length()];
			BufferedInputStream input;

			input = new BufferedInputStream(new FileInputStream(file
					.getAbsolutePath()));

			input.read(buffer, 0, buffer.length);
			input.close();
			return buffer;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Asks the remote querier for the document's status and stores a new XMLInfo without the
	 * document body. cStat "100" gives VALIDADA_SEMXML, "101" gives CANCELADA_SEMXML and any other
	 * code NAO_VALIDADA_SEMXML, replacing the CHECADA_NA_LEITORA set first. Example: prot "123"
	 * and dhSefaz "X" give protocol "123 X". Ids with another prefix store nothing, but the query
	 * result is still returned.
	 */
	private XMLWrapperQuery query(String id, Hashtable<String, String> data)
			throws Exception {
		this.daoInfo.clean();
		QuerierRemote querier = QuerierRemoteImpl.getQuerierReference();
		XMLWrapperQuery querystruct = querier.makeQueryComplete(id);
		if (id.startsWith("NFe")) {
			XMLInfo newinfo = new XMLInfo();
			newinfo.setId(id);
			newinfo.setDataRecebida(Calendar.getInstance().getTime());
			newinfo.setType(XML_TYPE.NFE);
			newinfo.setProtocolo(new StringBuilder(String.valueOf(querystruct.getProt())).append(" ")
					.append(querystruct.getDhSefaz()).toString());
			newinfo.setEstado(ESTADO_XML.CHECADA_NA_LEITORA);
			// Strips the prefix so the key parser receives only the digits of the access key.
			KeyXmlManager key = new KeyXmlManager(id.replace("NFe", "").replace("CTe", ""));
			newinfo.setCnpjEmitente(key.getCnpj());
			newinfo.setMessageSefaz(querystruct.getXMotivo());
			// A number or series that cannot be parsed is left unset; the record is saved anyway.
			try {
				newinfo.setNumero(Integer.parseInt(key.getNumeroNota()));
			} catch (Exception e) {
				
			}
			try {
				newinfo.setSerie(Integer.parseInt(key.getSerie()));
			} catch (Exception e) {
				
			}
			// Keeps the protocol XML when the querier returns one, otherwise the full response
			// XML.
			if (querystruct.getXmlProtocol() != null) {
				newinfo.setXmlProtocolo(querystruct.getXmlProtocol());
			} else {
				newinfo.setXmlProtocolo(querystruct.getXml());
			}
			if (querystruct.getCStat().equals("100")) {
				newinfo.setEstado(ESTADO_XML.VALIDADA_SEMXML);
			} else if (querystruct.getCStat().equals("101")) {
				newinfo.setEstado(ESTADO_XML.CANCELADA_SEMXML);
			} else {
				newinfo.setEstado(ESTADO_XML.NAO_VALIDADA_SEMXML);
			}
			// Flushes before logging and notifying, so the record is in the database when
			// listeners are told about it.
			this.daoInfo.saveEntity(newinfo);
			this.daoInfo.flush();
			try {
				XMLInfoLogger.getInstace().log(newinfo);
				TTIRecManagerProxy.notify(newinfo);
			} catch (Exception e) {
				MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
			}
		} else if (id.startsWith("CTe")) {
			XMLInfo newinfo = new XMLInfo();
			newinfo.setId(id);
			newinfo.setDataRecebida(Calendar.getInstance().getTime());
			newinfo.setType(XML_TYPE.CTE);
			newinfo.setProtocolo(new StringBuilder(String.valueOf(querystruct.getProt())).append(" ")
					.append(querystruct.getDhSefaz()).toString());
			newinfo.setEstado(ESTADO_XML.CHECADA_NA_LEITORA);
			KeyXmlManager key = new KeyXmlManager(id.replace("NFe", "").replace("CTe", ""));
			newinfo.setCnpjEmitente(key.getCnpj());
			// For CTe the destination field is filled with the login from the caller's data, and
			// no number, series or protocol XML is stored.
			newinfo.setCnpjDestinatario(data.get("login"));
			newinfo.setMessageSefaz(querystruct.getXMotivo());
			if (querystruct.getCStat().equals("100")) {
				newinfo.setEstado(ESTADO_XML.VALIDADA_SEMXML);
			} else if (querystruct.getCStat().equals("101")) {
				newinfo.setEstado(ESTADO_XML.CANCELADA_SEMXML);
			} else {
				newinfo.setEstado(ESTADO_XML.NAO_VALIDADA_SEMXML);
			}
			this.daoInfo.saveEntity(newinfo);
			this.daoInfo.flush();
			try {
				XMLInfoLogger.getInstace().log(newinfo);
				TTIRecManagerProxy.notify(newinfo);
			} catch (Exception e) {
				MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
			}
		}
		return querystruct;
	}
	
	/**
	 * Runs the validator's run() on the calling thread, so makeQuery sees the new state once this
	 * returns. Failures are logged, not thrown.
	 */
	private void syncReprocess(String keyxml){
		if(keyxml.startsWith("NFe")){
			try {
				NFeValidatorXML nv = new NFeValidatorXML(keyxml);
				nv.run();
			} catch (Exception e) {
				MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
			}
		}
		if(keyxml.startsWith("CTe")){
			try {
				CTeValidatorXML ct = new CTeValidatorXML(keyxml, getAllowedCNPJ());
				ct.run();
			} catch (Exception e) {
				MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
			}
		}
	}
	
	/**
	 * For an unknown key, queries the status, saves an operation log with the status message,
	 * notifies listeners and starts a background web-service download using the user's first CNPJ.
	 * For a stored key, the log status is the state name for VALIDADA, the state after synchronous
	 * revalidation for RECEBIDA or NAO_VALIDADA, and the status message for any other state.
	 * Always returns null.
	 */
	@Override
	public String makeQuery(final String id, String ambient,
			Hashtable<String, String> data) throws RemoteException {
		daoOp.clean();
		XMLInfo exist = daoInfo.findEntity(id);
		if (exist == null) {
			OpClientLog log = new OpClientLog();
			log.setDateUpdate(Calendar.getInstance().getTime());
			log.setKeyxml(id);
			log.setLogin(data.get("login"));
			log.setOptype(data.get("op"));
			XMLWrapperQuery querystruct = null;
			try {
				querystruct = query(id, data);
			} catch (Exception e) {
				e.printStackTrace();
				// fillInStackTrace returns e itself, with its recorded trace replaced by the
				// current one.
				throw new RemoteException(e.getLocalizedMessage(), e
						.fillInStackTrace());
			}
			log.setStatus(querystruct.getXMotivo());
			log.setXmlProt(querystruct.getXml());
			daoOp.saveEntity(log);
			try {
				notifyListeners(log);
			} catch (Exception e) {
				MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
			}
			
			// The login in data must belong to a stored user with at least one CNPJ; otherwise an
			// exception is thrown after the operation log has been saved.
			Usuario user = daoUser.findEntity(data.get("login"));
			final String firstcnpj = user.getCnpjs()[0];
			final String keyxml = id;
			// The download writes to <user home>/<id>.xml on the server.
			final String outputfile =  new StringBuilder(String.valueOf(System.getProperty("user.home"))).append("/").append(id).append(".xml").toString();
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					downloadXMLWS(firstcnpj, keyxml, outputfile);
				}
			});
			t.start();
		} else {
			OpClientLog log = new OpClientLog();
			log.setDateUpdate(Calendar.getInstance().getTime());
			log.setKeyxml(id);
			log.setLogin(data.get("login"));
			log.setOptype(data.get("op"));
			// A null state goes to the last branch and records the status message.
			if (exist.getEstado() != null && exist.getEstado().equals(ESTADO_XML.VALIDADA)) {
				log.setStatus(exist.getEstado().toString());
			} else if (exist.getEstado() != null && (exist.getEstado().equals(ESTADO_XML.RECEBIDA) || exist.getEstado().equals(ESTADO_XML.NAO_VALIDADA))) {
				try {
					syncReprocess(id);
				} catch (Exception e) {
					e.printStackTrace();
					throw new RemoteException(e.getLocalizedMessage(), e
							.fillInStackTrace());
				}
				// Reloads the record so that its state reflects what the validator just wrote.
				daoInfo.reLoadEntity(exist);
				log.setStatus(exist.getEstado().toString());
			} else {
				log.setStatus(exist.getMessageSefaz());
			}
			daoOp.saveEntity(log);
			daoOp.flush();
		}
		return null;
	}

	/**
	 * Returns the given login's operations from 00:00:01 on the day of date onward, newest first.
	 * Single quotes in login are doubled; a null login becomes the text "null".
	 */
	@Override
	public synchronized List<OpClientLog> getLastsOps(String login, Date date) {
		/* fazer SQL nativo */
		if(entitymanager==null || !entitymanager.isOpen()){
			entitymanager = createEntityManager();
		}
		entitymanager.clear();
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
		String sql = new StringBuilder("SELECT * from OPCLIENTLOG where login = '")
		.append(String.valueOf(login).replace("'", "''")).append("'").append(" and dateupdate >= '")
		.append(sf.format(date)).append(" 00:00:01' order by dateupdate desc").toString();
		MyLogger.getLog().info(sql);
		Query q = entitymanager.createNativeQuery(sql, OpClientLog.class);
		List<OpClientLog> o = q.getResultList();
		MyLogger.getLog().info(String.valueOf(o.size()));
		return o;
	}

	@Override
	public void saveOpLog(OpClientLog log) throws RemoteException {
		daoOp.saveEntity(log);
	}

	/**
	 * Chooses the certificate as initXMLDownloader does, with the last match winning, and looks up
	 * the RMI object "xmldownloaderws" + pfx file name. With port 0, getRegistry uses the default
	 * registry port. A reply containing "<NFe" is processed as a new NFe and gives "OK"; any other
	 * reply text is returned unchanged, and an exception gives "NO_OK".
	 */
	private String downloadXMLWS(final String firstcnpj,final String keyxml,final String outputfile){
		try {
			XMLConfigSystem configSystem = new XMLConfigSystem(
					MainParameters.getXml());
			configSystem.make();
			Vector<CertificatesConfig> certs = configSystem.getCertificates();
			String pfxfile = null;
			for (CertificatesConfig c : certs) {
				if (c.getCnpjs().contains(firstcnpj)) {
					pfxfile = c.getPfxFile();
				}
			}
			DownloaderInterface downloader = (DownloaderInterface) LocateRegistry.getRegistry("localhost", 0).lookup(new StringBuilder("xmldownloaderws").append(pfxfile).toString());
			Hashtable<String,Object> props = new Hashtable<String, Object>();
			props.put("cnpjdest", firstcnpj);
			props.put("fileout", outputfile);
			String xml = downloader.downloadNFe(keyxml,props);
			if(xml.contains("<NFe")){
				XMLInfo info = new XMLInfo();
				info.setXmlString(xml);
				info.setSubject("NF-e baixada atraves web service da SEFAZ");
				info.setType(XML_TYPE.NFE);
				info.setNamefile(new StringBuilder(String.valueOf(keyxml)).append(".xml").toString());
				XMLController.getControllerInstance().processXMLInfo(info);
				return "OK";
			}else {
				return xml;
			}
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}
		return "NO_OK";
	}
	
	
	
	/**
	 * One field for the whole server: "xmldownload" stores the downloader here so that a later
	 * "settingcode" call sends the captcha answer to the same downloader. A later "xmldownload"
	 * from any client replaces it.
	 */
	private XMLDownloader lastdown = null;
	/**
	 * Dispatches on which keys params contains, checked from top to bottom. The first group of
	 * keys returns at once. "xmldownload", "settingcode", "enviarevento", "downloaderxml" and
	 * "fillexcel" only run their work and fall through, so several of them can run in one call and
	 * the result is null unless a company search follows.
	 */
	@Override
	public Hashtable<String, Object> genericCall(
			Hashtable<String, Object> params) throws RemoteException {
		// Unlike findAllDest, this does not clean the DAO first, so it may return entities already
		// loaded earlier.
		if (params.containsKey("findAllRem")) {
			Query query = this.daoEmp
					.createQuery("SELECT e from Empresa as e WHERE e.tipo = :tipo");
			query.setParameter("tipo", Empresa.TIPO_EMPRESA.REMITENTE);
			Hashtable<String, Object> ret = new Hashtable<String, Object>();
			ret.put("retfindAllRem", query.getResultList());
			return ret;

		}
		if (params.containsKey("findAllDest")) {
			this.daoEmp.clean();
			Query query = this.daoEmp
					.createQuery("SELECT e from Empresa as e WHERE e.tipo = :tipo");
			query.setParameter("tipo", Empresa.TIPO_EMPRESA.DESTINATARIO);
			List<Empresa> results = query.getResultList();
			Hashtable<String, Object> ret = new Hashtable<String, Object>();
			ret.put("retfindAllDest", results);
			return ret;
		}
		if (params.containsKey("findXMLInfo")) {
			// A missing record returns an empty table rather than null.
			XMLInfo xmlinfo = this.daoInfo.findEntity(params.get("findXMLInfo"));
			Hashtable<String, Object> ret = new Hashtable<String, Object>();
			if(xmlinfo!=null){
			  ret.put("retfindXMLInfo", xmlinfo);
			}
			return ret;
		}
		if (params.containsKey("queryUsers")) {
			this.daoUser.clean();
			// The query text from the caller is run on the user DAO exactly as given.
			Query q =
				daoUser.createQuery(params.get("queryUsers").toString());
			Hashtable<String, Object> ret = new Hashtable<String, Object>();
			if(q!=null){
			  ret.put("queryUsers", q.getResultList());
			}
			return ret;
			
		}
		if (params.containsKey("removeUsuario")) {
			daoUser.clean();
			Usuario user = (Usuario) params.get("removeUsuario");
			Usuario usertoremove = daoUser.findEntity(user.getId());
			if(usertoremove!=null){
			  daoUser.removeEntity(usertoremove);
			}
			return null;
		}
		if (params.containsKey("xmldownloadws")) {
			String keyxml = (String) params.get("xmldownloadws");
			String cnpj = (String) params.get("cnpj");
			// Writes to "tmp.xml" relative to the server's working directory.
			String result = downloadXMLWS(cnpj, keyxml, "tmp.xml");
			Hashtable<String, Object> ret = new Hashtable<String, Object>();
			ret.put("xmldownloadws", result);
			return ret;
		}
		if (params.containsKey("xmldownload")) {
			String keyxml = (String) params.get("xmldownload");
			String cnpj = (String) params.get("cnpj");
			KeyXmlManager k = new KeyXmlManager(keyxml);
			// Tries first with the certificate of the given CNPJ; on failure, retries with the
			// emitter CNPJ taken from the key. An exception in the retry is not caught here.
			lastdown = initXMLDownloader(cnpj);
			try {
				lastdown.downloadPrioryXML(keyxml);
			} catch (Exception e) {
				lastdown = initXMLDownloader(k.getCnpj());
				lastdown.downloadPrioryXML(keyxml);
			}
		}
		if (params.containsKey("settingcode")) {
			String keyxml = (String) params.get("settingcode");
			KeyXmlManager k = new KeyXmlManager(keyxml);
			String captcha = (String) params.get("code");
			try {
				// When no downloader has been stored yet, the NullPointerException is caught and a
				// downloader for the key's emitter CNPJ is created instead.
				lastdown.setupXMLCaptcha(keyxml, captcha);	
			} catch (Exception e) {
				lastdown = initXMLDownloader(k.getCnpj());
				lastdown.setupXMLCaptcha(keyxml, captcha);
			}
		}
		if(params.containsKey("enviarevento")){
			try {
				// The whole params table is handed to the event manager; failures reach the client
				// as RemoteException.
				this.eventmanager.addEvent(params);
			} catch (Exception e) {
				MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
				throw new RemoteException(e.getLocalizedMessage(), e);
			}
		}
		if(params.containsKey("downloaderxml")){
			String xml = (String) params.get("downloaderxml");
			String keyxml = (String) params.get("keyxml");
			// Only content containing "<NFe" is processed; keyxml becomes the record's file name.
			if(xml.contains("<NFe")){
				XMLInfo info = new XMLInfo();
				info.setXmlString(xml);
				info.setNamefile(keyxml);
				info.setSubject("Nota baixada do portal da SEFAZ");
				info.setType(XML_TYPE.NFE);
				try {
					XMLController.getControllerInstance().processXMLInfo(info);
				} catch (Exception e) {
					MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
				}
			}
		}
		// Case-insensitive substring search on CNPJ and company name. Only single quotes are
		// escaped, so % and _ in the input act as wildcards, and an empty value matches every row.
		// Example: cnpj "123", razaosocial "" give LOWER(CNPJ) LIKE '%123%' AND LOWER(NOME) LIKE
		// '%%' AND TIPO = 1. This search uses TIPO 1, getDestinatario uses 2 and findEmpresa uses
		// 0.
		if(params.containsKey("getRemetente")) synchronized (this) {
			if(entitymanager==null || !entitymanager.isOpen()){
				entitymanager = createEntityManager();
			}
			entitymanager.clear();
			String cnpj = params.get("cnpj").toString();
			String razaosocial = params.get("razaosocial").toString();
			String sql = new StringBuilder("SELECT * FROM EMPRESA WHERE LOWER(CNPJ) LIKE '%")
			.append(cnpj.toLowerCase().replace("'", "''"))
			.append("%' AND LOWER(NOME) LIKE '%")
			.append(razaosocial.toLowerCase().replace("'", "''")).append("%' AND TIPO = 1").toString();
			MyLogger.getLog().info(new StringBuilder("Query findEmpresa: ").append(sql).toString());
			Query q = entitymanager.createNativeQuery(sql, Empresa.class);
			List<Empresa> o = q.getResultList();
			Hashtable<String,Object> retorno = new Hashtable<String, Object>();
			retorno.put("getRemetente", o);
			return retorno;
		}
		if(params.containsKey("getDestinatario")) synchronized (this) {
			if(entitymanager==null || !entitymanager.isOpen()){
				entitymanager = createEntityManager();
			}
			entitymanager.clear();
			String cnpj = params.get("cnpj").toString();
			String razaosocial = params.get("razaosocial").toString();
			String sql = new StringBuilder("SELECT * FROM EMPRESA WHERE LOWER(CNPJ) LIKE '%")
			.append(cnpj.toLowerCase().replace("'", "''"))
			.append("%' AND LOWER(NOME) LIKE '%")
			.append(razaosocial.toLowerCase().replace("'", "''")).append("%' AND TIPO = 2").toString();
			MyLogger.getLog().info(new StringBuilder("Query findEmpresa: ").append(sql).toString());
			Query q = entitymanager.createNativeQuery(sql, Empresa.class);
			List<Empresa> o = q.getResultList();
			Hashtable<String,Object> retorno = new Hashtable<String, Object>();
			retorno.put("getDestinatario", o);
			return retorno;
		}
		if(params.containsKey("fillexcel")){
			String filename = params.get("fillexcel").toString();
			ExcelDocumentGenerator docgen = new ExcelDocumentGenerator(null, null);
			docgen.fillWorkbook(filename);
		}
		
		return null;
	}

	/**
	 * Chooses the report by "type" and by certain keys, in order. "type" must be present even for
	 * the txtfile report, because toString() is called on it first. The "pdf" and "xls" branches
	 * both return the file produced by generatePDF.
	 */
	@Override
	public File createRelatorio(Hashtable<String, Object> params) throws RemoteException {
		if(params==null){
			throw new RemoteException("Parametros vazios");
		}
		MyLogger.getLog().info(new StringBuilder("createRelatorio:").append(params.toString()).toString());
		String type = params.get("type").toString();
		if("pdf".equals(type)){			
			Hashtable<String, String> headerdata = (Hashtable<String, String>) params.get("header");
			Vector<XMLInfo> infoss = (Vector<XMLInfo>) params.get("infos");
			PSGeneratorPrinter printer = new PSGeneratorPrinter(headerdata, infoss);
			printer.create();
			return printer.generatePDF();
		}
		if("xls".equals(type)){
			Hashtable<String, String> headerdata = (Hashtable<String, String>) params.get("header");
			Vector<Object> infoss = (Vector<Object>) params.get("infos");
			ExcelDocumentGenerator gen = new ExcelDocumentGenerator(headerdata, infoss);
			gen.create();
			return gen.generatePDF();
		}
		//Relatorio disparado
		if("relatorio".equals(type)){			
			Vector<String> cnpjabbott = (Vector<String>) params.get("cnpjs");
			String d1 = params.get("d1").toString();
			String d2 = params.get("d2").toString();
			Hashtable<String, String> headerdata = (Hashtable<String, String>) params.get("header");
			String typerel = params.get("typerelatorio").toString();
			NFeCheckerExist checker = new NFeCheckerExist(cnpjabbott, d1, d2);
			Vector entries = null;
			if(typerel.equals("abbott")){
				checker.makeQueryNotInAbbottTable();
			    entries = checker.getWithoutabbott();
			}else if(typerel.equals("ttirec")){
				checker.makeQueryNotInTTIRec();
				entries = checker.getWithoutttirec();
			}else if(typerel.equals("recebidas")){
				Vector<String> cnpjemit = (Vector<String>) params.get("cnpjsemit");
				checker.makeQueryNFeRecived(cnpjemit);
				entries = checker.getNferecived();
			}
			if(entries==null || entries.isEmpty())
				return null;
			
			ExcelDocumentGenerator gen = new ExcelDocumentGenerator(headerdata, entries);
			gen.create();
			return gen.generatePDF();
		}
		// Chosen by the presence of the key, whatever the type, unless an earlier type branch
		// already returned. Generator failures reach the client as RemoteException.
		if(params.containsKey("txtfile")){
			Vector<String> cnpjemit = (Vector<String>) params.get("cnpjemit");
			Vector<String> cnpjdest = (Vector<String>) params.get("cnpjs");
			String d1 = params.get("d1").toString();
			String d2 = params.get("d2").toString();
			try {
				return this.txtgenerator.generateFile(cnpjemit,cnpjdest, d1, d2, params);
			} catch (Exception e) {
				throw new RemoteException(e.getMessage(), e);
			}
		}
		if("excelquanti".equals(type) && params.containsKey("excelquanti")){			
			Vector<String> cnpjabbott = (Vector<String>) params.get("cnpjs");
			String d1 = params.get("d1").toString();
			// Adding 23:59:59 makes the whole end day part of the range.
			String d2 = params.get("d2").toString()+" 23:59:59";
			Hashtable<String, String> headerdata = (Hashtable<String, String>) params.get("header");
			NFeCheckerExist checker = new NFeCheckerExist(cnpjabbott,d1, d2);
			Vector<String> cnpjemit = (Vector<String>) params.get("cnpjemit");
			checker.makeQueryQQNFeValidaded(cnpjemit);
			Vector entriescomxml = checker.getNferecived();
			NFeCheckerExist checkerdown = new NFeCheckerExist(cnpjabbott,d1, d2);
			checkerdown.makeQueryQQNFeDownloaded(cnpjemit);
			Vector entriesdownxml = checkerdown.getNferecived();
			// Rows in order: the validated NFe, a total row, the downloaded NFe, another total
			// row. A total row reuses XMLInfo with the label in cnpjEmitente and the count in
			// cnpjDestinatario. Example: 5 validated and 2 downloaded give 9 rows.
			Vector entries = new Vector();
			entries.addAll(entriescomxml);
			XMLInfo info = new XMLInfo();
			info.setCnpjEmitente("Total NF-e com XML:");
			info.setCnpjDestinatario(String.valueOf(entriescomxml.size()));
			entries.add(info);
			entries.addAll(entriesdownxml);
			XMLInfo info1 = new XMLInfo();
			info1.setCnpjEmitente("Total NF-e baixados do portal:");
			info1.setCnpjDestinatario(String.valueOf(entriesdownxml.size()));
			entries.add(info1);
			DuratexExcelDocumentoGenerator gen = new DuratexExcelDocumentoGenerator(headerdata, entries);
			gen.create();
			return gen.generatePDF();
		}
		if("excelquantisimples".equals(type) && params.containsKey("excelquantisimples")){			
			Vector<String> cnpjabbott = (Vector<String>) params.get("cnpjs");
			String d1 = params.get("d1").toString();
			String d2 = params.get("d2").toString()+" 23:59:59";
			Hashtable<String, String> headerdata = (Hashtable<String, String>) params.get("header");
			NFeCheckerExist checker = new NFeCheckerExist(cnpjabbott,d1, d2);
			Vector<String> cnpjemit = (Vector<String>)params.get("cnpjemit");
			checker.makeQueryQQNFeValidaded(cnpjemit);
			Vector entriescomxml = checker.getNferecived();
			NFeCheckerExist checkerdown = new NFeCheckerExist(cnpjabbott,d1, d2);
			checkerdown.makeQueryQQNFeDownloaded(cnpjemit);
			Vector entriesdownxml = checkerdown.getNferecived();
			// Same two queries as the branch above, but only the two total rows go into the
			// spreadsheet.
			Vector entries = new Vector();
			XMLInfo info = new XMLInfo();
			info.setCnpjEmitente("Total NF-e com XML:");
			info.setCnpjDestinatario(String.valueOf(entriescomxml.size()));
			entries.add(info);
			XMLInfo info1 = new XMLInfo();
			info1.setCnpjEmitente("Total NF-e baixados do portal:");
			info1.setCnpjDestinatario(String.valueOf(entriesdownxml.size()));
			entries.add(info1);
			DuratexExcelDocumentoGenerator gen = new DuratexExcelDocumentoGenerator(headerdata, entries);
			gen.create();
			return gen.generatePDF();
		}
		
		// Reached when the "excelquanti" key is present but type did not select an earlier branch.
		// The sheet has one label row followed by one placeholder row per CNPJ, each with an empty
		// destination, number 0 and the same fixed id.
		if(params.containsKey("excelquanti")){			
			Vector<String> cnpjabbott = (Vector<String>) params.get("cnpjs");
			String d1 = params.get("d1").toString();
			String d2 = params.get("d2").toString();
			Hashtable<String, String> headerdata = (Hashtable<String, String>) params.get("header");
			NFeCheckerExist checker = new NFeCheckerExist(cnpjabbott, d1, d2);
			Vector<String> cnpjemit = (Vector<String>)params.get("cnpjemit");
			checker.makeQueryQQNFeValidaded(cnpjemit);
			Vector entries = new Vector();
			XMLInfo xmlinfo = new XMLInfo();
			xmlinfo.setCnpjEmitente("Notas Validadadas Com XML enviado");
			xmlinfo.setCnpjDestinatario("1");
			xmlinfo.setNumero(0);
			xmlinfo.setId("12345678901234567890123456789012345678901234");
			entries.add(xmlinfo);
			for (String cnpj : cnpjabbott) {
				XMLInfo xmlinfo1 = new XMLInfo();
				xmlinfo1.setCnpjEmitente(cnpj);
				xmlinfo1.setCnpjDestinatario("");
				xmlinfo1.setNumero(0);
				xmlinfo1.setId("12345678901234567890123456789012345678901234");
				entries.add(xmlinfo1);
			}
			ExcelDocumentGenerator gen = new ExcelDocumentGenerator(headerdata, entries);
			gen.create();
			return gen.generatePDF();
		}
		return null;
	}

	@Override
	public File createZipFile(Vector<String> cnpjsemit,Vector<String> cnpjsdest,Date d1,Date d2,
			Hashtable<String, String> props) throws RemoteException {
		try {
			// Failures are rethrown with the original exception's cause attached, not the
			// exception itself.
			return extractor.process(cnpjsemit,cnpjsdest,d1,d2,props);
		} catch (Exception e) {
			throw new RemoteException(e.getLocalizedMessage(), e.getCause());
		}
	}

	@Override
	public byte[] downloadFile(File file) throws RemoteException {
		byte[] buffer;
		try {
			// only what createZipFile and createRelatorio write: their folders, the temporary
			// folder of the spreadsheets and the quantitative workbook
			String caminho = file.getCanonicalPath();
			// Canonical paths resolve "..", so only the real location is compared. The separator
			// is appended to each folder so that a sibling folder with the same prefix does not
			// match: with folder C:\out, the file C:\output\x fails because its path does not
			// start with "C:\out\".
			boolean permitido = caminho.equals(new File("C:\\workbook.xls").getCanonicalPath());
			for (String pasta : new String[] {Configurator.getOutputdir(), Configurator.getPDFPath(), Configurator.getRetorno(), System.getProperty("java.io.tmpdir")}) {
				permitido |= caminho.startsWith(new File(pasta).getCanonicalPath() + File.separator);
			}
			if(!permitido){
				return null;
			}
			// Waits in half-second steps, with no upper limit, until the file exists and is not
			// empty, because report files may still be in progress when the client asks for them.
			while(!file.exists() || file.length()==0){
				Thread.sleep(500);
			}
			buffer = new byte[(int) file.length()];
			BufferedInputStream input;
			input = new BufferedInputStream(new FileInputStream(file.getAbsolutePath()));
			input.read(buffer, 0, buffer.length);
			input.close();
			return buffer;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the companies in the stored order of the user's recent-CNPJ list, or an empty list
	 * when the user has none.
	 */
	@Override
	public List<Empresa> empresasLFU(String login) throws RemoteException {
		daoluf.clean();
		daoEmp.clean();
		List<Empresa> lista = new ArrayList<Empresa>();
		EmpresaLFU empresasluf = daoluf.findEntity(login);
		if(empresasluf!=null){
			Vector<String> cnpjs = empresasluf.getCnpjs();
			for (String cnpj : cnpjs) {
				Empresa emp = daoEmp.findEntity(cnpj);
				lista.add(emp);
			}
			return lista;
		}else {
			return lista;
		}
	}

	/**
	 * While the list has sizeLFU entries or fewer, the CNPJ is appended if absent. Once it has
	 * more, the last entry is dropped and the CNPJ is put first, without a duplicate check.
	 * Example: with 30 entries, the next new CNPJ makes 31; from then on each call drops one entry
	 * and inserts one, so the size stays at 31.
	 */
	@Override
	public void registerEmpresaLFU(final String login,Empresa emp)throws RemoteException {
		daoluf.clean();
		EmpresaLFU empresasluf = daoluf.findEntity(login);
		boolean isnew = false;
		if(empresasluf==null){
			empresasluf = new EmpresaLFU();
			empresasluf.setLogin(login);
			empresasluf.setCnpjs(new Vector<String>());
			isnew = true;
		}
		Vector<String> empresascnpj = empresasluf.getCnpjs();
		if(empresascnpj.size()>sizeLFU){
			//remove o ultimo
			empresascnpj.remove(empresascnpj.size()-1);
			empresascnpj.insertElementAt(emp.getCnpj(), 0);
		}else {
			if(!empresascnpj.contains(emp.getCnpj()))
			 empresascnpj.add(emp.getCnpj());
		}
		empresasluf.setCnpjs(empresascnpj);
		if(isnew){
			daoluf.saveEntity(empresasluf);
		}else {
			daoluf.updateEntity(empresasluf);
		}
		daoluf.flush();
		
	}

	/**
	 * The params argument is not read. TIPO 0 selects the company type searched here; matching
	 * works as in genericCall's company searches.
	 */
	@Override
	public synchronized List<Empresa> findEmpresa(String cnpj, String razaosocial,
			Hashtable<String, Object> params) throws RemoteException {
		if(entitymanager==null || !entitymanager.isOpen()){
			entitymanager = createEntityManager();
		}
		entitymanager.clear();
		String sql = new StringBuilder("SELECT * FROM EMPRESA WHERE LOWER(CNPJ) LIKE '%")
		.append(cnpj.toLowerCase().replace("'", "''"))
		.append("%' AND LOWER(NOME) LIKE '%")
		.append(razaosocial.toLowerCase().replace("'", "''")).append("%' AND TIPO = 0").toString();
		MyLogger.getLog().info(new StringBuilder("Query findEmpresa: ").append(sql).toString());
		Query q = entitymanager.createNativeQuery(sql, Empresa.class);
		return q.getResultList();
	}

	/**
	 * Unlike the XMLInfo overload, failures of a listener are dropped without logging.
	 */
	@Override
	public void notifyListeners(OpClientLog log) throws RemoteException {
		for (ListenerXMLInfo lis : listeners) {
			try {
				lis.notifyEvent(log);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void notifyListeners(TTIEvent event) throws RemoteException {
		for (ListenerXMLInfo lis : listeners) {
			try {
				lis.notifyEvent(event);
			} catch (Exception e) {
			}
		}
		
	}
	
	/**
	 * Exported as a remote callback for each downloader that initXMLDownloader creates. Every
	 * event is forwarded to all registered listeners. A captcha event is first matched to its
	 * XMLInfo under the manager's lock, because it uses the shared entitymanager.
	 */
	public class XMLDownloaderListener implements TTIEventListener {

		@Override
		public void processEvent(TTIEvent event) throws RemoteException {
			try {
				if (event instanceof NewCaptchaEvent) synchronized (TTIRecManagerImpl.this) {
					NewCaptchaEvent captchaevent = (NewCaptchaEvent) event;
					String keyxml = captchaevent.getKeyxml();
					if (!keyxml.startsWith("NFe")) {
						// Adds the "NFe" prefix when it is missing, so the lookup uses the same id
						// form as stored records.
						keyxml = new StringBuilder("NFe").append(keyxml).toString();
					}
					if(entitymanager==null || !entitymanager.isOpen()){
						entitymanager = createEntityManager();
					}
					XMLInfo entity = entitymanager.find(XMLInfo.class, keyxml);
					if (entity != null) {
						if (captchaevent.getFilepatcha().contains("XML baixado com sucesso!")) {
							entity.setAttachedFile3("baixado do porta da SEFAz".getBytes());
							// Reads the fixed file XML_FILE. When its text contains both markers,
							// the event's message is replaced before the event is forwarded to
							// clients.
							String xml = ReadFile.readFile(XML_FILE);
							if (xml.contains("O CNPJ ou CPF") && xml.contains("download")) {
								captchaevent.setFilepatcha("Certificado digital não valido para baixar o XML");
							}
						}
						// refresh reloads the entity's state from the database.
						entitymanager.refresh(entity);
					}
				}
			} catch (Exception e) {
				MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
			}
			notifyListeners(event);
		}

	}
	/**
	 * Fixed path read by XMLDownloaderListener after a reported successful download.
	 */
	private static String XML_FILE = "C:\\xml_prot.xml";
}
