/*
 * Builds an HSSF workbook with one sheet and writes it to a file: create picks a temporary file
 * and calls fillWorkbook, and generatePDF then returns that file. The type of the first entry in
 * infos picks the column titles for the whole sheet, while each entry picks its own row layout. An
 * entry of any other type leaves a blank row. Failures are logged, not thrown.
 */
package br.com.ixdeno.cterec.excel;

import br.com.ixdeno.cterec.comparator.NFAbbottInfo;
import br.com.ixdeno.cterec.persistence.XMLInfo;
import br.com.ixdeno.sefaz.log.MyLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Writes an .xls report: one row with the header entries ("key: value"), a row of column titles,
 * then one row per XMLInfo or NFAbbottInfo in infos.
 */
public class ExcelDocumentGenerator {

	/**
	 * Each title array lines up by index with the columns of fillXMLInfoRow or fillAbbottRow, so
	 * adding a column means changing both the titles and the row method.
	 */
	private static final String[] TITLES_XMLINFO = { "Chave", "Serie", "Numero", "CNPJ emitente",
			"CNPJ destinatario", "Recebida", "Protocolo", "Estado", "Mensagem SEFAZ" };
	private static final String[] TITLES_ABBOTT = { "Chave", "NF", "Serie", "CNPJ emitente",
			"CNPJ destinatario", "Emissao", "Entrada", "Docnum", "Total da nota" };

	protected File fileout;
	protected Vector<Object> infos;
	private Hashtable<String, String> header;
	/**
	 * SimpleDateFormat is not thread-safe, so one generator must not fill workbooks from several
	 * threads at once.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	public ExcelDocumentGenerator(Hashtable<String, String> header, Vector<Object> infos) {
		this.header = header;
		this.infos = infos;
	}

	/**
	 * Writes the workbook to a new temporary file, returned by generatePDF.
	 */
	public void create() {
		try {
			// If the temporary file cannot be created, the exception is logged and fileout keeps
			// its old value, which is null on a new generator.
			fillWorkbook(File.createTempFile("relatorio", ".xls").getAbsolutePath());
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}
	}

	/**
	 * The file written by create (an .xls despite the name).
	 */
	public File generatePDF() {
		// Null until create or fillWorkbook has run. Because fileout is set before writing starts,
		// after a failed write this can point at a missing or partial file.
		return fileout;
	}

	/**
	 * Writes the header and infos of this generator to the workbook fileName.
	 */
	public void fillWorkbook(String fileName) {
		fileout = new File(fileName);
		try {
			Workbook wb = new HSSFWorkbook();
			Sheet s = wb.createSheet("relatorio");
			int rownum = 0;
			// Hashtable order is unspecified, so header cells may not follow insertion order. Each
			// entry takes one cell: {cnpj=123} gives "cnpj: 123" in column 0.
			if (header != null && !header.isEmpty()) {
				Row row = s.createRow(rownum++);
				int col = 0;
				for (String key : header.keySet()) {
					cell(row, col++, key + ": " + header.get(key));
				}
			}
			if (infos != null && !infos.isEmpty()) {
				Row row = s.createRow(rownum++);
				// Only the first entry picks the titles: a Vector starting with an NFAbbottInfo
				// gets TITLES_ABBOTT even if XMLInfo entries follow.
				String[] titles = infos.get(0) instanceof NFAbbottInfo ? TITLES_ABBOTT : TITLES_XMLINFO;
				for (int i = 0; i < titles.length; i++) {
					cell(row, i, titles[i]);
				}
				// rownum keeps counting after the title row, so with a header the first data row
				// is sheet row 2, and without one it is row 1.
				for (int i = 0; i < infos.size(); i++) {
					Object info = infos.get(i);
					Row r = s.createRow(rownum++);
					if (info instanceof XMLInfo) {
						fillXMLInfoRow(i, r, (XMLInfo) info);
					} else if (info instanceof NFAbbottInfo) {
						fillAbbottRow(r, (NFAbbottInfo) info);
					}
				}
			}
			// FileOutputStream replaces any existing file of that name.
			FileOutputStream out = new FileOutputStream(fileout);
			wb.write(out);
			out.close();
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Columns follow TITLES_XMLINFO index by index; a null getter value leaves its cell out.
	 */
	protected void fillXMLInfoRow(int rownum, Row row, XMLInfo info) {
		cell(row, 0, info.getId());
		cell(row, 1, info.getSerie());
		cell(row, 2, info.getNumero());
		cell(row, 3, info.getCnpjEmitente());
		cell(row, 4, info.getCnpjDestinatario());
		cell(row, 5, info.getDataRecebida());
		cell(row, 6, info.getProtocolo());
		cell(row, 7, info.getEstado());
		cell(row, 8, info.getMessageSefaz());
	}

	private void fillAbbottRow(Row row, NFAbbottInfo info) {
		cell(row, 0, info.getChave());
		cell(row, 1, info.getNUM_NF());
		cell(row, 2, info.getSERIE());
		cell(row, 3, info.getCGC_CPF());
		cell(row, 4, info.getCnpjdest());
		cell(row, 5, info.getDT_EMISSAO());
		cell(row, 6, info.getDT_ENTRADA());
		cell(row, 7, info.getDOCNUM());
		cell(row, 8, info.getTOTAL_DA_NOTA());
	}

	/**
	 * Numbers as numeric cells, dates as dd/MM/yyyy HH:mm:ss text, null as no cell.
	 */
	private void cell(Row row, int col, Object value) {
		// Skipping nulls leaves gaps instead of empty strings, so a column may have no cell in
		// some rows.
		if (value == null) {
			return;
		}
		Cell c = row.createCell(col);
		if (value instanceof Number) {
			// Every Number is widened to double: a float total of 12.5f is stored as 12.5.
			c.setCellValue(((Number) value).doubleValue());
		} else if (value instanceof Date) {
			c.setCellValue(sdf.format((Date) value));
		} else {
			c.setCellValue(value.toString());
		}
	}
}
