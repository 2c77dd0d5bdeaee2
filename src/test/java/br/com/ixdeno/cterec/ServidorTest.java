/*
 * Drives the running server the way a remote client does: the TTIRecManager stub from
 * Servidor.iniciar is fetched once in @BeforeAll and shared by every test, while DAOs from
 * DaoFactory read and write the same database directly to seed rows or check what a remote call
 * stored. Tests are ordered by @Order; only empresasPorRMI carries one, so JUnit runs it before
 * all the unannotated tests. Several assertions rely on rows the setup tools wrote (the admin
 * user, the first e-mail account, two allowed CNPJs) and on rows that earlier tests leave behind.
 */
package br.com.ixdeno.cterec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.ixdeno.cterec.cache.EmpresaCache;
import br.com.ixdeno.cterec.manager.PersistenceControler;
import br.com.ixdeno.cterec.manager.TTIRecManager;
import br.com.ixdeno.cterec.persistence.CNPJRelation;
import br.com.ixdeno.cterec.persistence.Diretorios;
import br.com.ixdeno.cterec.persistence.Emails;
import br.com.ixdeno.cterec.persistence.Empresa;
import br.com.ixdeno.cterec.persistence.OpClientLog;
import br.com.ixdeno.cterec.persistence.SMTPInfo;
import br.com.ixdeno.cterec.persistence.Usuario;
import br.com.ixdeno.cterec.persistence.XMLDBInfo;
import br.com.ixdeno.cterec.persistence.XMLInfo;
import br.com.ixdeno.cterec.tool.CreateUser;
import br.com.ixdeno.cterec.util.CNPJRelationManager;
import br.com.ixdeno.sefaz.persistence.dao.DAO;
import br.com.ixdeno.sefaz.persistence.dao.DaoFactory;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The setup tools, the start of the server and its plain remote calls, through the registry as
 * the desktop client and the cterec.test clients call them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ServidorTest {

	/**
	 * Registry stub for "ttirec"; Servidor caches it, so every test class in the JVM gets this
	 * same object.
	 */
	private static TTIRecManager mag;

	@BeforeAll
	public static void iniciar() throws Exception {
		// Servidor.iniciar is synchronized and builds the server only on its first call; later
		// calls return the cached stub.
		mag = Servidor.iniciar();
	}

	@Test
	public void ferramentasCriamBancoEUsuarios() throws Exception {
		// These rows come from CreateDBRec, which ran inside Servidor.iniciar; they are read
		// through the DAO, not over RMI.
		Usuario admin = DaoFactory.createDAO(Usuario.class).findEntity("admin");
		assertEquals("Acme Sistemas", admin.getNome());
		assertEquals("pop.gmail.com", DaoFactory.createDAO(Emails.class).listAllElements().get(0).getServidorpop3());

		// Runs with the shared configuration file; the assertions below expect it to create acme
		// with the password CHANGE_ME and exactly two CNPJs.
		CreateUser.main(new String[] {"-xml", Servidor.XML});
		Usuario acme = mag.findUser("acme", "CHANGE_ME");
		assertEquals("acme", acme.getLogin());
		String[] cnpjs = acme.getCnpjs();
		// Sorting makes the comparison independent of the order in which the CNPJs were stored.
		Arrays.sort(cnpjs);
		assertArrayEquals(new String[] {"12345678000195", "98765432000198"}, cnpjs);
	}

	@Test
	public void createUserTomaASenhaDaConfiguracao() throws Exception {
		// Set only around this one call and cleared in finally, so no later CreateUser run in this
		// JVM picks up the override.
		System.setProperty("createuser.senha", "outra");
		try {
			CreateUser.main(new String[] {"-xml", Servidor.XML});
		} finally {
			System.clearProperty("createuser.senha");
		}
		// Finding acme by the new password shows that the rerun updated the existing user rather
		// than adding a second one.
		assertEquals("outra", mag.findUser("acme", "outra").getSenha());
	}

	@Test
	public void launcherPublicaAgendaEVigiaPasta() throws Exception {
		// Launcher.main ran in this JVM, so StdSchedulerFactory hands back the same default
		// scheduler and its job groups are visible here.
		List<String> grupos = Arrays.asList(new StdSchedulerFactory().getScheduler().getJobGroupNames());
		assertTrue(grupos.containsAll(Arrays.asList("verificaemail", "checacancelamento", "gerararquivo")), grupos.toString());
		// Something that is not a fiscal document, dropped into the watched folder; the test only
		// requires that it disappears within about ten seconds (20 polls of 500 ms).
		File lixo = new File("entrada/lixo.xml");
		FileWriter w = new FileWriter(lixo);
		w.write("<nada/>");
		w.close();
		for (int i = 0; i < 20 && lixo.exists(); i++) {
			Thread.sleep(500);
		}
		assertFalse(lixo.exists());
	}

	@Test
	public void usuariosPorRMI() throws Exception {
		// No permissions are set on this user, so the "cte" value checked below must come from the
		// server.
		Usuario u = new Usuario();
		u.setId("maria");
		u.setLogin("maria");
		u.setSenha("x");
		u.setCnpjs(new String[] {"12345678000195"});
		mag.saveUser(u);
		Usuario achado = mag.findUser("maria", "x");
		assertEquals("12345678000195", achado.getCnpjs()[0]);
		// a user without permissions gets the default ones
		assertEquals("false", achado.getProp().get("cte"));
		// Saving again with the same id updates the row: the next findUser sees the new name.
		u.setNome("Maria");
		mag.saveUser(u);
		assertEquals("Maria", mag.findUser("maria", "x").getNome());

		// genericCall takes operation keys in a Hashtable and returns each answer under the same
		// key; removeUsuario takes the Usuario itself as its value.
		Hashtable<String, Object> p = new Hashtable<String, Object>();
		p.put("queryUsers", "SELECT u FROM Usuario u WHERE u.login = 'maria'");
		assertEquals(1, ((List<?>) mag.genericCall(p).get("queryUsers")).size());
		p.clear();
		p.put("removeUsuario", u);
		mag.genericCall(p);
		assertNull(mag.findUser("maria", "x"));
	}

	@Test
	public void senhaConferidaEArquivosSoDosRelatorios() throws Exception {
		Usuario u = new Usuario();
		u.setId("jose");
		u.setLogin("jose");
		u.setSenha("y");
		mag.saveUser(u);
		assertEquals("jose", mag.findUser("jose", "y").getLogin());
		// A wrong password yields null instead of an exception.
		assertNull(mag.findUser("jose", "z"));
		// a file of the server outside the folders of the reports and zips
		assertNull(mag.downloadFile(new File("certificado.pfx")));
	}

	/**
	 * The first test of the first class: the server's first search of companies.
	 */
	@Test
	@Order(1)
	public void empresasPorRMI() throws Exception {
		// Seeds one company of each TIPO_EMPRESA plus one stored document from 22333444000155 to
		// 98765432000198; after CNPJRelationManager runs, getEmpresasAssoc(emit) is expected to
		// return exactly that recipient.
		empresa("22333444000155", "Beta Industria", Empresa.TIPO_EMPRESA.EMITENTE);
		empresa("98765432000198", "Zeta Destino", Empresa.TIPO_EMPRESA.DESTINATARIO);
		empresa("33444555000166", "Remetente Teste", Empresa.TIPO_EMPRESA.REMITENTE);
		XMLInfo info = new XMLInfo();
		info.setId("NFe" + Servidor.chave("nfe", 2001));
		info.setCnpjEmitente("22333444000155");
		info.setCnpjDestinatario("98765432000198");
		DaoFactory.createDAO(XMLInfo.class).saveEntity(info);
		CNPJRelationManager.main(new String[0]);
		CNPJRelationManager.getInstance().makeRelation();

		assertTrue(nomes(mag.getAllEmitEmpresas()).contains("Beta Industria;"));
		assertTrue(nomes(mag.getAllDestEmpresas()).contains("Zeta Destino;"));
		Empresa emit = DaoFactory.createDAO(Empresa.class).findEntity("22333444000155");
		assertEquals("Zeta Destino;", nomes(mag.getEmpresasAssoc(emit)));

		// Rebuilds the cache's alphabetic sets now that the companies exist; "{" is the character
		// right after "z" in ASCII.
		EmpresaCache.getInstance().restartSets();
		List<String> sets = mag.getSets();
		assertEquals("a", sets.get(0));
		assertEquals("{", sets.get(sets.size() - 1));
		// The ranges are by first letter: "b-b" covers Beta and "x-z" covers Zeta.
		assertTrue(nomes(mag.getAlphabetialEmitEmpresas("b-b")).contains("Beta Industria;"));
		assertTrue(nomes(mag.getAlphabetialDestEmpresas("x-z")).contains("Zeta Destino;"));

		// Expects a match on a CNPJ fragment and a lower-case name fragment, returning Beta alone.
		assertEquals("Beta Industria;", nomes(mag.findEmpresa("223334", "beta", null)));
		// getRemetente and getDestinatario read their filters from the cnpj and razaosocial keys
		// of the same table; getRemetente is removed so that the second call carries only
		// getDestinatario.
		Hashtable<String, Object> p = new Hashtable<String, Object>();
		p.put("getRemetente", "");
		p.put("cnpj", "334445");
		p.put("razaosocial", "remet");
		assertEquals(1, ((List<?>) mag.genericCall(p).get("getRemetente")).size());
		p.remove("getRemetente");
		p.put("getDestinatario", "");
		p.put("cnpj", "98765432");
		p.put("razaosocial", "zeta");
		assertEquals(1, ((List<?>) mag.genericCall(p).get("getDestinatario")).size());
		p.clear();
		// Unlike queryUsers and getRemetente, findAllRem and findAllDest answer under a
		// "ret"-prefixed key.
		p.put("findAllRem", "");
		assertTrue(nomes((List<Empresa>) mag.genericCall(p).get("retfindAllRem")).contains("Remetente Teste;"));
		p.clear();
		p.put("findAllDest", "");
		assertTrue(nomes((List<Empresa>) mag.genericCall(p).get("retfindAllDest")).contains("Zeta Destino;"));

		// Registering the same company twice under "lfu" still lists it once, and a list name
		// never registered gives an empty list, not null.
		mag.registerEmpresaLFU("lfu", emit);
		mag.registerEmpresaLFU("lfu", emit);
		assertEquals("Beta Industria;", nomes(mag.empresasLFU("lfu")));
		assertEquals(0, mag.empresasLFU("ninguem").size());
	}

	@Test
	public void contasPastasELogsPorRMI() throws Exception {
		// The account is saved over RMI, then found again by usuario among the returned copies and
		// removed, so the count drops by exactly one.
		Emails e = new Emails();
		e.setServidorpop3("localhost");
		e.setUsuario("caixa");
		mag.saveEmail(e);
		int antes = mag.getAllEmails().size();
		for (Emails salvo : mag.getAllEmails()) {
			if ("caixa".equals(salvo.getUsuario())) {
				mag.removeEmail(salvo);
			}
		}
		assertEquals(antes - 1, mag.getAllEmails().size());

		SMTPInfo smtp = new SMTPInfo();
		smtp.setAccountname("envio");
		mag.saveSMTPInfo(smtp);
		assertTrue(mag.getAllSMTPAccounts().stream().anyMatch(c -> "envio".equals(c.getAccountname())));

		// Expects exactly two allowed CNPJs, and getAllCNPJData keyed by CNPJ.
		assertEquals(2, mag.getAllowedCNPJ().size());
		assertEquals("98765432000198", mag.getAllCNPJData().get("98765432000198").getCnpj());

		Diretorios d = new Diretorios();
		d.setTipo("regra");
		d.setPath("regra");
		mag.saveDirectory(d);
		DAO<Diretorios> daoDir = DaoFactory.createDAO(Diretorios.class);
		List<Diretorios> regras = daoDir.createQuery("SELECT d FROM Diretorios d WHERE d.tipo = 'regra'").getResultList();
		assertEquals("regra", regras.get(0).getPath());
		// a rule left behind would take every received document
		daoDir.removeEntity(regras.get(0));

		// A log dated now falls inside getLastsOps since yesterday; findHistory for a document
		// with the same key reports it with a file name built from login and status.
		OpClientLog log = new OpClientLog();
		log.setLogin("joao");
		log.setKeyxml("NFe123");
		log.setStatus("ok");
		log.setDateUpdate(new Date());
		mag.saveOpLog(log);
		Calendar ontem = Calendar.getInstance();
		ontem.add(Calendar.DATE, -1);
		assertEquals(1, mag.getLastsOps("joao", ontem.getTime()).size());
		XMLInfo info = new XMLInfo();
		info.setId("NFe123");
		info.setNamefile("123.xml");
		assertEquals("joao resultado: ok", mag.findHistory(info).get(0).getFileName());

		// PersistenceControler.main runs once; a fresh instance must then list at least the
		// account CreateDBRec made.
		PersistenceControler.main(new String[0]);
		assertTrue(new PersistenceControler().getEmailList().size() > 0);
	}

	@Test
	public void entidadesIguaisTemOMesmoHash() throws Exception {
		// each remote call brings new copies of the same rows
		assertTrue(new HashSet<Emails>(mag.getAllEmails()).containsAll(mag.getAllEmails()));
		// Equal ids (for CNPJRelation, an equal emitter and recipient pair) must give equal
		// hashes, otherwise HashSet.containsAll fails even where equals holds.
		XMLInfo i1 = new XMLInfo(), i2 = new XMLInfo();
		i1.setId("NFe1");
		i2.setId("NFe1");
		XMLDBInfo d1 = new XMLDBInfo(), d2 = new XMLDBInfo();
		d1.setId("1");
		d2.setId("1");
		CNPJRelation r1 = new CNPJRelation(), r2 = new CNPJRelation();
		r1.setCnpjEmit("1");
		r1.setCnpjDest("2");
		r2.setCnpjEmit("1");
		r2.setCnpjDest("2");
		assertTrue(new HashSet<Object>(Arrays.asList(i1, d1, r1)).containsAll(Arrays.asList(i2, d2, r2)));
	}

	/**
	 * Saves through the DAO directly, not through the remote manager.
	 */
	private static void empresa(String cnpj, String nome, Empresa.TIPO_EMPRESA tipo) {
		Empresa emp = new Empresa();
		emp.setCnpj(cnpj);
		emp.setNome(nome);
		emp.setTipo(tipo);
		DaoFactory.createDAO(Empresa.class).saveEntity(emp);
	}

	/**
	 * Each name is followed by ';', so one company gives "Beta Industria;"; the contains checks
	 * tolerate companies that other tests or earlier runs left.
	 */
	private static String nomes(List<Empresa> l) {
		StringBuilder s = new StringBuilder();
		for (Empresa e : l) {
			s.append(e.getNome()).append(';');
		}
		return s.toString();
	}
}
