/*
 * Stores NF-e XML in an eXist collection through the XML:DB API and keeps a JPA mapping
 * (XMLDBInfo) from each business key to the resource id. Each constructor opens the collection
 * once and creates the DAOs. The store and query methods share that collection, which is null if
 * connecting failed. saveXMLDocument writes a document only for a key with no mapping yet. The
 * find methods run XPath queries with the nfe prefix bound and turn hits into ids or mapping rows,
 * which extractXMLInfo then resolves to XMLInfo entities.
 */
package br.com.ixdeno.xmldb.exist;

import br.com.ixdeno.cterec.persistence.XMLDBInfo;
import br.com.ixdeno.cterec.persistence.XMLInfo;
import br.com.ixdeno.cterec.util.Configurator;
import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.persistence.dao.DAO;
import br.com.ixdeno.sefaz.persistence.dao.DaoFactory;
import br.com.ixdeno.sefaz.util.MainParameters;
import br.com.ixdeno.xmldb.XMLDBInterfaceProvider;
import br.com.ixdeno.xmldb.XMLDBProviderFactory;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;

import org.exist.xmldb.EXistResource;
import org.exist.xmldb.RemoteXMLResource;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xmldb.api.DatabaseManager;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Database;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.ResourceIterator;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.modules.XMLResource;
import org.xmldb.api.modules.XPathQueryService;

public class XMLDBConnectorExits implements XMLDBInterfaceProvider{
	/**
	 * Read only by main2.
	 */
	private static String DEFAULT_URL = "xmldb:exist://localhost:8080/exist/xmlrpc";

	private String urlConnection;

	private Collection collection;

	private DAO<XMLInfo> daoInfo;

	private DocumentBuilderFactory factory ;
	private DAO<XMLDBInfo> daoX;


	public XMLDBConnectorExits(String urlConnection){
		this.urlConnection=urlConnection;
		collection=createConnection();
		daoX = DaoFactory.createDAO(XMLDBInfo.class);
		daoInfo=DaoFactory.createDAO(XMLInfo.class);
		this.factory=DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
	}

	/**
	 * Same setup as the other constructor, but the URL comes from Configurator.
	 */
	public XMLDBConnectorExits(){
		this.urlConnection=Configurator.urlXMLDB();
		collection=createConnection();
		daoX = DaoFactory.createDAO(XMLDBInfo.class);
		daoInfo=DaoFactory.createDAO(XMLInfo.class);
		this.factory=DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
	}

