package br.com.ixdeno.cterec.manager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import br.com.ixdeno.classes.consultaevento.TEvento;
import br.com.ixdeno.cterec.Servidor;
import br.com.ixdeno.cterec.downloader.NewCaptchaEvent;
import br.com.ixdeno.cterec.eventmanager.EventManager;
import br.com.ixdeno.cterec.notifier.ListenerXMLInfo;
import br.com.ixdeno.cterec.persistence.EventInfo;
import br.com.ixdeno.cterec.persistence.OpClientLog;
import br.com.ixdeno.cterec.persistence.Usuario;
import br.com.ixdeno.cterec.persistence.XMLInfo;
import br.com.ixdeno.cterec.persistence.XMLInfo.ESTADO_XML;
import br.com.ixdeno.sefaz.downloader.DownloaderImpl;
import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.persistence.dao.DAO;
import br.com.ixdeno.sefaz.persistence.dao.DaoFactory;
import br.com.ixdeno.sefaz.querier.QuerierRemoteImpl;
import br.com.ixdeno.sefaz.remote.events.TTIEvent;
import br.com.ixdeno.sefaz.tools.InitStandIns;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.persistence.Query;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The remote services that rest on the outside ones (stand-ins): DANFE PDF, SEFAZ downloads,
 * events and the client listeners.
 */
public class ServicosRemotosTest {

	/**
	 * The CNPJ given to cliente7 and to the download and event calls; the tests set 11222333000181
	 * against it to get the failure cases.
	 */
	private static final String CNPJ = "12345678000195";
	/**
	 * One listener for the whole class, so its list keeps growing across tests and the helpers
	 * always filter it by key.
	 */
	private static final Ouvinte ouvinte = new Ouvinte();
	private static TTIRecManager mag;

	/** A desktop client's listener. */
	public static class Ouvinte implements ListenerXMLInfo {
		/**
		 * The RMI runtime adds to this list on its own threads while tests iterate over it; a
		 * copy-on-write list lets each loop walk a snapshot without a
		 * ConcurrentModificationException.
		 */
		final List<Object> recebidos = new CopyOnWriteArrayList<Object>();

		public void notify(XMLInfo info) {
			recebidos.add(info);
		}

		public void notifyEvent(TTIEvent evento) {
			recebidos.add(evento);
		}

		public void notifyEvent(OpClientLog log) {
			recebidos.add(log);
		}
	}

	@BeforeAll
	public static void iniciar() throws Exception {
		mag = Servidor.iniciar();
		// Both this class and XMLDBTest start the querier only when no reference exists, so it is
		// never started twice in one JVM.
		if (QuerierRemoteImpl.getQuerierReference() == null) {
			QuerierRemoteImpl.main(null);
		}
		if (!Arrays.asList(LocateRegistry.getRegistry("localhost", Registry.REGISTRY_PORT).list()).contains("TTIRecImpressao")) {
			InitStandIns.main(new String[] {"-xml", Servidor.XML});
		}
		// Port 0 lets RMI pick any free port; the manager is handed the exported stub rather than
		// the local object, so it calls back over RMI.
		mag.registry((ListenerXMLInfo) UnicastRemoteObject.exportObject(ouvinte, 0));
		Usuario u = new Usuario();
		u.setId("cliente7");
		u.setLogin("cliente7");
		u.setSenha("s7");
		u.setCnpjs(new String[] {CNPJ});
		// The user must exist before makeQuery is called with login cliente7.
		mag.saveUser(u);
	}

	@Test
	public void danfeDeNFeEDeCTe() throws Exception {
		for (String tipo : new String[] {"nfe", "cte"}) {
			String id = ("nfe".equals(tipo) ? "NFe" : "CTe") + Servidor.chave(tipo, 7001);
			// The file is written under a .tmp name and then moved, so the .xml name only appears
			// once its content is complete.
			Path tmp = Paths.get("entrada", id + ".tmp");
			Files.write(tmp, Servidor.documento(tipo, 7001).getBytes(StandardCharsets.UTF_8));
			Files.move(tmp, Paths.get("entrada", id + ".xml"));
			XMLInfo info = esperar(id);
			// A PDF from an earlier run is removed, so the first downloadPDF has to make it.
			Files.deleteIfExists(Paths.get("pdf", id + ".pdf"));
			byte[] pdf = mag.downloadPDF(id);
			// ISO-8859-1 maps each byte to exactly one char, so the binary PDF can be searched as
			// text.
			String texto = new String(pdf, StandardCharsets.ISO_8859_1);
			assertTrue(texto.startsWith("%PDF") && texto.contains("DANFE " + id + " protocolo " + info.getProtocolo()), texto);
			File f = new File("pdf", id + ".pdf");
			// The bytes returned must be the same as the file left in pdf.
			assertArrayEquals(Files.readAllBytes(f.toPath()), pdf);
			long feito = f.lastModified();
			// the second call returns the file already made
			assertArrayEquals(pdf, mag.downloadPDF(id));
			// An unchanged modification time shows that the file was not rewritten.
			assertEquals(feito, f.lastModified());
		}
		// Number 7999 was never received, so there is no DANFE for it.
		assertNull(mag.downloadPDF("NFe" + Servidor.chave("nfe", 7999)));
	}

