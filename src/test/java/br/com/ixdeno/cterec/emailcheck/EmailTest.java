/*
 * Starts GreenMail in its own class loader, repoints the server's first e-mail account at it, and
 * in @BeforeAll sends every inbound message before triggering the verificaemail job once. The
 * tests are ordered: outgoing mail through an SMTPInfo account, the stand-alone readers
 * (SMTPReceivedMessage, MimeMessageReader, POP3Checker), then the scheduled pass and finally
 * EmailChecker.main. Documents are identified by chave keys and checked with Servidor.esperar
 * against the database. @AfterAll restores the account's server, password, SSL flag and inbox name
 * from the static fields and stops GreenMail.
 */
package br.com.ixdeno.cterec.emailcheck;

import static br.com.ixdeno.cterec.Servidor.chave;
import static br.com.ixdeno.cterec.Servidor.documento;
import static br.com.ixdeno.cterec.Servidor.esperar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.ixdeno.cterec.Servidor;
import br.com.ixdeno.cterec.emailsender.SMTPMessage;
import br.com.ixdeno.cterec.manager.TTIRecManager;
import br.com.ixdeno.cterec.persistence.Emails;
import br.com.ixdeno.cterec.persistence.SMTPInfo;
import br.com.ixdeno.cterec.persistence.XMLInfo.ESTADO_XML;
import br.com.ixdeno.cterec.pop.POP3Checker;
import br.com.ixdeno.cterec.remote.ManagerRECImpl;
import br.com.ixdeno.cterec.smtp.SMTPReceivedMessage;
import br.com.ixdeno.cterec.test.TesteEmail;
import br.com.ixdeno.cterec.tool.MimeMessageReader;
import br.com.ixdeno.sefaz.querier.QuerierRemoteImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import javax.activation.DataHandler;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Message.RecipientType;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Mail with GreenMail on the standard SMTP and POP3 ports (the programs give no port for POP3): the
 * e-mail account of CreateDBRec is pointed at it, as a user would. GreenMail runs in a class loader
 * of its own, with a JavaMail of its own. A pass of EmailChecker pauses a minute after each account,
 * so the scheduled pass is awaited last, after the other jobs.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class EmailTest {

	/**
	 * The single GreenMail user; setUser below gives it the address as login and "secret" as
	 * password.
	 */
	private static final String CAIXA = "receiver@mail.example";
	private static TTIRecManager mag;
	/**
	 * Typed as Object because GreenMail's class lives in the separate loader; every call on it
	 * goes through reflection.
	 */
	private static Object mail;
	private static String servidor, senha, caixaEntrada;
	/**
	 * Saved copies of the failing message already in saida from earlier runs; the later counts are
	 * measured against this.
	 */
	private static int salvasAntes;

	@BeforeAll
	public static void iniciar() throws Exception {
		mag = Servidor.iniciar();
		if (QuerierRemoteImpl.getQuerierReference() == null) {
			QuerierRemoteImpl.main(null);
		}
		// The parent is the platform loader, so GreenMail and the JavaMail it uses load from their
		// jars alone and never mix with the test classpath's copies; jar finds each jar through a
		// class it contains.
		ClassLoader cl = new URLClassLoader(new URL[] {jar("com.icegreen.greenmail.util.GreenMail"), jar("javax.mail.Session"),
				jar("javax.activation.DataHandler"), jar("org.slf4j.Logger")}, ClassLoader.getPlatformClassLoader());
		Class<?> setup = cl.loadClass("com.icegreen.greenmail.util.ServerSetup");
		// Builds a ServerSetup[] holding the SMTP and POP3 constants and passes it to the
		// GreenMail constructor, looked up by that array's class.
		Object setups = Array.newInstance(setup, 2);
		Array.set(setups, 0, setup.getField("SMTP").get(null));
		Array.set(setups, 1, setup.getField("POP3").get(null));
		mail = cl.loadClass("com.icegreen.greenmail.util.GreenMail").getConstructor(setups.getClass()).newInstance(setups);
		mail.getClass().getMethod("start").invoke(mail);
		mail.getClass().getMethod("setUser", String.class, String.class, String.class).invoke(mail, CAIXA, CAIXA, "secret");
		// The first account is the one CreateDBRec made; its original values are kept for parar.
		Emails conta = mag.getAllEmails().get(0);
		servidor = conta.getServidorpop3();
		senha = conta.getSenha();
		conta.setServidorpop3("localhost");
		conta.setSenha("secret");
		conta.setSslconnection(false);
		// no inbox name: the reader takes INBOX
		caixaEntrada = conta.getInboxname();
		conta.setInboxname(null);
		mag.saveEmail(conta);

		// files the working directory keeps from earlier runs
		Path canceladas = Paths.get("canceladas.txt");
		// Drops the 4001 key that emailCheckerMainLeSoAsNovas appends to canceladas.txt, so the
		// key is not already listed when 4001 arrives again.
		if (Files.exists(canceladas)) {
			Files.write(canceladas, Files.readAllLines(canceladas).stream().filter(l -> !l.contains(chave("nfe", 4001))).collect(Collectors.toList()));
		}
		// Counted before any message is sent in this run.
		salvasAntes = salvas("NF-e 4999 com erro");

		// A whole message with CT-e 4004 as its text/xml body, serialized and attached as
		// encaminhada.eml; test 6 expects the CT-e inside to be validated.
		MimeMessage eml = new MimeMessage(Session.getInstance(new Properties()));
		eml.setSubject("CT-e 4004");
		eml.setContent(documento("cte", 4004), "text/xml; charset=UTF-8");
		eml.saveChanges();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		eml.writeTo(b);
		// One message mixing a plain-text part, a base64 NF-e, a quoted-printable CT-e, a text/xml
		// NF-e with no transfer-encoding header and the forwarded message; then NF-e 4007 as a
		// windows-1252 text body, and a truncated XML that test 6 expects to be saved once.
		Transport.send(mensagem("NF-e 4001 e CT-e 4002", parte("Segue as notas".getBytes(), "text/plain", null, null),
				parte(documento("nfe", 4001).getBytes(), "application/octet-stream", "nfe4001.xml", "base64"),
				parte(documento("cte", 4002).getBytes(), "application/octet-stream", "cte4002.xml", "quoted-printable"),
				parte(documento("nfe", 4003).getBytes(), "text/xml", "nfe4003.xml", null),
				parte(b.toByteArray(), "application/octet-stream", "encaminhada.eml", "base64")));
		Transport.send(mensagem("NF-e 4007 em texto", parte(documento("nfe", 4007).getBytes("windows-1252"), "text/plain; charset=\"windows-1252\"", null, null)));
		Transport.send(mensagem("NF-e 4999 com erro", parte("<NFe><infNFe>".getBytes(), "text/xml", "nfe4999.xml", null)));
		// the pass that is running, if any, ends first (a StatefulJob)
		new StdSchedulerFactory().getScheduler().triggerJob("verificaemail", "verificaemail");
	}

	@AfterAll
	public static void parar() throws Exception {
		// Restores the original server, password and inbox name; SSL is set back to true.
		Emails conta = mag.getAllEmails().get(0);
		conta.setServidorpop3(servidor);
		conta.setSenha(senha);
		conta.setSslconnection(true);
		conta.setInboxname(caixaEntrada);
		mag.saveEmail(conta);
		mail.getClass().getMethod("stop").invoke(mail);
	}

	@Test
	@Order(1)
	public void envioPorSMTP() throws Exception {
		// Account "default" on GreenMail with authentication as CAIXA; TesteEmail.main is then
		// expected to deliver one message "teste" with the body "jojo" to copy.recipient.
		SMTPInfo conta = new SMTPInfo();
		conta.setAccountname("default");
		conta.setServername("localhost");
		conta.setAuthenticated(true);
		conta.setUser(CAIXA);
		conta.setPassword("secret");
		conta.setFromEmail(CAIXA);
		mag.saveSMTPInfo(conta);
		TesteEmail.main(null);
		Message[] teste = caixa("copy.recipient@mail.example");
		assertEquals(1, teste.length);
		assertEquals("teste", teste[0].getSubject());
		assertEquals("jojo", ((MimeMultipart) teste[0].getContent()).getBodyPart(0).getContent());

		// sendMessage attaches by file path, so the file is written first in the working
		// directory.
		Files.writeString(Paths.get("anexo4000.txt"), "conteudo do anexo");
		SMTPMessage m = new SMTPMessage();
		m.setTos(new Vector<String>(Arrays.asList("fiscal@cliente.example")));
		m.setCcs(new Vector<String>(Arrays.asList("copia@cliente.example")));
		m.setSubject("NF-e 4000");
		m.setMessage("Segue o anexo");
		m.setAttachedfiles(new Vector<String>(Arrays.asList("anexo4000.txt")));
		mag.sendMessage("default", m);
		// GreenMail makes a box for each recipient on receipt, so the TO and the CC address each
		// get one message.
		assertEquals(1, caixa("fiscal@cliente.example").length);
		Message[] r = caixa("copia@cliente.example");
		assertEquals("fiscal@cliente.example", r[0].getRecipients(RecipientType.TO)[0].toString());
		assertEquals("copia@cliente.example", r[0].getRecipients(RecipientType.CC)[0].toString());
		assertEquals("NF-e 4000", r[0].getSubject());
		MimeMultipart mm = (MimeMultipart) r[0].getContent();
		assertEquals("Segue o anexo", mm.getBodyPart(0).getContent());
		assertEquals("anexo4000.txt", mm.getBodyPart(1).getFileName());
		assertEquals("conteudo do anexo", mm.getBodyPart(1).getContent());

		// An unknown account name reaches the client as a RemoteException carrying that text.
		RemoteException e = assertThrows(RemoteException.class, () -> mag.sendMessage("nenhuma", m));
		assertTrue(e.getMessage().contains("Account name not found!"), e.getMessage());
	}

	@Test
	@Order(2)
	public void smtpReceivedMessageCarregaOsJars() throws Exception {
		// Deleted first because a previous run leaves the jar; without it the output must not
		// claim a provider is installed.
		new File("lib/exchange.jar").delete();
		assertFalse(saida(() -> SMTPReceivedMessage.main(null)).contains("installed"));

		// lib/exchange.jar: an Exchange provider for mypop3 and mysmtp, built on JavaMail's own
		Path pkg = Files.createDirectories(Files.createTempDirectory("exjello").resolve("org/exjello/mail"));
		// Each class extends JavaMail's POP3Store or SMTPTransport with just the (Session,
		// URLName) constructor, compiled against the jar that Store was loaded from.
		String[][] classes = {{"ExchangeStore", "com.sun.mail.pop3.POP3Store"}, {"ExchangeTransport", "com.sun.mail.smtp.SMTPTransport"}};
		String cp = Paths.get(Store.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		for (String[] c : classes) {
			Files.writeString(pkg.resolve(c[0] + ".java"), "package org.exjello.mail; public class " + c[0] + " extends " + c[1]
					+ " { public " + c[0] + "(javax.mail.Session s, javax.mail.URLName u) { super(s, u); } }");
			assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", cp, pkg.resolve(c[0] + ".java").toString()));
		}
		new File("lib").mkdirs();
		try (JarOutputStream j = new JarOutputStream(new FileOutputStream("lib/exchange.jar"))) {
			// The javamail.providers entry maps protocols mypop3 and mysmtp to those classes;
			// SMTPReceivedMessage is expected to find them in lib/exchange.jar.
			j.putNextEntry(new JarEntry("META-INF/javamail.providers"));
			j.write(("protocol=mypop3; type=store; class=org.exjello.mail.ExchangeStore; vendor=exJello;\n"
					+ "protocol=mysmtp; type=transport; class=org.exjello.mail.ExchangeTransport; vendor=exJello;\n").getBytes());
			for (String[] c : classes) {
				j.putNextEntry(new JarEntry("org/exjello/mail/" + c[0] + ".class"));
				j.write(Files.readAllBytes(pkg.resolve(c[0] + ".class")));
			}
		}
		String s = saida(() -> SMTPReceivedMessage.main(null));
		assertTrue(s.contains("The exJello POP3 provider IS installed.") && s.contains("The exJello SMTP provider IS installed."), s);
	}

	@Test
	@Order(3)
	public void mimeMessageReaderProcessaMensagemSalva() throws Exception {
		// A fixed name the reader is expected to read; outside Windows it is a plain file with a
		// backslash in its name in the working directory.
		try (FileOutputStream o = new FileOutputStream("G:\\mail.google.com")) {
			mensagem("NF-e 4006", parte(documento("nfe", 4006).getBytes(), "application/octet-stream", "nfe4006.xml", "base64")).writeTo(o);
		}
		// on its own, as the README runs it: it reads the configuration itself
		Process p = Servidor.java("", "mimereader.log", MimeMessageReader.class.getName());
		esperar("NFe" + chave("nfe", 4006), ESTADO_XML.VALIDADA, 30);
		// Destroyed once the document is validated; otherwise the shutdown hook Servidor.java
		// registers would stop it.
		p.destroy();
	}

	@Test
	@Order(4)
	public void pop3CheckerLeAsContasEImprimeOCache() throws Exception {
		// POP3Checker writes the base64 parts here; deleting the file first means only this run's
		// content counts.
		Path k = Paths.get("C:\\k.xml");
		Files.deleteIfExists(k);
		String s = saida(() -> {
			// The main runs in a daemon thread so it cannot keep the JVM alive; the capture waits
			// up to 20 s (40 polls of 500 ms) for the 4001 key and 4 s more for the cache print.
			daemon(() -> POP3Checker.main(null));
			for (int i = 0; i < 40 && !(ler(k).contains(chave("nfe", 4001))); i++) {
				Thread.sleep(500);
			}
			Thread.sleep(4000);
		});
		// each base64 part of the messages read is written to this one file
		assertTrue(ler(k).contains(chave("nfe", 4001)));
		// Expects an empty map to be printed at some point.
		assertTrue(s.contains("{}"), s);
		// the pass puts the XML part of each message in the cache, under the account's id
		assertTrue(s.matches("(?s).*\\{\\d+=\\[[^\\]]*" + chave("nfe", 4003) + ".*"), s);
	}

	@Test
	@Order(5)
	public void findEmailsDevolveAsContas() throws Exception {
		// Built directly in this JVM rather than reached over RMI; an empty filter returns every
		// account, and the first now points at localhost.
		Vector<Emails> contas = new ManagerRECImpl().findEmails(new Hashtable<String, String>());
		assertEquals(mag.getAllEmails().size(), contas.size());
		assertEquals("localhost", contas.get(0).getServidorpop3());
	}

	@Test
	@Order(6)
	public void agendaDoEmailEntregaOsAnexosAoXMLController() throws Exception {
		// The job registered as verificaemail is EmailChecker.
		assertEquals(EmailChecker.class, new StdSchedulerFactory().getScheduler().getJobDetail("verificaemail", "verificaemail").getJobClass());
		// The long wait covers a running pass that must end first plus the per-account pause; the
		// later documents come in the same pass, so shorter waits suffice.
		esperar("NFe" + chave("nfe", 4001), ESTADO_XML.VALIDADA, 150);
		esperar("CTe" + chave("cte", 4002), ESTADO_XML.VALIDADA, 20);
		esperar("NFe" + chave("nfe", 4003), ESTADO_XML.VALIDADA, 20);
		esperar("CTe" + chave("cte", 4004), ESTADO_XML.VALIDADA, 20);
		esperar("NFe" + chave("nfe", 4007), ESTADO_XML.VALIDADA, 20);
		// Exactly one new saved copy of the failing message.
		assertEquals(salvasAntes + 1, salvas("NF-e 4999 com erro"));
	}

	@Test
	@Order(7)
	public void emailCheckerMainLeSoAsNovas() throws Exception {
		// 4001 is listed in canceladas.txt and a cancellation naming it is sent with the new NF-e
		// 4005; EmailChecker.main must store 4005 in any state and move 4001 to CANCELADA.
		String nfe = chave("nfe", 4001);
		Files.write(Paths.get("canceladas.txt"), (nfe + "\n").getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		// the reader takes as a cancellation a text with "retCance" in it, which retCancNFe alone lacks
		String canc = "<!-- retCancelamento --><retCancNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"2.00\"><infCanc><chNFe>" + nfe
				+ "</chNFe></infCanc></retCancNFe>";
		Transport.send(mensagem("NF-e 4005 e cancelamento", parte(documento("nfe", 4005).getBytes(), "text/xml", "nfe4005.xml", null),
				parte(canc.getBytes(), "text/xml", "canc.xml", null)));
		daemon(() -> EmailChecker.main(null));
		esperar("NFe" + chave("nfe", 4005), null, 30);
		esperar("NFe" + nfe, ESTADO_XML.CANCELADA, 20);
		// the failed message, read again, was not saved again
		assertEquals(salvasAntes + 1, salvas("NF-e 4999 com erro"));
	}

	/**
	 * A null nome leaves the part without a file name, and a null codificacao leaves the transfer
	 * encoding for JavaMail to choose when the message is saved.
	 */
	private static MimeBodyPart parte(byte[] conteudo, String tipo, String nome, String codificacao) throws Exception {
		MimeBodyPart p = new MimeBodyPart();
		p.setDataHandler(new DataHandler(new ByteArrayDataSource(conteudo, tipo)));
		if (nome != null) {
			p.setFileName(nome);
		}
		if (codificacao != null) {
			p.setHeader("Content-Transfer-Encoding", codificacao);
		}
		return p;
	}

	/**
	 * mail.smtp.host is what lets Transport.send reach GreenMail; saveChanges fixes the headers
	 * before the message is sent or written out.
	 */
	private static MimeMessage mensagem(String assunto, MimeBodyPart... partes) throws Exception {
		Properties p = new Properties();
		p.put("mail.smtp.host", "localhost");
		MimeMessage m = new MimeMessage(Session.getInstance(p));
		m.setFrom("emitente@fornecedor.example");
		m.setRecipients(RecipientType.TO, CAIXA);
		m.setSubject(assunto);
		MimeMultipart mm = new MimeMultipart();
		for (MimeBodyPart b : partes) {
			mm.addBodyPart(b);
		}
		m.setContent(mm);
		m.saveChanges();
		return m;
	}

	/** The messages in a box GreenMail made on receipt (login and password: the address). */
	private static Message[] caixa(String email) throws Exception {
		// Plain POP3 on its default port, where GreenMail's standard POP3 setup listens.
		Store s = Session.getInstance(new Properties()).getStore("pop3");
		s.connect("localhost", email, email);
		Folder f = s.getFolder("INBOX");
		f.open(Folder.READ_ONLY);
		return f.getMessages();
	}

	private static URL jar(String classe) throws Exception {
		// The jar or directory the class was loaded from on the test classpath.
		return Class.forName(classe).getProtectionDomain().getCodeSource().getLocation();
	}

	/** Messages saved by MessageMailSerializer in pastasaida with this subject. */
	private static int salvas(String assunto) {
		int n = 0;
		// Counts the files in saida whose names start with "maildir" and that contain the subject
		// header.
		for (File f : new File("saida").listFiles()) {
			if (f.getName().startsWith("maildir") && ler(f.toPath()).contains("Subject: " + assunto)) {
				n++;
			}
		}
		return n;
	}

	private static String ler(Path p) {
		try {
			// ISO-8859-1 maps every byte to a character, so any file reads without decoding
			// errors; a missing file gives "", which keeps the polling loops waiting.
			return new String(Files.readAllBytes(p), StandardCharsets.ISO_8859_1);
		} catch (Exception e) {
			return "";
		}
	}

	private static void daemon(Runnable r) {
		// A daemon thread does not keep the JVM alive when its main never returns.
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Lets a step throw checked exceptions, which Runnable cannot.
	 */
	interface Passo {
		void run() throws Exception;
	}

	/** What System.out gets while the step runs; a program's main runs in a thread of its own. */
	private static String saida(Passo passo) throws Exception {
		// System.out is replaced for the whole JVM, so anything any thread prints while the step
		// runs lands in the buffer; it is restored in finally even if join is interrupted.
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true));
		try {
			Thread t = new Thread(() -> {
				try {
					passo.run();
				} catch (Exception e) {
					// An exception ends only the step's thread; saida still returns whatever was
					// printed.
					throw new RuntimeException(e);
				}
			});
			t.start();
			t.join();
		} finally {
			System.setOut(out);
		}
		return b.toString();
	}
}
