/*
 * Writes a paged PostScript listing of XMLInfo rows to a fixed file, and can then hand that file
 * to an external converter to make a PDF. The constructor opens the output stream. create writes
 * the prolog from classpath resources, then a page setup and header for each block of
 * LINES_NUMBERS rows, then each row's fields, and finally the epilogue, which closes the stream.
 * generatePDF reads the same file, so it must follow create to see a finished document.
 */
package br.com.ixdeno.cterec.printer;

import br.com.ixdeno.cterec.persistence.Empresa;
import br.com.ixdeno.cterec.persistence.XMLInfo;
import br.com.ixdeno.cterec.util.Configurator;
import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.persistence.dao.DAO;
import br.com.ixdeno.sefaz.persistence.dao.DaoFactory;
import br.com.ixdeno.sefaz.util.KeyXmlManager;
import br.com.ixdeno.sefaz.util.MainParameters;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

public class PSGeneratorPrinter {

  /**
   * Rows per page, read by create and createInitPage. It is a mutable static, so a change affects
   * every instance.
   */
  public static int LINES_NUMBERS = 76;

  private PrintStream psstream;
  private File file;
  private int number = 1;
  private Hashtable<String, String> headerdata;
  private Vector<XMLInfo> infos;
  /**
   * Looks up the issuer company by CNPJ once per row in fillLine.
   */
  private DAO<Empresa> daoEmp;

