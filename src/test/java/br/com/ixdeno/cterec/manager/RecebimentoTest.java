/*
 * Drops NF-e and CT-e files into the entrada folder and checks what the running server makes of
 * them: the stored XMLInfo state and fields, copies under autorizadas, rejeitadas and configured
 * Diretorios folders, companies, relations, history and events. Documents come from Servidor by
 * number in the 3000s, are written through soltar and awaited with esperar until they reach a
 * state; canceladas.txt, appended by cancelar, decides which keys come back cancelled. An RMI
 * listener collects notices in avisos, and the remote query calls, reprocess and the separate
 * CheckCancelJob process are checked on documents received the same way.
 */
package br.com.ixdeno.cterec.manager;

import static org.junit.jupiter.api.Assertions.*;

import br.com.ixdeno.cterec.Servidor;
import br.com.ixdeno.cterec.jobs.CheckCancelJob;
import br.com.ixdeno.cterec.notifier.ListenerXMLInfo;
import br.com.ixdeno.cterec.persistence.CNPJRelation;
import br.com.ixdeno.cterec.persistence.Diretorios;
import br.com.ixdeno.cterec.persistence.Empresa;
import br.com.ixdeno.cterec.persistence.OpClientLog;
import br.com.ixdeno.cterec.persistence.XMLEventInfo;
import br.com.ixdeno.cterec.persistence.XMLInfo;
import br.com.ixdeno.cterec.persistence.XMLInfo.ESTADO_XML;
import br.com.ixdeno.cterec.persistence.XMLLogHistory;
import br.com.ixdeno.cterec.test.TesteQuery;
import br.com.ixdeno.sefaz.persistence.dao.DAO;
import br.com.ixdeno.sefaz.persistence.dao.DaoFactory;
import br.com.ixdeno.sefaz.querier.QuerierRemoteImpl;
import br.com.ixdeno.sefaz.remote.events.TTIEvent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.rmi.server.UnicastRemoteObject;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Documents dropped in pastaentrada, checked with the querier stand-in and filed; the remote calls
 * and the job that look at them again.
 */
public class RecebimentoTest {

	private static final String DEST = "12345678000195";
	private static TTIRecManager mag;
	private static DAO<XMLInfo> dao;
	/**
	 * A Vector is synchronized, so RMI callback threads can add to it while a test thread reads
	 * it.
	 */
	private static final Vector<String> avisos = new Vector<String>();

	/**
	 * Exported over RMI and registered with the server; only notify records anything, as "<id>
	 * <state>".
	 */
	public static class Ouvinte implements ListenerXMLInfo {
		public void notify(XMLInfo info) {
			avisos.add(info.getId() + " " + info.getEstado());
		}
		public void notifyEvent(TTIEvent evento) {}
		public void notifyEvent(OpClientLog log) {}
	}

	@BeforeAll
	public static void iniciar() throws Exception {
		mag = Servidor.iniciar();
		if (QuerierRemoteImpl.getQuerierReference() == null) {
			QuerierRemoteImpl.main(null);
		}
		// what an earlier run left: its cancelled keys (numbers 3000-3999) and copies
		Path canc = Paths.get("canceladas.txt");
		if (Files.exists(canc)) {
			// Earlier cancelled keys in this test's number range are removed, so a rerun does not
			// see its new documents as cancelled.
			Files.write(canc, Files.readAllLines(canc).stream().filter(l -> !l.matches("(NFe|CTe)?\\d{25}000003\\d{13}")).collect(Collectors.toList()));
		}
		Servidor.apagar(new File("padrao3"));
		Servidor.apagar(new File("regra3"));
		Servidor.apagar(new File("outraregra3"));
		for (String pasta : new String[] {"autorizadas/" + DEST, "rejeitadas/" + DEST}) {
			// The folder is created first because Files.walk throws on a path that does not exist.
			new File(pasta).mkdirs();
			try (Stream<Path> s = Files.walk(Paths.get(pasta))) {
				// Only files this class creates are deleted: names like nfe3001.xml, or names
				// ending in a padded 30xx number.
				s.filter(f -> f.getFileName().toString().matches("[a-z]+30\\d\\d\\.xml|.*_0000030\\d\\d\\.xml")).forEach(f -> f.toFile().delete());
			}
		}
		// Port 0 lets RMI pick any free port for the listener.
		mag.registry((ListenerXMLInfo) UnicastRemoteObject.exportObject(new Ouvinte(), 0));
		dao = DaoFactory.createDAO(XMLInfo.class);
	}