	/**
	 * Loads the eXist driver by class name, registers a new Database instance on each call, and
	 * opens the collection as admin. The password comes from Configurator, with a built-in default
	 * if that throws. Any failure is logged and returns null.
	 */
	private Collection  createConnection(){
		try{
			String senha=null;
			try{
				senha=Configurator.senhaXMLDB();
			}catch (Exception e) {
				senha="CHANGE_ME";
			}
			String driver = "org.exist.xmldb.DatabaseImpl";
			@SuppressWarnings("unchecked")
			Class cl = Class.forName(driver);

			Database database = (Database)cl.newInstance();
			database.setProperty("create-database", "true");
			database.setProperty("user", "admin");
			database.setProperty("password", senha);
			DatabaseManager.registerDatabase(database);
			return DatabaseManager.getCollection(this.urlConnection,"admin",senha);
		}catch (Exception e) {
			e.printStackTrace();
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(),e);
		}
		return null;
	}

	/**
	 * True when at least one XMLDBInfo row holds this key.
	 */
	private boolean isInXMLDB(String keyxml) {
		String sql="SELECT a FROM XMLDBInfo as a WHERE A.keyXml=:keyxml";
		javax.persistence.Query query = daoX.createQuery(sql);
		query.setParameter("keyxml", keyxml);
		@SuppressWarnings("unchecked")
		List<XMLDBInfo> result = query.getResultList();
		if(result.size()!=0){
			return true;
		}else{
			return false;
		}

	}

	/**
	 * A key that is already mapped is logged and returns null without a write. Otherwise the
	 * resource is created with a null id so that the database assigns one. That id is then saved
	 * as both id and xindiceId next to the key; an existing row with that id is repointed to this
	 * key instead. Returns the assigned id.
	 */
	@Override
	public String saveXMLDocument(String id, String xml, Hashtable<String, String> prop) throws Exception {
		if(isInXMLDB(id)){
			MyLogger.getLog().info("Skiping XML document:"+id);
			return null;
		}else{
			MyLogger.getLog().info("Saving XML document:"+id);
			XMLResource document = (XMLResource) collection.createResource(null, "XMLResource");
			document.setContent(xml);
			collection.storeResource(document);
			System.out.println(document.getId());

			XMLDBInfo exists= daoX.findEntity(document.getId());
			if(exists==null){
				XMLDBInfo info = new XMLDBInfo();
				info.setId(document.getId());
				info.setXindiceId(document.getId());
				info.setKeyXml(id);
				daoX.saveEntity(info);
			}else{
				exists.setKeyXml(id);
				exists.setXindiceId(document.getId());
				daoX.updateEntity(exists);
			}

			return document.getId();
		}

	}

	/**
	 * Returns the key that parseXMLResult extracts from each hit, skipping hits for which it
	 * returns null.
	 */
	public Vector<String> findXMLDocumentNative(String tagname,String value,String query) throws Exception {
		Vector<String> infos= new Vector<String>();
		XPathQueryService service = (XPathQueryService) this.collection.
		getService("XPathQueryService", "2.0");
		
		// The query strings built elsewhere use this "nfe" prefix, so it must be bound here for
		// them to resolve.
		service.setNamespace("nfe", "http://www.portalfiscal.inf.br/nfe");
		ResourceSet resultSet = service.query(query);
		ResourceIterator results=  resultSet.getIterator();

		while (results.hasMoreResources()) {
			Resource res = results.nextResource();
			String xindiceID=parseXMLResult(res.getContent().toString());
			if(xindiceID!=null){
				infos.add(xindiceID);
			}

		}

		return infos;
	}


	/**
	 * Matches each hit to its XMLDBInfo by the remote document id, so the collection must be a
	 * remote one. Hits with no mapping row are dropped. Several hits in one document add that row
	 * once per hit.
	 */
	@Override
	public Vector<XMLDBInfo> findXMLDocument(String tagname,String value,String query) throws Exception {
		Vector<XMLDBInfo> infos= new Vector<XMLDBInfo>();
		XPathQueryService service = (XPathQueryService) this.collection.
		getService("XPathQueryService", "2.0");

		service.setNamespace("nfe", "http://www.portalfiscal.inf.br/nfe");
		ResourceSet resultSet = service.query(query);
		ResourceIterator results=  resultSet.getIterator();

		while (results.hasMoreResources()) {
			Resource res = results.nextResource();

			RemoteXMLResource remoteResource= (RemoteXMLResource) res;
			System.out.println("********** id: "+remoteResource.getDocumentId());

			System.out.println(res.getContent() + "\n");

			XMLDBInfo xmldbinfo=daoX.findEntity(remoteResource.getDocumentId());
			if(xmldbinfo!=null){
				System.out.println(xmldbinfo.getKeyXml());
				// Refreshes the entity from the database before returning it.
				daoX.reLoadEntity(xmldbinfo);
				infos.add(xmldbinfo);
			}

		}

		return infos;
	}

	/**
	 * Reads the key attribute in the query-result namespace from the root element. A root named
	 * "result" holds a boolean, and the key is returned only when that text is "true" in any case.
	 * Parse errors and a missing attribute print a stack trace and return null.
	 */
	public String parseXMLResult(String xml){
		try{
			Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));

			Node node = doc.getFirstChild();
			String xindiceid=node.getAttributes().getNamedItemNS("http://xml.apache.org/xindice/Query", "key").getNodeValue();
			if( node.getLocalName().equals("result")){
				Boolean result=Boolean.valueOf(node.getTextContent());
				if(!result)
					return null;
				else{
					return xindiceid;
				}
			}else{
				return xindiceid;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Looks up XMLInfo by each row's keyXml and skips missing entities and ones already present by
	 * equals, so each entity appears once.
	 */
	public Vector<XMLInfo> extractXMLInfo(Vector<XMLDBInfo> xindices){
		Vector<XMLInfo> infos= new Vector<XMLInfo>();
		for (XMLDBInfo xindice : xindices) {
			XMLInfo info =daoInfo.findEntity(xindice.getKeyXml());
			if(info!=null)
				if(!infos.contains(info))
					infos.add(info);
		}
		return infos;

	}

	/**
	 * Deletes every resource holding an nfe:NFe element by its id. The first error is printed and
	 * ends the loop.
	 */
	public void removeAll(){
		try {
			Vector<String> infos= findXMLDocumentNative(null, null, "//nfe:NFe");
			for (String info : infos) {
				System.out.println(info);
				Resource document=  collection.getResource(info);
				collection.removeResource(document);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prints one resource. args[0] is appended to DEFAULT_URL as the collection path and args[1]
	 * names the resource, so both are required. The finally block frees the resource and closes
	 * the collection even if reading fails.
	 */
	public static void main2(String[] args) throws Exception {
		// initialize database driver
		String driver = "org.exist.xmldb.DatabaseImpl";
		@SuppressWarnings("unchecked")
		Class cl = Class.forName("org.exist.xmldb.DatabaseImpl");
		Database database = (Database)cl.newInstance();
		database.setProperty("create-database", "true");
		DatabaseManager.registerDatabase(database);
		Collection col = null;
		XMLResource res = null;

		try {
			col = DatabaseManager.getCollection(
					DEFAULT_URL + args[0]);
			col.setProperty("indent", "no");

			res = (XMLResource)col.getResource(args[1]);

			if(res == null) {
				System.out.println("document not found!");
			} else {
				System.out.println(res.getContent());
			}
		} finally {
			//don't forget to cleanup
			if(res != null) {
				try { ((EXistResource)res).freeResources(); } catch(Exception xe) {xe.printStackTrace();}
			}

			if(col != null) {
				try { col.close(); } catch(Exception xe) {xe.printStackTrace();}
			}
		}
	}

	/**
	 * Passes the arguments to MainParameters, then prints the key of each mapped nfe:infNFe hit.
	 */
	public static void main(String[] args) {
		MainParameters.processArguments(args);
		XMLDBInterfaceProvider conn=XMLDBProviderFactory.createProvider();

		try {
			Vector<XMLDBInfo> infos = conn.findXMLDocument(null, null, "//nfe:infNFe");
			for(XMLDBInfo info:infos){
				System.out.println(info.getKeyXml());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
