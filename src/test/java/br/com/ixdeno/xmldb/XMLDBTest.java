/*
 * Tests of the XML database through the server started by Servidor.iniciar and the querier.
 * Documents are received by writing sample NF-e into entrada and waiting until they are VALIDADA
 * (receber), then checked three ways: the XMLDBInfo rows, the eXist connector's XPath search and
 * the manager's findXML. The import tests fill the XMLInfo and XMLDBInfo tables of a MariaDB on
 * localhost, run ImportToXMLDB in a separate JVM and read EMAILID back. The tool writes into
 * EMAILID the name of the resource it stored, so that column links each source row to its document
 * in eXist. Numbers 5001 to 5009 keep each test's keys apart.
 */
package br.com.ixdeno.xmldb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.ixdeno.cterec.Servidor;
import br.com.ixdeno.cterec.manager.TTIRecManager;
import br.com.ixdeno.cterec.persistence.XMLDBInfo;
import br.com.ixdeno.cterec.persistence.XMLInfo;
import br.com.ixdeno.cterec.persistence.XMLInfo.ESTADO_XML;
import br.com.ixdeno.cterec.util.Configurator;
import br.com.ixdeno.sefaz.persistence.dao.DaoFactory;
import br.com.ixdeno.sefaz.querier.QuerierRemoteImpl;
import br.com.ixdeno.xmldb.exist.XMLDBConnectorExits;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xmldb.api.DatabaseManager;

/**
 * The XML database: the eXist host of conf/exist, documents stored on receipt, the client's XPath
 * search, the key listing and the import from a MySQL (MariaDB) database.
 */
public class XMLDBTest {

	/** The -xml configuration of ImportToXMLDB and the MariaDB it names (README). */
	private static final String MYSQL_XML = "../../conf/configuracao-mysql.xml";
	/**
	 * Both import tests use this database with user and password ttirec.
	 */
	private static final String MYSQL_URL = "jdbc:mysql://localhost:3306/ttirec";
	private static TTIRecManager mag;

	@BeforeAll
	public static void iniciar() throws Exception {
		mag = Servidor.iniciar();
		if (QuerierRemoteImpl.getQuerierReference() == null) {
			QuerierRemoteImpl.main(null);
		}
	}

	@Test
	public void nfeRecebidaGuardadaUmaVez() throws Exception {
		String id = receber(5001);
		// the validator saved it again and a client asks to query it again: both are skipped
		mag.reprocess(id);
		List<?> linhas = DaoFactory.createDAO(XMLDBInfo.class).createQuery("SELECT x FROM XMLDBInfo x WHERE x.keyXml = '" + id + "'").getResultList();
		assertEquals(1, linhas.size());
		XMLDBInfo linha = (XMLDBInfo) linhas.get(0);
		assertEquals(linha.getId(), linha.getXindiceId());
		// The XPath selects infNFe by its Id attribute, so exactly one stored document must match
		// the received key.
		Vector<XMLDBInfo> achados = new XMLDBConnectorExits().findXMLDocument(null, null, "//nfe:infNFe[@Id='" + id + "']");
		assertEquals(1, achados.size());
		assertEquals(linha.getId(), achados.get(0).getId());
	}

	@Test
	public void findXMLPorXPathDaTabelaDoCliente() throws Exception {
		String id = receber(5002);
		// A second document gives the search a candidate that it has to leave out.
		receber(5003);
		Hashtable<String, String> tabela = new Hashtable<String, String>();
		// Each value names a getter chain from TNFe down to a field, followed by the value to
		// compare with.
		tabela.put("emitente", "br.com.ixdeno.versao200.TNFe$getInfNFe$getEmit$getXNome[.'%igual%''DISTRIBUIDORA EXEMPLO LTDA']");
		tabela.put("numero", "br.com.ixdeno.versao200.TNFe$getInfNFe$getIde$getNNF[.'%igual%''5002']");
		Vector<XMLInfo> achados = mag.findXML("11222333000181", tabela);
		assertEquals(1, achados.size());
		assertEquals(id, achados.get(0).getId());

		// both fields must match
		tabela.put("emitente", "br.com.ixdeno.versao200.TNFe$getInfNFe$getEmit$getXNome[.'%igual%''OUTRA EMPRESA']");
		assertEquals(0, mag.findXML("11222333000181", tabela).size());
	}

