/*
 * Checks the server's report and export calls on two NF-e received through the entrada folder: a
 * PDF report with its PostScript source, Excel and text reports, the scheduled text file, a zip of
 * stored XML and the text conversion of one NF-e. The two documents are received once in receber
 * and kept in static fields, and each test reads them. Every report request starts from pedido,
 * and every result comes back as a server-side File whose bytes are read with downloadFile.
 */
package br.com.ixdeno.cterec.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.ixdeno.cterec.Servidor;
import br.com.ixdeno.cterec.manager.TTIRecManager;
import br.com.ixdeno.cterec.persistence.Empresa;
import br.com.ixdeno.cterec.persistence.XMLInfo;
import br.com.ixdeno.cterec.persistence.XMLInfo.ESTADO_XML;
import br.com.ixdeno.cterec.printer.PSGeneratorPrinter;
import br.com.ixdeno.cterec.tool.ConvertXMLToTxt;
import br.com.ixdeno.sefaz.persistence.dao.DaoFactory;
import br.com.ixdeno.sefaz.querier.QuerierRemoteImpl;
import br.com.ixdeno.sefaz.util.MainParameters;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The reports and exports a client asks the server for (createRelatorio, createZipFile, downloadFile,
 * genericCall fillexcel), the scheduled text report and ConvertXMLToTxt, on NF-e received through the
 * entrada folder: 6001 authorized, 6002 cancelled.
 */
public class RelatoriosTest {

	/**
	 * EMIT and DEST are the emitter and recipient CNPJ of the generated documents, and the
	 * assertions look for them in report text and zip paths.
	 */
	private static final String EMIT = "11222333000181", DEST = "12345678000195";
	private static TTIRecManager mag;
	private static XMLInfo valida, cancelada;
	private static String hoje, amanha;
	/**
	 * Set when the class loads, before receber runs, so any file in retorno modified after it
	 * belongs to this run.
	 */
	private static long inicio = System.currentTimeMillis();