	@Test
	public void pastaDeEntradaRegistraValidaEArquiva() throws Exception {
		// no Diretorios row (CreateDBRec makes no "default"): registered, no copy anywhere
		String id1 = nfe(3001);
		soltar("nfe3001.xml", Servidor.documento("nfe", 3001));
		XMLInfo info = esperar(id1, ESTADO_XML.VALIDADA);
		// Once processed, the file is gone from entrada.
		assertFalse(new File("entrada/nfe3001.xml").exists());
		assertEquals(1, info.getSerie());
		assertEquals(3001, info.getNumero());
		assertEquals("HOSPITAL MODELO S/A", info.getToEmails().get(0));
		assertEquals("DISTRIBUIDORA EXEMPLO LTDA", info.getFromEmail().get(0));
		assertTrue(info.getMessage().startsWith("Pedido 4567"));
		assertEquals("Autorizado o uso da NF-e", info.getMessageSefaz());
		// The protocol is a 15-digit number starting with 1, a space and a four-digit field
		// followed by a dash and more text.
		assertTrue(info.getProtocolo().matches("1\\d{14} \\d{4}-.*"));
		assertNotNull(info.getDataProcessada());
		assertTrue(ler("autorizadas/" + DEST + "/nfe3001.xml").contains("<nfeProc"));
		// Notices arrive asynchronously, so the test waits for the listener rather than checking
		// at once.
		Servidor.aguardar(() -> avisos.contains(id1 + " VALIDADA"), 20);
		DAO<Empresa> emp = DaoFactory.createDAO(Empresa.class);
		assertEquals(Empresa.TIPO_EMPRESA.EMITENTE, emp.findEntity("11222333000181").getTipo());
		assertEquals(Empresa.TIPO_EMPRESA.DESTINATARIO, emp.findEntity(DEST).getTipo());
		// Receiving a document records exactly one emitter/recipient relation row.
		assertEquals(1, DaoFactory.createDAO(CNPJRelation.class).createQuery("SELECT r FROM CNPJRelation r WHERE r.cnpjEmit = '11222333000181' AND r.cnpjDest = '" + DEST + "'").getResultList().size());
		List<?> estados = DaoFactory.createDAO(XMLLogHistory.class).createQuery("SELECT l.estado FROM XMLLogHistory l WHERE l.keyXml = '" + id1 + "'").getResultList();
		assertTrue(estados.contains(ESTADO_XML.RECEBIDA) && estados.contains(ESTADO_XML.VALIDADA), estados.toString());

		// a default folder takes the file by its name; the bare NFe gets its nfeProc built
		Diretorios padrao = diretorio("default", "padrao3", null);
		soltar("nfe3002.xml", nua(3002));
		esperar(nfe(3002), ESTADO_XML.VALIDADA);
		assertTrue(new File("padrao3/nfe3002.xml").exists());
		String completo = ler("autorizadas/" + DEST + "/nfe3002.xml");
		assertTrue(completo.startsWith("<?xml") && completo.contains("<protNFe"));

		// the rule of its parties takes the NF-e by its Id; another emitter's rule and the default folder don't
		Hashtable<String, String> props = new Hashtable<String, String>();
		props.put("EMI", "11222333000181");
		props.put("DEST", DEST);
		Diretorios regra = diretorio("regra", "regra3", props);
		props.put("EMI", "11111111000191");
		Diretorios outra = diretorio("regra", "outraregra3", props);
		soltar("nfe3004.xml", Servidor.documento("nfe", 3004));
		soltar("cte3003.xml", Servidor.documento("cte", 3003));
		esperar(nfe(3004), ESTADO_XML.VALIDADA);
		XMLInfo cte = esperar("CTe" + Servidor.chave("cte", 3003), ESTADO_XML.VALIDADA);
		DAO<Diretorios> daoDir = DaoFactory.createDAO(Diretorios.class);
		// The Diretorios rows are removed right after the waits, before the asserts, so a failing
		// assertion cannot leave them to steer other tests.
		daoDir.removeEntity(regra);
		daoDir.removeEntity(outra);
		daoDir.removeEntity(padrao);
		// A rule copy is named by the document Id, without the .xml extension.
		assertTrue(new File("regra3/NFe" + Servidor.chave("nfe", 3004)).exists());
		assertEquals(0, new File("outraregra3").list().length);
		// Once a rule has taken the document, the default folder gets no copy.
		assertFalse(new File("padrao3/nfe3004.xml").exists());
		assertEquals(XMLInfo.XML_TYPE.CTE, cte.getType());
		assertEquals("11444777000161", cte.getCnpjRemitente());
		assertEquals("Autorizado o uso do CT-e", cte.getMessageSefaz());
		assertEquals(Empresa.TIPO_EMPRESA.REMITENTE, emp.findEntity("11444777000161").getTipo());
		assertTrue(ler("autorizadas/" + DEST + "/cte3003.xml").contains("<cteProc"));
	}

