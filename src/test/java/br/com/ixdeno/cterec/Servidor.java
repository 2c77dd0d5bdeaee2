package br.com.ixdeno.cterec;

import br.com.ixdeno.cterec.launch.Launcher;
import br.com.ixdeno.cterec.manager.TTIRecManager;
import br.com.ixdeno.cterec.persistence.XMLInfo;
import br.com.ixdeno.cterec.persistence.XMLInfo.ESTADO_XML;
import br.com.ixdeno.cterec.tool.CreateDBRec;
import br.com.ixdeno.cterec.util.Configurator;
import br.com.ixdeno.sefaz.persistence.dao.DAO;
import br.com.ixdeno.sefaz.persistence.dao.DaoFactory;
import br.com.ixdeno.sefaz.security.WrapperPasswordManager;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

/**
 * Brings the server up once per test JVM, in the working directory target/ttirec, the way the
 * README does: the test certificate, a fresh database from CreateDBRec, the eXist host, then
 * Launcher -rmiregistry; and PopulateDB in its own process, which takes minutes.
 */
public class Servidor {

	public static final String XML = "../../conf/configuracao.xml";
	private static TTIRecManager manager;
	public static Process populateDB;

	public static synchronized TTIRecManager iniciar() throws Exception {
		if (manager == null) {
			if (!new File("certificado.pfx").exists()) {
				new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-storetype", "PKCS12",
						"-keystore", "certificado.pfx", "-storepass", "ttirec", "-keypass", "ttirec", "-alias", "certificado",
						"-keyalg", "RSA", "-dname", "CN=TTIRec teste").inheritIO().start().waitFor();
			}
			new WrapperPasswordManager().savePassword("certificado.pfx", "ttirec");
			for (String f : new String[] {"db", "exist", "eventos", "canceladas.txt"}) {
				apagar(new File(f));
			}
			for (String pasta : new String[] {"entrada", "pdf", "saida", "retorno", "autorizadas", "outras", "rejeitadas"}) {
				new File(pasta).mkdirs();
			}
			for (ResourceBundle b : new ResourceBundle[] {Configurator.bundleval, Configurator.bundlerej}) {
				for (String cnpj : b.keySet()) {
					new File(b.getString(cnpj)).mkdirs();
				}
			}
			CreateDBRec.main(new String[] {"-xml", XML});
			iniciarExist();
			Launcher.main(new String[] {"-rmiregistry"});
			manager = (TTIRecManager) LocateRegistry.getRegistry("localhost", Registry.REGISTRY_PORT).lookup("ttirec");
			populateDB = java("", "populatedb.log", "br.com.ixdeno.cterec.tool.PopulateDB");
		}
		return manager;
	}

	/**
	 * The README's eXist host (JettyStart with conf/exist), eXist's Quartz 2 ahead of the project's
	 * Quartz 1, before the server: its XML database connectors connect once, when it starts. Ready
	 * when port 8080 opens.
	 */
	private static void iniciarExist() throws Exception {
		String conf = new File("../../conf/exist").getCanonicalPath();
		Process p = java(new File("../exist/quartz-2.3.2.jar").getCanonicalPath() + File.pathSeparator, "exist.log",
				"org.exist.jetty.JettyStart", conf + "/enabled-jetty-configs", conf + "/conf.xml");
		for (int i = 0; i < 480 && p.isAlive(); i++) {
			try (Socket s = new Socket("localhost", 8080)) {
				return;
			} catch (IOException e) {
				Thread.sleep(250);
			}
		}
		throw new IllegalStateException("eXist did not start, see target/ttirec/exist.log");
	}

	/**
	 * A main of the test classpath in a child JVM, stopped when the tests end.
	 */
	public static Process java(String classpathAntes, String log, String... mainEArgs) throws IOException {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Dh2.bindAddress=127.0.0.1", "-cp", classpathAntes + System.getProperty("java.class.path")));
		cmd.addAll(Arrays.asList(mainEArgs));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(log)).start();
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		return p;
	}

	/**
	 * The sample NF-e (nfeProc) or CT-e (cteProc) of src/test/resources/xml with the document number
	 * changed, so its key is new and its check digit right. The key is chave(tipo, numero).
	 */
	public static String documento(String tipo, int numero) throws Exception {
		String xml = new String(Servidor.class.getResourceAsStream("/xml/" + tipo + ".xml").readAllBytes(), "UTF-8");
		String antiga = xml.substring(xml.indexOf("Id=\"") + 7, xml.indexOf("Id=\"") + 51);
		String nova = chave(tipo, numero);
		return xml.replace(antiga, nova).replace("<cDV>" + antiga.charAt(43) + "</cDV>", "<cDV>" + nova.charAt(43) + "</cDV>")
				.replaceFirst("<(nNF|nCT)>\\d+<", "<$1>" + numero + "<");
	}

	public static String chave(String tipo, int numero) {
		String c = ("nfe".equals(tipo) ? "3512031122233300018155001" : "3512031122233300018157001")
				+ String.format("%09d", numero) + ("nfe".equals(tipo) ? "110203040" : "187654321");
		int soma = 0;
		for (int i = 42, peso = 2; i >= 0; i--, peso = peso == 9 ? 2 : peso + 1) {
			soma += (c.charAt(i) - '0') * peso;
		}
		int dv = 11 - soma % 11;
		return c + (dv >= 10 ? 0 : dv);
	}

	/**
	 * The stored XMLInfo once it is in estado (stored at all, when estado is null), polled for up to
	 * segundos.
	 */
	public static XMLInfo esperar(String id, ESTADO_XML estado, int segundos) throws Exception {
		DAO<XMLInfo> dao = DaoFactory.createDAO(XMLInfo.class);
		XMLInfo info = null;
		for (int i = 0; i < segundos * 4; i++) {
			dao.clean();
			info = dao.findEntity(id);
			if (info != null && (estado == null || estado == info.getEstado())) {
				return info;
			}
			Thread.sleep(250);
		}
		throw new AssertionError(id + ": " + (info == null ? "not stored" : info.getEstado()));
	}

	/**
	 * Polls condicao for up to segundos; fails when it never holds.
	 */
	public static void aguardar(Callable<Boolean> condicao, int segundos) throws Exception {
		for (int i = 0; i < segundos * 4 && !condicao.call(); i++) {
			Thread.sleep(250);
		}
		if (!condicao.call()) {
			throw new AssertionError("timeout");
		}
	}

	public static void apagar(File f) {
		File[] filhos = f.listFiles();
		if (filhos != null) {
			for (File filho : filhos) {
				apagar(filho);
			}
		}
		f.delete();
	}
}