	@BeforeAll
	public static void receber() throws Exception {
		// The querier is started only if none is registered yet, so several test classes can share
		// one querier in the same JVM.
		mag = Servidor.iniciar();
		if (QuerierRemoteImpl.getQuerierReference() == null) {
			QuerierRemoteImpl.main(null);
		}
		// The key of 6002 is listed in canceladas.txt before its file arrives, and that is what
		// makes it end CANCELADA in the wait below.
		Files.writeString(Paths.get("canceladas.txt"), Servidor.chave("nfe", 6002) + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		for (int n : new int[] {6001, 6002}) {
			// Each file is first written in the working folder and then moved into entrada, so its
			// full content is there once the name appears.
			Files.move(Files.writeString(Paths.get("nfe" + n + ".xml"), Servidor.documento("nfe", n)), Paths.get("entrada/nfe" + n + ".xml"));
		}
		valida = Servidor.esperar("NFe" + Servidor.chave("nfe", 6001), ESTADO_XML.VALIDADA, 30);
		cancelada = Servidor.esperar("NFe" + Servidor.chave("nfe", 6002), ESTADO_XML.CANCELADA, 30);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		hoje = f.format(new Date());
		// hoje and amanha form the date range of every request made by pedido; 86400000 ms is 24
		// hours, so amanha is the next calendar day.
		amanha = f.format(new Date(System.currentTimeMillis() + 86400000L));
	}

	@Test
	public void relatorioPdfTemUmaPaginaACada76Linhas() throws Exception {
		// 40 rounds of two infos give 80 report rows, which is more than fit on one page.
		Vector<XMLInfo> linhas = new Vector<XMLInfo>();
		for (int i = 0; i < 40; i++) {
			linhas.add(valida);
			linhas.add(cancelada);
		}
		Hashtable<String, Object> p = pedido("pdf");
		p.put("infos", linhas);
		String pdf = new String(mag.downloadFile(mag.createRelatorio(p)), StandardCharsets.ISO_8859_1);
		assertTrue(pdf.startsWith("%PDF"));
		// The test expects the printer to leave the PostScript of its last report at this fixed
		// path, so the layout is checked on that source rather than on the PDF.
		String ps = Files.readString(Paths.get("C:\\last.ps"));
		assertTrue(ps.contains("%%Page: 2 2\n"), ps);
		// Each row emits exactly one ") consulta_estado", so splitting yields 81 pieces for 80
		// rows.
		assertEquals(80, ps.split("\\) consulta_estado").length - 1);
		assertTrue(ps.contains("(VALIDADA) consulta_estado") && ps.contains("(CANCELADA) consulta_estado"));
		assertTrue(ps.contains("(" + EMIT + ": "));
		assertTrue(ps.contains(" (001 - 000006001) consulta_numero_serie"));
		assertEquals(2, paginas(pdf));

		File[] antes = new File("pdf").listFiles();
		// Running the printer's main on its own must add exactly one file to the pdf folder, and
		// its PostScript has a first page.
		PSGeneratorPrinter.main(null);
		assertEquals(antes.length + 1, new File("pdf").listFiles().length);
		assertTrue(Files.readString(Paths.get("C:\\last.ps")).contains("%%Page: 1 1\n"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void relatorioPdfComConversorEmPastaComEspacoOuQueFalha() throws Exception {
		// The configured -pfx converter command is saved so the finally block can restore it for
		// the other tests.
		String configurado = MainParameters.getPfx();
		Path conversor = Files.createDirectories(Paths.get("conversor pdf")).resolve("ps2pdf");
		// The wrapper only forwards its arguments to ps2pdf; it is there so the converter path
		// contains a space.
		Files.writeString(conversor, "#!/bin/sh\nexec ps2pdf \"$@\"\n");
		conversor.toFile().setExecutable(true);
		try {
			for (String comando : new String[] {conversor.toAbsolutePath().toString(), "false"}) {
				MainParameters.processArguments(new String[] {"-pfx", comando});
				PSGeneratorPrinter printer = new PSGeneratorPrinter((Hashtable<String, String>) pedido("pdf").get("header"), new Vector<XMLInfo>(Arrays.asList(valida)));
				printer.create();
				// generatePDF runs on another thread and is aborted after 60 seconds, so a
				// converter that never answers fails the test instead of blocking it.
				File pdf = assertTimeoutPreemptively(Duration.ofSeconds(60), printer::generatePDF);
				// a converter that fails writes no PDF: no file, and no endless wait for it
				assertEquals(comando.equals("false"), pdf == null);
			}
		} finally {
			MainParameters.processArguments(new String[] {"-pfx", configurado});
		}
	}

	@Test
	public void relatoriosExcel() throws Exception {
		Hashtable<String, Object> p = pedido("xls");
		p.put("infos", new Vector<Object>(Arrays.asList(valida, cancelada)));
		Sheet s = planilha(mag.createRelatorio(p));
		String cabecalho = "";
		// The header cells are joined with ";" so the check below matches a whole cell,
		// "datainicio: <today>".
		for (org.apache.poi.ss.usermodel.Cell c : s.getRow(0)) {
			cabecalho += c.getStringCellValue() + ";";
		}
		assertTrue(cabecalho.contains("datainicio: " + hoje + ";"), cabecalho);
		assertEquals("Chave", s.getRow(1).getCell(0).getStringCellValue());
		// Data starts at row 2 in the order of infos: valida is row 2 and cancelada row 3, with
		// the key in column 0, the number in column 2 and the state in column 7.
		assertEquals(valida.getId(), s.getRow(2).getCell(0).getStringCellValue());
		assertEquals(6001, (int) s.getRow(2).getCell(2).getNumericCellValue());
		assertEquals("CANCELADA", s.getRow(3).getCell(7).getStringCellValue());

		Hashtable<String, Object> g = new Hashtable<String, Object>();
		g.put("fillexcel", "saida/preenchida.xls");
		// The fillexcel call writes the workbook to the given path on the server side; its first
		// sheet must be named "relatorio".
		mag.genericCall(g);
		assertEquals("relatorio", planilha(new File("saida/preenchida.xls")).getSheetName());

		p = pedido("relatorio");
		p.put("typerelatorio", "recebidas");
		p.put("cnpjsemit", new Vector<String>(Arrays.asList(EMIT)));
		s = planilha(mag.createRelatorio(p));
		List<String> chaves = new ArrayList<String>();
		// Rows 2 through getLastRowNum inclusive are the data rows, and every one must carry DEST
		// in column 4.
		for (int i = 2; i <= s.getLastRowNum(); i++) {
			chaves.add(s.getRow(i).getCell(0).getStringCellValue());
			assertEquals(DEST, s.getRow(i).getCell(4).getStringCellValue());
		}
		assertTrue(chaves.containsAll(Arrays.asList(valida.getId(), cancelada.getId())), chaves.toString());
		// abbott and ttirec read the link table LF.LF_NF_ENTRADA@ttihom, which only the Oracle
		// database has: here there is no report
		p.put("typerelatorio", "abbott");
		assertNull(mag.createRelatorio(p));
		p.put("typerelatorio", "ttirec");
		assertNull(mag.createRelatorio(p));
	}

	@Test
	public void relatorioTextoEQuantitativos() throws Exception {
		Hashtable<String, Object> p = pedido("txt");
		p.put("txtfile", "");
		// The second emitter in the list has no documents here, so only lines for EMIT are
		// expected.
		p.put("cnpjemit", new Vector<String>(Arrays.asList(EMIT, "00000000000000")));
		String txt = new String(mag.downloadFile(mag.createRelatorio(p)), StandardCharsets.ISO_8859_1);
		// Each line is "CTe", emitter, recipient, the number padded to nine digits, one more
		// digit, two spaces and the key; here that digit is "1", while the scheduled file checked
		// below writes "0" in the same place.
		assertTrue(txt.contains("CTe" + EMIT + DEST + "0000060011  " + valida.getId() + "\n"), txt);
		assertTrue(txt.contains(DEST + "0000060021  " + cancelada.getId() + "\n"), txt);

		p = pedido("excelquanti");
		p.put("excelquanti", "");
		p.put("cnpjemit", new Vector<String>(Arrays.asList(EMIT)));
		Sheet s = planilha(mag.createRelatorio(p));
		assertEquals("\"emitente\"", s.getRow(0).getCell(0).getStringCellValue());
		String nome = DaoFactory.createDAO(Empresa.class).findEntity(EMIT).getNome();
		int ultima = s.getLastRowNum();
		assertEquals(nome, s.getRow(1).getCell(2).getStringCellValue());
		assertEquals("Total NF-e com XML:", s.getRow(ultima - 1).getCell(0).getStringCellValue());
		// Rows 1 through ultima-2 are data rows, so the total on the second-to-last row is
		// ultima-2; for example, if ultima is 5, rows 1 to 3 are data and the total is "3".
		assertEquals(String.valueOf(ultima - 2), s.getRow(ultima - 1).getCell(1).getStringCellValue());
		assertEquals("0", s.getRow(ultima).getCell(1).getStringCellValue());

		p.put("type", "excelquantisimples");
		p.put("excelquantisimples", "");
		s = planilha(mag.createRelatorio(p));
		// The simple variant has only three rows (indexes 0 to 2), and its row 1 repeats the same
		// total.
		assertEquals(2, s.getLastRowNum());
		assertEquals(String.valueOf(ultima - 2), s.getRow(1).getCell(1).getStringCellValue());
	}

	@Test
	public void arquivoAgendadoEscreveCadaPendenteUmaVez() throws Exception {
		String linha = "CTe" + EMIT + DEST + "000006001" + "0  " + valida.getId();
		// The generator runs twice; a pending document must be written by the first run only, so
		// the line is counted once across both runs' files.
		new TxtReportGenerator().execute(null);
		new TxtReportGenerator().execute(null);
		int vezes = 0;
		// Only files modified since inicio are read, so lines from earlier runs are not counted.
		for (File f : new File("retorno").listFiles(a -> a.lastModified() >= inicio)) {
			vezes += Files.readAllLines(f.toPath()).stream().filter(linha::equals).count();
		}
		assertEquals(1, vezes);
		// only the report status changed on the row
		XMLInfo depois = DaoFactory.createDAO(XMLInfo.class).findEntity(valida.getId());
		assertEquals(ESTADO_XML.VALIDADA, depois.getEstado());
		// Reloading the row from the database shows that its state and XML are unchanged after the
		// reports.
		assertEquals(valida.getXmlString(), depois.getXmlString());
	}

	@Test
	public void zipPorDestinatarioEmitenteAnoEMes() throws Exception {
		Hashtable<String, String> props = new Hashtable<String, String>();
		props.put("type", "NFE");
		Vector<String> emit = new Vector<String>(Arrays.asList(EMIT));
		// The date range is today to today; the documents were received today in receber.
		File zip = mag.createZipFile(emit, new Vector<String>(Arrays.asList(DEST)), new Date(), new Date(), props);
		List<String> nomes = new ArrayList<String>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(mag.downloadFile(zip)))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				nomes.add(e.getName());
			}
		}
		// the top folder is the recipient's "<cnpj>_<nome>", cancelled ones too; the "/" of a
		// name like "HOSPITAL MODELO S/A" makes it two folders, and the zip starts at the last one
		String d = new File(DEST + "_" + DaoFactory.createDAO(Empresa.class).findEntity(DEST).getNome()).getName();
		String e = EMIT + "_" + DaoFactory.createDAO(Empresa.class).findEntity(EMIT).getNome();
		// The month folder uses the default locale's short month name; for a document received in
		// March 2012 with an English locale it is "2012/Mar_2012".
		String mes = new SimpleDateFormat("yyyy/MMM_yyyy").format(valida.getDataRecebida());
		assertTrue(nomes.contains(d + "/" + e + "/" + mes + "/" + valida.getId() + "_prot.xml"), nomes.toString());
		assertTrue(nomes.contains(d + "/" + e + "/" + mes + "/" + cancelada.getId() + "_canc_prot.xml"), nomes.toString());
		// An authorized document never gets a _canc entry and a cancelled one never gets a plain
		// _prot entry.
		assertTrue(nomes.stream().noneMatch(n -> n.contains(valida.getId() + "_canc") || n.contains(cancelada.getId() + "_prot")));

		// nothing to zip: no file
		assertNull(mag.createZipFile(new Vector<String>(Arrays.asList("00000000000000")), new Vector<String>(), new Date(), new Date(), props));
	}

	@Test
	public void zipComEmitenteSemEmpresa() throws Exception {
		XMLInfo x = new XMLInfo();
		// The document is saved straight through the DAO with a new key and an emitter CNPJ that
		// no received document uses, without passing through entrada.
		x.setId("NFe" + Servidor.chave("nfe", 6003));
		x.setXmlString(valida.getXmlString());
		x.setXmlProtocolo(valida.getXmlProtocolo());
		x.setType(valida.getType());
		x.setEstado(ESTADO_XML.VALIDADA);
		x.setDataRecebida(new Date());
		x.setCnpjEmitente("55666777000188");
		x.setCnpjDestinatario(DEST);
		DaoFactory.createDAO(XMLInfo.class).saveEntity(x);
		Hashtable<String, String> props = new Hashtable<String, String>();
		props.put("type", "NFE");
		File zip = mag.createZipFile(new Vector<String>(Arrays.asList("55666777000188")), new Vector<String>(), new Date(), new Date(), props);
		// Entry names are stored as plain bytes in the zip, so reading the file as ISO-8859-1 text
		// is enough to find the bare CNPJ used as a folder.
		assertTrue(zip != null && new String(mag.downloadFile(zip), StandardCharsets.ISO_8859_1).contains("/55666777000188/"));
	}

	@Test
	public void nfeViraTextoComPipes() throws Exception {
		// The converter writes its output next to the given name, as nfe6010.txt, which is read
		// below.
		new ConvertXMLToTxt("nfe6010.xml", Servidor.documento("nfe", 6010)).convert();
		// Fields end with " |": first the invoice totals line, then one line per installment, then
		// one line per item, with a lot line after the item that has a lot; empty fields keep
		// their separator.
		assertEquals("11222333000181 |DISTRIBUIDORA EXEMPLO LTDA |1 |6010 |2012-03-20 |120.00 |21.60 |0.00 |0.00 |165.00 |0.00 |0.00 |5.00 |2.00 |1.98 |9.12 |6.00 |168.00 |\n"
				+ "1234/1 |2012-04-19 |84.00 |\n1234/2 |2012-05-19 |84.00 |\n"
				+ "7891234567895 |DIPIRONA SODICA 500MG CX 10 COMP |30049099 |5102 |CX |10.0000 |12.5000000000 |125.00 | |5.00 |"
				+ "120.00 |18.00 |21.60 | |5.00 |6.00 |1.98 |9.12 |Lote LT2012A validade 01/2014\n"
				+ "LT2012A |10.000 |2012-01-10 |2014-01-10 |15.90 |\n"
				+ "7899876543210 |LUVA PROCEDIMENTO M CX 100 |40151900 |5405 |CX |2.0000 |20.0000000000 |40.00 |2.00 | |"
				+ " | | | | | | | |\n", Files.readString(Paths.get("nfe6010.txt")));
	}

	/**
	 * Builds a report request of the given type over today to tomorrow for EMIT and DEST; it reads
	 * hoje and amanha, so it only gives full dates after receber has run.
	 */
	private static Hashtable<String, Object> pedido(String type) {
		Hashtable<String, String> header = new Hashtable<String, String>();
		header.put("dataconsulta", hoje);
		header.put("emitente", EMIT);
		header.put("destinatario", DEST);
		header.put("datainicio", hoje);
		header.put("datafim", amanha);
		Hashtable<String, Object> p = new Hashtable<String, Object>();
		p.put("type", type);
		p.put("header", header);
		p.put("cnpjs", new Vector<String>(Arrays.asList(DEST)));
		p.put("d1", hoje);
		p.put("d2", amanha);
		return p;
	}

	private static Sheet planilha(File f) throws Exception {
		// The server's file is read through downloadFile and opened as an old-format .xls
		// workbook; only the first sheet is returned.
		return new HSSFWorkbook(new ByteArrayInputStream(mag.downloadFile(f))).getSheetAt(0);
	}

	private static int paginas(String pdf) {
		// The pattern takes a page object but not the /Pages tree node, because the character
		// after "Page" must not be "s"; a PDF with two page objects and one /Pages node splits
		// into 3 pieces and gives 2.
		return pdf.split("/Type\\s*/Page[^s]").length - 1;
	}
}