	@Test
	public void regraSemPastaDeixaAPadrao() throws Exception {
		Hashtable<String, String> props = new Hashtable<String, String>();
		props.put("EMI", "11222333000181");
		props.put("DEST", DEST);
		Diretorios regra = diretorio("regra", "semregra3", props);
		// diretorio created the folder; deleting it again leaves the rule with no folder to write
		// to, so the default folder must take the file.
		Servidor.apagar(new File("semregra3"));
		Diretorios padrao = diretorio("default", "padrao3", null);
		soltar("nfe3006.xml", Servidor.documento("nfe", 3006));
		esperar(nfe(3006), ESTADO_XML.VALIDADA);
		DaoFactory.createDAO(Diretorios.class).removeEntity(regra);
		DaoFactory.createDAO(Diretorios.class).removeEntity(padrao);
		assertTrue(new File("padrao3/nfe3006.xml").exists());
	}

	@Test
	public void pastaDeEntradaLeAcentosEEsperaACopia() throws Exception {
		// the file's UTF-8 text arrives intact
		soltar("nfe3081.xml", Servidor.documento("nfe", 3081).replace("HOSPITAL MODELO S/A", "HOSPITAL SÃO JOSÉ S/A"));
		assertEquals("HOSPITAL SÃO JOSÉ S/A", esperar(nfe(3081), ESTADO_XML.VALIDADA).getToEmails().get(0));
		// a file still being copied (written to every second) is read once the copy ends
		byte[] x = Servidor.documento("nfe", 3082).getBytes("UTF-8");
		try (java.io.OutputStream o = Files.newOutputStream(Paths.get("entrada/nfe3082.xml"))) {
			for (int i = 0; i < 8; i++) {
				// The eight slices are i*len/8 to (i+1)*len/8 in integer arithmetic, so they join
				// without gaps and end at len; for 1003 bytes they are 125 or 126 bytes long, and
				// the last one ends at 1003.
				o.write(x, i * x.length / 8, (i + 1) * x.length / 8 - i * x.length / 8);
				// One slice per second keeps the file growing for about eight seconds while it
				// sits in entrada.
				Thread.sleep(1000);
			}
		}
		esperar(nfe(3082), ESTADO_XML.VALIDADA);
	}

