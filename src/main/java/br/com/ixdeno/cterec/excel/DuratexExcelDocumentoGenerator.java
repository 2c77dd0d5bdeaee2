/*
 * Writes an .xls workbook with one row for each XMLInfo in infos, holding the emitter CNPJ, the
 * recipient CNPJ and the name of the Empresa stored under the emitter CNPJ. create sets up the
 * sheet, writes header row 0 when it meets the first XMLInfo, hands each data row to
 * fillXMLInfoRow, and then writes the workbook to fileout.
 */
package br.com.ixdeno.cterec.excel;

import br.com.ixdeno.cterec.persistence.Empresa;
import br.com.ixdeno.cterec.persistence.XMLInfo;
import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.persistence.dao.DAO;
import br.com.ixdeno.sefaz.persistence.dao.DaoFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;

import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class DuratexExcelDocumentoGenerator extends ExcelDocumentGenerator {

	/**
	 * Empresa rows are looked up with the emitter CNPJ as the entity id.
	 */
	private DAO<Empresa> daoEmp = DaoFactory.createDAO(Empresa.class);
	public DuratexExcelDocumentoGenerator(Hashtable<String, String> headerdata,
			Vector<Object> infos) {
		super(headerdata, infos);
	} 
	
	@Override
	public void create(){

		try {
			// A fixed output path, overwritten on every call; fileout is kept in the inherited
			// field.
			fileout = new File("C:\\workbook.xls");
			FileOutputStream out = new FileOutputStream(fileout);
			Workbook wb = new HSSFWorkbook();
			Sheet s = wb.createSheet();
			CellStyle cs = wb.createCellStyle();
			CellStyle cs2 = wb.createCellStyle();
			wb.createCellStyle();
			DataFormat df = wb.createDataFormat();
			Font f = wb.createFont();
			Font f2 = wb.createFont();
			f.setFontHeightInPoints((short) 12);
			f.setColor((short) 0xc);
			// make it bold

			f.setBoldweight(Font.BOLDWEIGHT_BOLD); 

			f2.setFontHeightInPoints((short) 10);
			f2.setColor((short) 0xa);
			// make it bold

			f2.setBoldweight(Font.BOLDWEIGHT_BOLD);
			f2.setStrikeout(true);
			// Apply style 1
			cs.setFont(f);
			cs.setDataFormat(df.getFormat("#,##0.0"));
			// Apply Style 2
			cs2.setDataFormat(HSSFDataFormat.getBuiltinFormat("MM/dd/yyyy"));
			// Name the first sheet "testes"

			wb.setSheetName(0,"testes");

			// column widths are measured in 1/256th of a character width
			s.setColumnWidth(0,5600);
			s.setColumnWidth(1,5600); 
			s.setColumnWidth(2,17600); 

			boolean isheader = true;
			for(int rownum=0;rownum<infos.size();rownum++){

				// Data rows start at 1 so row 0 is free for the header, and an entry that is not
				// an XMLInfo still leaves an empty row. The short cast keeps the index exact only
				// up to 32767.
				Row row = s.createRow((short)(rownum+1));

				Object info = infos.get(rownum);
				if(info instanceof XMLInfo){
					// The header is written once, and only if infos holds at least one XMLInfo.
					if(isheader){
						Row header = s.createRow(0);
						Cell cellHeader0 = header.createCell(0);
						// The quotation marks become part of the header text.
						cellHeader0.setCellValue("\"emitente\"");
						Cell cellHeader1 = header.createCell(1);
						cellHeader1.setCellValue("\"destinatario\"");
						Cell cellHeader2 = header.createCell(2);
						cellHeader2.setCellValue("\"nome empresa\"");
						isheader = false;
					}
					XMLInfo xmlinfo = (XMLInfo)info;
					fillXMLInfoRow(rownum, row, xmlinfo);
				}

			}

			wb.write(out); 
			out.close(); 

		}  catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}

	}	

	@Override
	public void fillXMLInfoRow(int rownum,Row row,XMLInfo info){

		Cell cellemit = row.createCell(0);
		cellemit.setCellValue(info.getCnpjEmitente());

		Cell celldest = row.createCell(1);
		celldest.setCellValue(info.getCnpjDestinatario());
		
		// When no Empresa matches, column 2 gets no cell at all.
		Empresa emp = daoEmp.findEntity(info.getCnpjEmitente());
		if(emp!=null){
			Cell cellnum = row.createCell(2);
			cellnum.setCellValue(emp.getNome());
		}

	}

}