	@Test
	public void downloadPeloWebService() throws Exception {
		String chave = baixavel(7010);
		Hashtable<String, Object> p = new Hashtable<String, Object>();
		p.put("xmldownloadws", chave);
		p.put("cnpj", CNPJ);
		assertEquals("OK", mag.genericCall(p).get("xmldownloadws"));
		assertEquals("NF-e baixada atraves web service da SEFAZ", esperar("NFe" + chave).getSubject());
		// 7011 was never put in downloads, and the same call answers DownloaderImpl.REJEICAO.
		p.put("xmldownloadws", Servidor.chave("nfe", 7011));
		assertEquals(DownloaderImpl.REJEICAO, mag.genericCall(p).get("xmldownloadws"));
		// a CNPJ without a PFX has no downloader
		p.put("cnpj", "11222333000181");
		assertEquals("NO_OK", mag.genericCall(p).get("xmldownloadws"));
	}

	@Test
	public void consultaAvisaOuvintesEBaixaOXML() throws Exception {
		String id = "NFe" + baixavel(7020);
		Hashtable<String, String> dados = new Hashtable<String, String>();
		dados.put("login", "cliente7");
		dados.put("op", "consulta");
		mag.makeQuery(id, "2", dados);
		// The listener first gets the XMLInfo in state VALIDADA_SEMXML, then the OpClientLog
		// carrying the authorisation status.
		List<Object> avisos = avisos(id);
		assertEquals(ESTADO_XML.VALIDADA_SEMXML, ((XMLInfo) avisos.get(0)).getEstado());
		assertEquals("Autorizado o uso da NF-e", ((OpClientLog) avisos.get(1)).getStatus());
		// the download thread fetches the XML and processes it as a received NF-e
		assertEquals("NF-e baixada atraves web service da SEFAZ", esperar(id).getSubject());
		// The download also leaves a copy named after the id in the user's home; delete returning
		// true proves it was there and cleans it up.
		assertTrue(new File(System.getProperty("user.home"), id + ".xml").delete());
	}

	@Test
	public void downloadPeloPortalComCaptcha() throws Exception {
		String chave = baixavel(7030);
		Hashtable<String, Object> p = new Hashtable<String, Object>();
		p.put("xmldownload", chave);
		p.put("cnpj", CNPJ);
		mag.genericCall(p);
		assertTrue(captchas(chave).contains("Captcha: digite qualquer codigo"), captchas(chave).toString());
		p.clear();
		// Any code answers the captcha for this key.
		p.put("settingcode", chave);
		p.put("code", "x7");
		mag.genericCall(p);
		assertTrue(captchas(chave).contains("XML baixado com sucesso!"), captchas(chave).toString());
		String outra = Servidor.chave("nfe", 7031);
		p.put("settingcode", outra);
		mag.genericCall(p);
		// 7031 has no file in downloads, so the only relayed text is the rejection.
		assertEquals(Arrays.asList(DownloaderImpl.REJEICAO), captchas(outra));
		// a key the server knows, once a client has listed its operations (that opens the server's
		// entity manager): the portal's refusal page is reported as such
		mag.getLastsOps("cliente7", new Date());
		String recusada = Servidor.chave("nfe", 7032);
		XMLInfo semXML = new XMLInfo();
		semXML.setId("NFe" + recusada);
		DaoFactory.createDAO(XMLInfo.class).saveEntity(semXML);
		Files.write(Paths.get("downloads", recusada + ".xml"), "O CNPJ ou CPF nao tem acesso ao download".getBytes());
		p.put("settingcode", recusada);
		mag.genericCall(p);
		assertEquals(Arrays.asList("Certificado digital não valido para baixar o XML"), captchas(recusada));

		p.clear();
		// Passing the XML with keyxml hands the document straight to the server, which then
		// processes it under the portal subject.
		p.put("downloaderxml", Servidor.documento("nfe", 7030));
		p.put("keyxml", chave);
		mag.genericCall(p);
		assertEquals("Nota baixada do portal da SEFAZ", esperar("NFe" + chave).getSubject());
	}