	@Test
	public void rejeitadaCanceladaESemDocumento() throws Exception {
		// wrong check digit: 236, NAO_VALIDADA, filed as rejected
		String chave = Servidor.chave("nfe", 3020);
		// The last of the 44 key digits is raised by one modulo 10 (for example 9 becomes 0), so
		// it always differs from the right check digit.
		String ruim = chave.substring(0, 43) + (chave.charAt(43) - '0' + 1) % 10;
		soltar("ruim3020.xml", Servidor.documento("nfe", 3020).replace(chave, ruim));
		XMLInfo info = esperar("NFe" + ruim, ESTADO_XML.NAO_VALIDADA);
		assertTrue(info.getMessageSefaz().contains("digito verificador"));
		assertTrue(ler("rejeitadas/" + DEST + "/ruim3020.xml").contains(ruim));

		// listed as cancelled: CANCELADA, the nfeProc kept as the cancelled XML and filed as rejected
		cancelar(Servidor.chave("nfe", 3021));
		soltar("canc3021.xml", nua(3021));
		info = esperar(nfe(3021), ESTADO_XML.CANCELADA);
		assertEquals("Cancelamento de NF-e homologado", info.getMessageSefaz());
		assertNotNull(info.getDataProcessada());
		assertTrue(info.getXmlProtCancel().contains("<nfeProc"));
		assertEquals(info.getXmlProtCancel(), ler("rejeitadas/" + DEST + "/canc3021.xml"));

		// neither <NFe nor <CTe: deleted, nothing registered
		soltar("nada3.xml", "<retorno><status>ok</status></retorno>");
		// A file with neither root is deleted from entrada, so waiting for it to disappear is the
		// only sign that it was processed.
		Servidor.aguardar(() -> !new File("entrada/nada3.xml").exists(), 20);
		assertEquals(0, DaoFactory.createDAO(XMLLogHistory.class).createQuery("SELECT l FROM XMLLogHistory l WHERE l.fileName = 'nada3.xml'").getResultList().size());
	}

	@Test
	public void arquivoDeCancelamento() throws Exception {
		String chave = Servidor.chave("nfe", 3010);
		// NfeValidadorCancel files it under a path built from the file name, so it must be the key
		soltar(chave + "-procNFe.xml", Servidor.documento("nfe", 3010));
		esperar("NFe" + chave, ESTADO_XML.VALIDADA);
		// The key is listed as cancelled only after the document is VALIDADA, so the retCancNFe
		// file below moves it from VALIDADA to CANCELADA.
		cancelar(chave);
		soltar("retcanc3010.xml", "<retCancNFe versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\"><infCanc><tpAmb>2</tpAmb>"
				+ "<cStat>101</cStat><xMotivo>Cancelamento de NF-e homologado</xMotivo><chNFe>" + chave + "</chNFe></infCanc></retCancNFe>");
		XMLInfo info = esperar("NFe" + chave, ESTADO_XML.CANCELADA);
		assertEquals("Cancelamento de NF-e homologado", info.getMessageSefaz());
		try (Stream<Path> s = Files.walk(Paths.get("rejeitadas/" + DEST + "/NFe/" + DEST))) {
			// Path.endsWith with a String compares whole name elements, so this matches the file
			// name exactly.
			assertTrue(s.anyMatch(f -> f.endsWith("DISTRIBUIDORA_EXEMPLO_11222333000181_000003010.xml")));
		}
	}

	@Test
	public void eventosDaConsulta() throws Exception {
		String chave = Servidor.chave("nfe", 3050);
		new File("eventos").mkdirs();
		// The events file holds two events for the same key, with cStat 135 and 573 and different
		// UTC offsets, concatenated in one file.
		Files.writeString(Paths.get("eventos/" + chave + ".xml"), evento(chave, "135", "-03:00") + evento(chave, "573", "-02:00"));
		soltar("nfe3050.xml", Servidor.documento("nfe", 3050));
		esperar("NFe" + chave, ESTADO_XML.VALIDADA);
		List<?> eventos = DaoFactory.createDAO(XMLEventInfo.class).createQuery(
				"SELECT e FROM XMLEventInfo e WHERE e.evento.infEvento.chNFe = '" + chave + "' ORDER BY e.id").getResultList();
		assertEquals(2, eventos.size());
		XMLEventInfo e1 = (XMLEventInfo) eventos.get(0);
		assertEquals(ESTADO_XML.VALIDADA, e1.getEstado());
		// SimpleDateFormat prints in the JVM's default time zone.
		assertEquals("2012-03-25 10:00:00", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(e1.getDataautorizada()));
		assertEquals("135", e1.getEvento().getInfEvento().getCStat());
		// The second event, cStat 573, is stored as RECEBIDA.
		assertEquals(ESTADO_XML.RECEBIDA, ((XMLEventInfo) eventos.get(1)).getEstado());
	}