  public PSGeneratorPrinter(Hashtable<String, String> headerdata, Vector<XMLInfo> infos) {
    this.headerdata = headerdata;
    this.infos = infos;
    daoEmp = DaoFactory.createDAO(Empresa.class);
    try {
      // Every instance writes to this one fixed path, so a later instance overwrites an earlier
      // report. If opening fails, the stack trace is printed and psstream stays null, so the first
      // write in create throws a NullPointerException.
      file = new File("C:\\last.ps");
      psstream = new PrintStream(file);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public File create() {
    startDocument();

    // counter counts the rows on the current page, and i is the downward offset from linepos; both
    // reset at each page start.
    int counter = 0;
    int i = 0;
    int headerpos = 800;
    int linepos = 550;
    int pagenumber = 1;
    // Integer division of the rows less one, plus one. For example, 10 rows give 0 + 1 = 1 page, 76
    // rows give 0 + 1 = 1 page and 100 rows give 1 + 1 = 2 pages.
    int totalpages = ((infos.size() - 1) / LINES_NUMBERS) + 1;
    boolean firstpage = true;

    // With an empty list the loop never runs, so no page or header is written, and endDocument
    // still emits a lone showpage.
    for (XMLInfo info : infos) {
      // True for the first row and then after every LINES_NUMBERS rows, because counter is reset
      // to zero when a page starts; with 76 rows per page, rows 1, 77 and 153 open pages 1, 2 and
      // 3.
      if (counter % LINES_NUMBERS == 0) {
        // showpage closes the previous page, so it is skipped before the first one; endDocument
        // emits the last page's showpage.
        if (!firstpage) {
          psstream.append("showpage\n\n");
          pagenumber++;
        }
        createInitPage(pagenumber);
        fillHeader(headerpos, headerdata.get("dataconsulta"), "" + pagenumber, "" + totalpages, headerdata.get("emitente"), headerdata.get("destinatario"), headerdata.get("datainicio"), headerdata.get("datafim"));
        i = 0;
        counter = 0;
        firstpage = false;
      }
      // Each row sits 7 units below the last: the first row on a page is at 550 - 7 = 543 and the
      // 76th at 550 - 532 = 18.
      i += 7;
      fillLine(linepos - i, info);
      counter++;
    }
    endDocument();
    return null;
  }

  private void startDocument() {
    toStream(psstream, readLocalResource("prologo.ps"));

    // Defines a PostScript form named consulta whose PaintProc pops the form dictionary and runs
    // the consulta.eps drawing, with an 842 by 842 bounding box and the identity matrix.
    psstream.println("/consulta");
    psstream.println("<< /FormType 1");
    psstream.println("/BBox [ 0 0 842 842 ]");
    psstream.println("/Matrix [ 1 0 0 1 0 0 ]");
    psstream.println("/PaintProc");
    psstream.println("{ pop");
    toStream(psstream, readLocalResource("consulta.eps"));
    psstream.println("} bind");
    psstream.println(">> def");

    toStream(psstream, readLocalResource("consulta.prop"));
    // Ends the DSC prolog and turns off duplex printing before the first page.
    psstream.println("%%EndProlog\n << /Duplex false >> setpagedevice");
  }

  private void createInitPage(int number) {
    // Same page total as in create, recomputed here; 100 rows give 99 / 76 + 1 = 2.
    int total = (infos.size() - 1) / LINES_NUMBERS;
    total++;
    psstream.println(new StringBuilder("%%Page: ").append(number).append(" ").append(total).toString());
    // These procedures must be defined by the prolog resources, or the interpreter stops with an
    // undefined error.
    psstream.println("orientacao_consulta_inicial");
    psstream.println("consulta_R_inicial_formulario");
  }

  // Preenche o principio da pagina
  private void fillHeader(float initpos, String dataconsulta, String paginanumero, String totalpagina, String emitente, String destinatario, String datainicio, String datafim) {
    // Each value goes inside a parenthesized PostScript string without escaping, and a missing
    // header key is appended by StringBuilder as the text null.
    psstream.println(new StringBuilder(" (").append(dataconsulta).append(") consulta_data_consulta").toString());
    psstream.println(new StringBuilder(" (").append(paginanumero).append(") consulta_numero_pagina").toString());
    psstream.println(new StringBuilder(" (").append(totalpagina).append(") consulta_total_pagina").toString());
    psstream.println(new StringBuilder(" (").append(emitente).append(") consulta_emitente").toString());
    psstream.println(new StringBuilder(" (").append(destinatario).append(") consulta_destinatario").toString());
    psstream.println(new StringBuilder(" (").append(datainicio).append(") consulta_data_inicio").toString());
    psstream.println(new StringBuilder(" (").append(datafim).append(") consulta_data_final").toString());
  }

  // Preenche cada linha da pagina de resultados
  private SimpleDateFormat dfh = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
  private SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

  /**
   * Each PostScript call starts with initpos as the y coordinate, printed as a float such as
   * 543.0, followed by a string and the procedure that places it.
   */
  private void fillLine(float initpos, XMLInfo info) {
    // numero de serie e numero / nota
    KeyXmlManager key = new KeyXmlManager(info.getId());
    // Series and note number are taken from a KeyXmlManager built on the row id.
    psstream.println(new StringBuilder(String.valueOf(initpos)).append(" (").append(key.getSerie()).append(" - ").append(key.getNumeroNota()).append(") consulta_numero_serie").toString());

    // cnpj Emitente : Nome
    String cnpjemitlong = "";
    // A known company shows as CNPJ, colon and name; an unknown one shows only the issuer CNPJ
    // from the row.
    Empresa emp = daoEmp.findEntity(info.getCnpjEmitente());
    if (emp != null) {
      String nomeemp = emp.getNome();
      // Parentheses are removed because the name is placed inside a parenthesized PostScript
      // string, where a stray one would end or unbalance it.
      nomeemp = nomeemp.replace("(", "");
      nomeemp = nomeemp.replace(")", "");
      nomeemp = nomeemp.replace("$", "");
      nomeemp = nomeemp.replace("%", "");
      nomeemp = nomeemp.replace("&", "");
      cnpjemitlong = new StringBuilder(String.valueOf(emp.getCnpj())).append(": ").append(nomeemp).toString();
      // Caps the text at 40 characters; a 14-digit CNPJ plus ": " uses 16, leaving 24 for the
      // name.
      if (cnpjemitlong.length() >= 40) {
        cnpjemitlong = cnpjemitlong.substring(0, 40);
      }
    } else {
      cnpjemitlong = info.getCnpjEmitente();
    }
    psstream.println(new StringBuilder(String.valueOf(initpos)).append(" (").append(cnpjemitlong).append(") consulta_cnpj").toString());

    // data de envio
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    // The received date uses its own formatter, with the same pattern as dfh.
    psstream.println(new StringBuilder(String.valueOf(initpos)).append(" (").append(sdf.format(info.getDataRecebida())).append(") consulta_data_envio").toString());

    // data de autorizacao

    String result = " ";
    // Expects the protocol as number, space, then a yyyy-MM-dd'T'HH:mm:ss timestamp, which is
    // reprinted with dfh. Any failure is swallowed and result keeps its last value: a null
    // protocol leaves null, which becomes empty below, and a protocol without a space, like the
    // one in main, stays whole.
    try {
      result = info.getProtocolo();
      String[] partes = result.split(" ");
      result = dfh.format(sdf2.parse(partes[1]));

    } catch (Exception e) {
    }

    if (result != null) {
      // Removes any literal null text from the value.
      result = result.replace("null", "");
    } else
      result = "";

    psstream.println(new StringBuilder(String.valueOf(initpos)).append(" (").append(result).append(") consulta_data_auto").toString());

    result = " ";
    // The protocol number is the first space-separated token; with no space it is the whole
    // protocol, and a null protocol prints as empty.
    try {
      result = info.getProtocolo();
      String[] partes = result.split(" ");
      result = partes[0];
    } catch (Exception e) {
    }

    if (result != null) {
      result = result.replace("null", "");
    } else
      result = "";
    // protocolo de autorizacao
    psstream.println(new StringBuilder(String.valueOf(initpos)).append(" (").append(result).append(") consulta_protocolo").toString());

    // estado
    if (info.getEstado().equals(XMLInfo.ESTADO_XML.VALIDADA_SEMXML)) {
      // VALIDADA_SEMXML gets a shorter label; every other state prints its enum name with _SEMXML
      // removed.
      psstream.println(new StringBuilder(String.valueOf(initpos)).append(" (").append("VAL_SEMXML").append(") consulta_estado").toString());
    } else {
      psstream.println(new StringBuilder(String.valueOf(initpos)).append(" (").append(info.getEstado().toString().replace("_SEMXML", "")).append(") consulta_estado").toString());
    }
  }

  private void endDocument() {
    // Closing the stream means later writes are dropped by PrintStream, so create produces output
    // once per instance.
    psstream.append("showpage\n");
    toStream(psstream, readLocalResource("epilogo.ps"));
    psstream.close();
  }

  private ArrayList<String> readLocalResource(String arquivo) {
    String linha = null;
    ArrayList<String> lista = new ArrayList<String>();
    // The name resolves relative to this class's package folder. A missing resource gives a null
    // stream, and wrapping it throws a NullPointerException. Lines are decoded with the platform
    // default charset, and a read error returns the lines read so far.
    InputStream is = PSGeneratorPrinter.class.getResourceAsStream(new StringBuilder("resources/").append(arquivo).toString());
    BufferedReader br1 = new BufferedReader(new InputStreamReader(is));
    try {
      while ((linha = br1.readLine()) != null) {
        lista.add(linha);
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    }

    try {
      br1.close();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    try {
      is.close();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    return lista;
  }

  public File generatePDF() {
    try {

      // createTempFile makes an empty file in the system temp folder; only its unique name is
      // reused for the output in the configured PDF folder.
      String pathname = Configurator.getPDFPath() + "/" + File.createTempFile("relatorio", ".pdf").getName();

      File fileout = new File(pathname);
      Runtime r = Runtime.getRuntime();
      // The command is the configured converter followed by the input PostScript path and the
      // output PDF path, each passed as one argument, so paths with spaces stay whole.
      String command = MainParameters.getPfx() + " " + file.getAbsolutePath() + " " + fileout.getAbsolutePath();
      MyLogger.getLog().info(new StringBuilder("DOS Command:").append(command).toString());
      Process p = r.exec(new String[] { MainParameters.getPfx(), file.getAbsolutePath(), fileout.getAbsolutePath() });

      // Waits for the converter to end. An output that is then missing or empty means it failed,
      // and no file is returned; otherwise it waits one more second before returning.
      p.waitFor();
      if (!fileout.exists() || fileout.length() == 0) {
        return null;
      }
      Thread.sleep(1000);
      return fileout;
    } catch (Exception e) {
      e.printStackTrace();
      return null;

    }
  }

  private void toStream(PrintStream fo, ArrayList<String> lista) {
    for (String linha : lista) {
      // println ends each line with the platform line separator.
      fo.println(linha);
    }
  }

  public static void main(String[] args) {
    Configurator.configure();
    System.out.println(13);
    // Builds a sample run: ten references to one XMLInfo and blank header values, then writes the
    // PostScript file and converts it to PDF.
    XMLInfo info = new XMLInfo();
    info.setId("001 - 00000123");
    info.setDataAutorizacaoSefaz("06/11/1980");
    info.setDataRecebida(Calendar.getInstance().getTime());
    info.setCnpjDestinatario("01234567891234: EmpresaExemplo");
    info.setProtocolo("123456789012345");
    info.setEstado(XMLInfo.ESTADO_XML.NAO_VALIDADA);

    Hashtable<String, String> headerdata = new Hashtable<String, String>();

    headerdata.put("dataconsulta", "");
    headerdata.put("paginanumero", "");
    headerdata.put("totalpagina", "");
    headerdata.put("emitente", "");
    headerdata.put("destinatario", "");
    headerdata.put("datainicio", "");
    headerdata.put("datafim", "");

    Vector<XMLInfo> infoss = new Vector<XMLInfo>();
    infoss.add(info);
    infoss.add(info);
    infoss.add(info);
    infoss.add(info);
    infoss.add(info);
    infoss.add(info);
    infoss.add(info);
    infoss.add(info);
    infoss.add(info);
    infoss.add(info);
    PSGeneratorPrinter printer = new PSGeneratorPrinter(headerdata, infoss);
    printer.create();
    printer.generatePDF();
  }
}