	@Test
	public void eventoGanhaSequenciaIdEAssinatura() throws Exception {
		String chave = Servidor.chave("nfe", 7040);
		// one event of this key already authorised: the new one is the second
		TEvento ev = new TEvento();
		ev.setInfEvento(new TEvento.InfEvento());
		ev.getInfEvento().setChNFe(chave);
		EventInfo autorizado = new EventInfo();
		autorizado.setId("autorizado7040");
		autorizado.setEvento(ev);
		autorizado.setStatus(EventInfo.EVENTO_STATUS.AUTORIZADO);
		// This row has status AUTORIZADO but no sequence or id, so eventos shows it as "AUTORIZADO
		// null null".
		DaoFactory.createDAO(EventInfo.class).saveEntity(autorizado);

		Hashtable<String, Object> p = new Hashtable<String, Object>();
		// Only the presence of the key matters here; its value is empty.
		p.put("enviarevento", "");
		p.put("chnfe", chave);
		p.put("cnpj", CNPJ);
		p.put("uf", "35");
		p.put("dhevento", new Date());
		p.put("tpevento", "110110");
		p.put("versao", "1.00");
		p.put("desc", "Carta de Correcao");
		p.put("just", "Endereco de entrega corrigido");
		// send() only logs a failure to sign
		final List<String> falhas = new CopyOnWriteArrayList<String>();
		Handler h = new Handler() {
			public void publish(LogRecord r) {
				// Only records logged by EventManager count, and each one is recorded by its
				// Throwable; an empty list means nothing failed.
				if (EventManager.class.getName().equals(r.getSourceClassName())) {
					falhas.add(String.valueOf(r.getThrown()));
				}
			}

			public void flush() {
			}

			public void close() {
			}
		};
		MyLogger.getLog().addHandler(h);
		try {
			mag.genericCall(p);
			EventManager.main(new String[] {"-xml", Servidor.XML});
		} finally {
			MyLogger.getLog().removeHandler(h);
		}
		assertEquals(new ArrayList<String>(), falhas);
		// The id is "ID" + tpevento 110110 + key + the two-digit sequence "02", because one event
		// of the key was already authorised.
		assertEquals("[AUTORIZADO null null, GERADO 2 ID110110" + chave + "02]", eventos(chave));
		// This fixed key is not used by the genericCall above; its single GERADO event, with
		// sequence 1 and id ID1234 + key + 01, is expected after EventManager.main has run.
		String chaveMain = "35120123456789012345678901234567890123456789";
		assertEquals("[GERADO 1 ID1234" + chaveMain + "01]", eventos(chaveMain));

		// a CNPJ of no configured group has no ambiente
		p.put("cnpj", "11222333000181");
		assertThrows(Exception.class, () -> mag.genericCall(p));
		// The failing call added no row, so there are still two events for the key.
		assertEquals(2, eventos(chave).split(",").length);
	}

	/** Puts the NF-e numero where the download stand-ins find it; returns its key. */
	private static String baixavel(int numero) throws Exception {
		String chave = Servidor.chave("nfe", numero);
		new File("downloads").mkdirs();
		Files.write(Paths.get("downloads", chave + ".xml"), Servidor.documento("nfe", numero).getBytes(StandardCharsets.UTF_8));
		return chave;
	}

	/** The document once it is stored and validated (up to 20 s). */
	private static XMLInfo esperar(String id) throws Exception {
		DAO<XMLInfo> dao = DaoFactory.createDAO(XMLInfo.class);
		// 40 tries, 500 ms apart, come to about 20 s; clean drops cached entities, so each
		// findEntity reads fresh state from the database.
		for (int i = 0; i < 40; i++) {
			dao.clean();
			XMLInfo info = dao.findEntity(id);
			if (info != null && ESTADO_XML.VALIDADA.equals(info.getEstado()) && info.getXmlString() != null) {
				return info;
			}
			Thread.sleep(500);
		}
		// fail is generic, so it can be returned here; it always throws.
		return fail(id + " nao validada");
	}

	/** What the listener got about this document, in order. */
	private static List<Object> avisos(String id) {
		List<Object> l = new ArrayList<Object>();
		for (Object o : ouvinte.recebidos) {
			// && binds tighter than ||, so each instanceof is paired with its own id check.
			if (o instanceof XMLInfo && id.equals(((XMLInfo) o).getId()) || o instanceof OpClientLog && id.equals(((OpClientLog) o).getKeyxml())) {
				l.add(o);
			}
		}
		return l;
	}

	/** The texts of the portal's events about this key relayed to the listener, without repeats. */
	private static List<String> captchas(String chave) {
		List<String> l = new ArrayList<String>();
		for (Object o : ouvinte.recebidos) {
			if (o instanceof NewCaptchaEvent && chave.equals(((NewCaptchaEvent) o).getKeyxml()) && !l.contains(((NewCaptchaEvent) o).getFilepatcha())) {
				l.add(((NewCaptchaEvent) o).getFilepatcha());
			}
		}
		return l;
	}

	private static String eventos(String chave) {
		// Status, sequence and id of every event of the key, ordered by status descending, joined
		// as "[status seq id, ...]" for comparison with a single string.
		Query q = DaoFactory.createDAO(EventInfo.class).createQuery("SELECT e.status, e.evento.infEvento.nSeqEvento, e.evento.infEvento.id"
				+ " FROM EventInfo e WHERE e.evento.infEvento.chNFe = :k ORDER BY e.status DESC");
		q.setParameter("k", chave);
		List<String> l = new ArrayList<String>();
		for (Object o : q.getResultList()) {
			Object[] r = (Object[]) o;
			l.add(r[0] + " " + r[1] + " " + r[2]);
		}
		return l.toString();
	}
}