	@Test
	public void consultasPorRMI() throws Exception {
		String nfe = nfe(3030);
		String cte = "CTe" + Servidor.chave("cte", 3031);
		soltar("nfe3030.xml", Servidor.documento("nfe", 3030));
		soltar("cte3031.xml", Servidor.documento("cte", 3031));
		esperar(nfe, ESTADO_XML.VALIDADA);
		esperar(cte, ESTADO_XML.VALIDADA);
		assertTrue(mag.findXML(nfe).contains("<nfeProc"));
		assertTrue(mag.findXMLProtocol(nfe).startsWith("<protNFe"));
		// An unknown key has no protocol and returns null.
		assertNull(mag.findXMLProtocol(nfe(3039)));

		Date hoje = new Date();
		Hashtable<String, Object> f = filtros(1, 3030, 3031, XMLInfo.XML_TYPE.NFE);
		f.put("CNPJS", new String[] {DEST});
		// ids joins with ";", so equality to one Id means the filter returned exactly that
		// document.
		assertEquals(nfe, ids(mag.findXMLInfo(null, null, hoje, hoje, f)));
		assertEquals(cte, ids(mag.findXMLInfo("11222333000181", DEST, "", "", "", hoje, null, filtros(-1, 3030, 3031, XMLInfo.XML_TYPE.CTE))));
		assertEquals("", ids(mag.findXMLInfo(null, DEST, hoje, hoje, filtros(2, 3030, 3031, XMLInfo.XML_TYPE.NFE))));
		// With nini and nfim at -1 the result still includes the 3030 document, so -1 does not
		// restrict the number here.
		assertTrue(ids(mag.findXMLInfo("11222333000181", null, "", "", "", hoje, hoje, filtros(1, -1, -1, XMLInfo.XML_TYPE.NFE))).contains(nfe));

		// makeQuery: a stored VALIDADA key is only logged; an unknown one is asked and stored *_SEMXML
		Hashtable<String, String> dados = new Hashtable<String, String>();
		dados.put("login", "admin");
		dados.put("op", "consulta");
		mag.makeQuery(nfe, "", dados);
		String nova = nfe(3035);
		mag.makeQuery(nova, "", dados);
		XMLInfo semxml = achar(nova);
		assertEquals(ESTADO_XML.VALIDADA_SEMXML, semxml.getEstado());
		assertEquals("11222333000181", semxml.getCnpjEmitente());
		assertEquals(3035, semxml.getNumero());
		Hashtable<String, String> status = new Hashtable<String, String>();
		// The map keeps only the last status logged for each key.
		for (OpClientLog log : mag.getLastsOps("admin", hoje)) {
			status.put(log.getKeyxml(), log.getStatus());
		}
		assertEquals("VALIDADA", status.get(nfe));
		assertEquals("Autorizado o uso da NF-e", status.get(nova));

		// TesteQuery asks for a CT-e key with a wrong check digit as demo_user
		TesteQuery.main(null);
		assertEquals(ESTADO_XML.NAO_VALIDADA_SEMXML, achar("CTe35120300233065000187570010002294521035245056").getEstado());
		// Exactly one operation is expected for demo_user today, which holds only if nothing else
		// ran as demo_user on the same day.
		assertEquals(1, mag.getLastsOps("demo_user", hoje).size());

		// reQueryXML and reprocess ask again
		cancelar(nfe);
		cancelar(cte);
		mag.reQueryXML(achar(nfe));
		mag.reprocess(cte);
		esperar(nfe, ESTADO_XML.CANCELADA);
		esperar(cte, ESTADO_XML.CANCELADA);
		// Once cancelled by reprocess, the CT-e is also filed under rejeitadas with its cteProc.
		assertTrue(ler("rejeitadas/" + DEST + "/cte3031.xml").contains("<cteProc"));
	}

	@Test
	public void reprocessDeChaveDesconhecida() throws Exception {
		// The test passes as long as reprocess of a key that was never received throws nothing.
		mag.reprocess(nfe(3038));
	}