	@Test
	public void mainListaAsChavesGuardadas() throws Exception {
		String id = "NFe" + Servidor.chave("nfe", 5004);
		new XMLDBConnectorExits().saveXMLDocument(id, Servidor.documento("nfe", 5004), null);
		PrintStream antes = System.out;
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		// main prints the stored keys to standard output, so the output is captured and then
		// restored in the finally block, even if main throws.
		System.setOut(new PrintStream(saida, true));
		try {
			XMLDBConnectorExits.main(new String[] {"-xml", Servidor.XML});
		} finally {
			System.setOut(antes);
		}
		assertTrue(saida.toString().contains(id), saida.toString());
	}

	@Test
	public void importToXMLDBCopiaDoMySQL() throws Exception {
		String nfe = "NFe" + Servidor.chave("nfe", 5005), cte = "CTe" + Servidor.chave("cte", 5006), antiga = "NFe" + Servidor.chave("nfe", 5007);
		try (Connection c = DriverManager.getConnection(MYSQL_URL, "ttirec", "ttirec"); Statement s = c.createStatement()) {
			// The tables are created if missing and then emptied, so rows from earlier runs do not
			// count.
			s.execute("CREATE TABLE IF NOT EXISTS XMLInfo (ID VARCHAR(255) PRIMARY KEY, XMLSTRING LONGTEXT, DATARECEBIDA DATETIME, EMAILID VARCHAR(255))");
			s.execute("CREATE TABLE IF NOT EXISTS XMLDBInfo (ID VARCHAR(255) PRIMARY KEY, XINDICEID VARCHAR(255), KEYXML VARCHAR(255), FILENAME VARCHAR(255))");
			s.execute("DELETE FROM XMLInfo");
			s.execute("DELETE FROM XMLDBInfo");
			// documents inside the text of an e-mail: only the nfeProc / cteProc is stored
			inserir(c, nfe, "Segue a nota\n" + Servidor.documento("nfe", 5005) + "\nAtt.", null, 0);
			inserir(c, cte, "Segue o conhecimento\n" + Servidor.documento("cte", 5006), null, 0);
			// already in the XML database: skipped, EMAILID left as it was
			inserir(c, antiga, Servidor.documento("nfe", 5007), "anterior", 1);
			// A row whose KEYXML is this key marks the document as already in the XML database.
			s.execute("INSERT INTO XMLDBInfo (ID, XINDICEID, KEYXML) VALUES ('x5007.xml', 'x5007.xml', '" + antiga + "')");

			// The tool runs in its own JVM with the test classpath, and its output goes to
			// importacao.log for diagnosis.
			Process imp = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
					"br.com.ixdeno.cterec.tool.ImportToXMLDB", "-xml", MYSQL_XML)
					.redirectErrorStream(true).redirectOutput(new File("importacao.log")).start();
			try {
				// Waits until both rows have an EMAILID or the process has died, then stops the
				// process in every case.
				Servidor.aguardar(() -> emailId(c, nfe) != null && emailId(c, cte) != null || !imp.isAlive(), 120);
			} finally {
				imp.destroy();
			}
			// The stored resources are read straight from eXist, named by each row's EMAILID.
			org.xmldb.api.base.Collection col = DatabaseManager.getCollection(Configurator.urlXMLDB(), "admin", "");
			for (String id : new String[] {nfe, cte}) {
				String doc = emailId(c, id);
				assertNotNull(doc, id + " not imported, see target/ttirec/importacao.log");
				ResultSet r = s.executeQuery("SELECT KEYXML FROM XMLDBInfo WHERE ID = '" + doc + "'");
				assertTrue(r.next());
				assertEquals(id, r.getString(1));
				String xml = col.getResource(doc).getContent().toString();
				assertTrue(xml.startsWith(id.startsWith("NFe") ? "<nfeProc" : "<cteProc") && xml.contains(id), xml);
			}
			assertEquals("anterior", emailId(c, antiga));
		}
	}

	@Test
	public void importToXMLDBTerminaQuandoNaoHaMaisLinhas() throws Exception {
		String nfe = "NFe" + Servidor.chave("nfe", 5008), semXml = "NFe" + Servidor.chave("nfe", 5009);
		try (Connection c = DriverManager.getConnection(MYSQL_URL, "ttirec", "ttirec"); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE IF NOT EXISTS XMLInfo (ID VARCHAR(255) PRIMARY KEY, XMLSTRING LONGTEXT, DATARECEBIDA DATETIME, EMAILID VARCHAR(255))");
			s.execute("CREATE TABLE IF NOT EXISTS XMLDBInfo (ID VARCHAR(255) PRIMARY KEY, XINDICEID VARCHAR(255), KEYXML VARCHAR(255), FILENAME VARCHAR(255))");
			s.execute("DELETE FROM XMLInfo");
			s.execute("DELETE FROM XMLDBInfo");
			inserir(c, nfe, Servidor.documento("nfe", 5008), null, 1);
			inserir(c, semXml, null, null, 0);
			// every row copied or marked once, then the run ends
			Process imp = Servidor.java("", "importacao2.log", "br.com.ixdeno.cterec.tool.ImportToXMLDB", "-xml", MYSQL_XML);
			// waitFor gives true only if the process has ended within 90 s.
			assertTrue(imp.waitFor(90, TimeUnit.SECONDS), "still running, see target/ttirec/importacao2.log");
			assertNotNull(emailId(c, nfe));
			// A row with a null XMLSTRING is marked "NAO TEM" instead of being imported.
			assertEquals("NAO TEM", emailId(c, semXml));
		}
		// a driver it has no query for (H2): the failing pass is not repeated forever
		Process h2 = Servidor.java("", "importacao3.log", "br.com.ixdeno.cterec.tool.ImportToXMLDB", "-xml", Servidor.XML);
		assertTrue(h2.waitFor(90, TimeUnit.SECONDS), "still running, see target/ttirec/importacao3.log");
	}

	private static void inserir(Connection c, String id, String xml, String emailId, int dias) throws Exception {
		// DATARECEBIDA is NOW() shifted by dias days; 0 gives the current time.
		PreparedStatement p = c.prepareStatement("INSERT INTO XMLInfo (ID, XMLSTRING, EMAILID, DATARECEBIDA) VALUES (?, ?, ?, NOW() + INTERVAL ? DAY)");
		p.setString(1, id);
		p.setString(2, xml);
		p.setString(3, emailId);
		p.setInt(4, dias);
		p.executeUpdate();
		p.close();
	}

	private static String emailId(Connection c, String id) {
		// Exceptions are rethrown unchecked so this can be called inside the condition lambda
		// passed to Servidor.aguardar.
		try (Statement s = c.createStatement(); ResultSet r = s.executeQuery("SELECT EMAILID FROM XMLInfo WHERE ID = '" + id + "'")) {
			return r.next() ? r.getString(1) : null;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Drops the sample NF-e numbered n in pastaentrada and waits for its validation; its XMLInfo id. */
	private static String receber(int n) throws Exception {
		String id = "NFe" + Servidor.chave("nfe", n);
		Files.write(Paths.get("entrada/nfe" + n + ".xml"), Servidor.documento("nfe", n).getBytes("UTF-8"));
		Servidor.esperar(id, ESTADO_XML.VALIDADA, 40);
		return id;
	}
}