	@Test
	public void checagemDeCanceladas() throws Exception {
		String recente = nfe(3040);
		String antiga = nfe(3041);
		soltar("nfe3040.xml", Servidor.documento("nfe", 3040));
		soltar("nfe3041.xml", Servidor.documento("nfe", 3041));
		esperar(recente, ESTADO_XML.VALIDADA);
		XMLInfo velha = esperar(antiga, ESTADO_XML.VALIDADA);
		// 8*24*3600*1000 is 691,200,000 ms, eight days; the L makes the product a long.
		velha.setDataProcessada(new Date(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L));
		dao.updateEntity(velha);
		cancelar(recente);
		cancelar(antiga);
		// on its own, as the README runs it: it reads the configuration itself
		Process p = Servidor.java("", "checkcancel.log", CheckCancelJob.class.getName());
		esperar(recente, ESTADO_XML.CANCELADA);
		// The job is stopped once the recent document is CANCELADA, and the pause gives it time to
		// end before the database is read.
		p.destroy();
		Thread.sleep(1000);
		// clean drops the cached entities, so findEntity reads the state the other process left in
		// the database.
		dao.clean();
		// Both keys were listed as cancelled, but only the recent one changes; the one processed
		// eight days earlier stays VALIDADA.
		assertEquals(ESTADO_XML.VALIDADA, dao.findEntity(antiga).getEstado());
	}

	private static String nfe(int numero) {
		return "NFe" + Servidor.chave("nfe", numero);
	}

	private static String nua(int numero) throws Exception {
		String nfe = Servidor.documento("nfe", numero);
		// Keeps only the NFe element of the generated document, from "<NFe" through "</NFe>" (6
		// characters), without the nfeProc and protocol around it.
		return nfe.substring(nfe.indexOf("<NFe"), nfe.indexOf("</NFe>") + 6);
	}

	private static XMLInfo achar(String id) throws Exception {
		Hashtable<String, Object> p = new Hashtable<String, Object>();
		p.put("findXMLInfo", id);
		// genericCall answers under the key "ret" plus the request key.
		return (XMLInfo) mag.genericCall(p).get("retfindXMLInfo");
	}

	private static Hashtable<String, Object> filtros(int serie, int nini, int nfim, XMLInfo.XML_TYPE tipo) {
		Hashtable<String, Object> f = new Hashtable<String, Object>();
		f.put("serie", serie);
		f.put("nini", nini);
		f.put("nfim", nfim);
		f.put("type", tipo);
		return f;
	}

	private static String ids(List<XMLInfo> l) {
		return l.stream().map(XMLInfo::getId).collect(Collectors.joining(";"));
	}

	private static String evento(String chave, String cStat, String fuso) {
		return "<procEventoNFe versao=\"1.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\"><retEvento versao=\"1.00\"><infEvento>"
				+ "<tpAmb>2</tpAmb><cStat>" + cStat + "</cStat><chNFe>" + chave + "</chNFe><tpEvento>110110</tpEvento>"
				+ "<nSeqEvento>1</nSeqEvento><dhRegEvento>2012-03-25T10:00:00" + fuso + "</dhRegEvento></infEvento></retEvento></procEventoNFe>";
	}

	private static Diretorios diretorio(String tipo, String path, Hashtable<String, String> props) throws Exception {
		new File(path).mkdirs();
		Diretorios d = new Diretorios();
		d.setTipo(tipo);
		d.setPath(path);
		d.setProps(props);
		// The row is read back by path so the caller holds the stored entity and can remove it;
		// getSingleResult requires exactly one row with that path.
		mag.saveDirectory(d);
		return (Diretorios) DaoFactory.createDAO(Diretorios.class).createQuery("SELECT d FROM Diretorios d WHERE d.path = '" + path + "'").getSingleResult();
	}

	private static void soltar(String nome, String xml) throws Exception {
		Path tmp = Paths.get("entrada/" + nome + ".tmp");
		Files.writeString(tmp, xml);
		// Written under a .tmp name and then moved, so the final name appears only once the
		// content is complete.
		Files.move(tmp, Paths.get("entrada/" + nome));
	}

	private static void cancelar(String chave) throws Exception {
		Files.writeString(Paths.get("canceladas.txt"), chave + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private static String ler(String arquivo) throws Exception {
		return Files.readString(Paths.get(arquivo));
	}

	private static XMLInfo esperar(String id, ESTADO_XML estado) throws Exception {
		// Every wait in this class has a limit of 40.
		return Servidor.esperar(id, estado, 40);
	}
}
