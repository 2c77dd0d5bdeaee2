/*
 * Takes parsed TNFe documents on the server, registers their emitter and recipient companies, and
 * writes the document text to directories chosen by rules stored in the database. The constructor
 * builds DAOs for companies, XML records and directories, an XMLGenerator for the reception
 * classes package, and a QuerierInstance. extractInfo and store are private and expect an already
 * parsed TNFe; store also needs its XMLInfo record and the XML string. main exercises match on a
 * sample record.
 */
package br.com.ixdeno.cterec.manager;

import br.com.taragona.nfe.classes.recepcao.TNFe;
import br.com.ixdeno.cterec.persistence.Diretorios;
import br.com.ixdeno.cterec.persistence.Empresa;
import br.com.ixdeno.cterec.persistence.XMLInfo;
import br.com.ixdeno.sefaz.persistence.dao.DAO;
import br.com.ixdeno.sefaz.persistence.dao.DaoFactory;
import br.com.ixdeno.sefaz.querier.QuerierInstance;
import br.com.ixdeno.sefaz.xml.XMLGenerator;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

import javax.persistence.Query;

public class XMLControler {

	private DAO<Empresa> daoEmp;
	private DAO<XMLInfo> daoXml;
	private DAO<Diretorios> daoDir;
	private XMLGenerator genNFe;
	private QuerierInstance qi;
	private int counter = 0;

	public XMLControler() {
		daoXml = DaoFactory.createDAO(XMLInfo.class);
		daoEmp = DaoFactory.createDAO(Empresa.class);
		daoDir = DaoFactory.createDAO(Diretorios.class);
		genNFe = XMLGenerator.createXMLGenerator("br.com.taragona.nfe.classes.recepcao");
		qi = new QuerierInstance();
	}

	
	/**
	 * Saves each of the emitter and recipient only when no company with that CNPJ is stored, so
	 * existing rows are not updated here; the address is street and number joined by a semicolon,
	 * for example "Rua A;10".
	 */
	private void extractInfo(TNFe nfe) {

		TNFe.InfNFe.Emit emp = nfe.getInfNFe().getEmit();
		Empresa eEmit = new Empresa();
		eEmit.setCnpj(emp.getCNPJ());
		eEmit.setIe(emp.getIE());
		eEmit.setNome(emp.getXNome());
		eEmit.setEndereco(emp.getEnderEmit().getXLgr() + ";"
				+ emp.getEnderEmit().getNro());
		eEmit.setTipo(Empresa.TIPO_EMPRESA.EMITENTE);
		// save emitter if not yet in database
		if (daoEmp.findEntity(eEmit.getCnpj()) == null) {
			daoEmp.saveEntity(eEmit);
		}

		// recovery dest
		TNFe.InfNFe.Dest dest = nfe.getInfNFe().getDest();
		Empresa eDest = new Empresa();
		eDest.setCnpj(dest.getCNPJ());
		eDest.setIe(dest.getIE());
		eDest.setNome(dest.getXNome());
		eDest.setEndereco(dest.getEnderDest().getXLgr() + ";"
				+ dest.getEnderDest().getNro());
		eDest.setTipo(Empresa.TIPO_EMPRESA.DESTINATARIO);
		if (daoEmp.findEntity(eDest.getCnpj()) == null) {
			daoEmp.saveEntity(eDest);
		}
	}

	/**
	 * The XML is written to every rule directory that matches, so several matches give several
	 * copies. The default directory is used only if none matched or none could be written.
	 */
	private void store(TNFe nfe, XMLInfo info, String xml) {
		// Rule rows carry REM, DEST and EMI props, which are compared against the record's CNPJs
		// by match.
		String sql = "select d from Diretorios as d where d.tipo = 'regra'";
		Query q = daoDir.createQuery(sql);

		List<Diretorios> dirs = q.getResultList();
		boolean isSave = false;
		for (Diretorios dir : dirs) {
			Hashtable<String, String> props = dir.getProps();
			String rem = props.get("REM");
			String dest = props.get("DEST");
			String emit = props.get("EMI");

			if (match(info, emit, dest, rem)) {
				// isSave turns true only when a matching rule's file was actually written, so a
				// rule whose write fails still lets the default directory apply.
				if (saveFile(dir.getPath(),nfe.getInfNFe().getId(),xml)) {
					isSave = true;
				}
			}
		}

		// default storage
		if (!isSave) {
			String sqlDefault = "select d from Diretorios as d where d.tipo = 'default'";
			Query qDefault = daoDir.createQuery(sqlDefault);
			
			Diretorios dir = null;
			try {
				// Takes the first default row; if there is none, get(0) throws, the exception is
				// printed, dir stays null and nothing is written.
				dir = (Diretorios) qDefault.getResultList().get(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(dir!=null){
				saveFile(dir.getPath(),nfe.getInfNFe().getId(),xml);
			}
		}
	}

	private boolean saveFile(String path, String id, String xml) {
		try {
			// The name is the directory, a backslash, the id and ".xml"; FileWriter replaces any
			// existing file and uses the platform default charset.
			FileWriter fw = new FileWriter(path+"\\"+id + ".xml");
			// The finally closes the writer even when write fails; an IOException from either step
			// is printed and reported as false.
			try {
				fw.write(xml);
			} finally {
				fw.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Each of the three checks passes when the record's CNPJ is null, fails when the record has a
	 * CNPJ but the rule value is null, and otherwise needs the record's CNPJ to contain the rule
	 * value as a substring, so rule "234" matches "12345".
	 */
	private static boolean match(XMLInfo info, String emit, String dest, String rem) {
		boolean isEmit = true;
		if(info.getCnpjEmitente()==null){
			isEmit = true;
		} else if(emit==null){
			isEmit = false;
		} else {
			isEmit = info.getCnpjEmitente().contains(emit);
		}
		
		boolean isDest;
		if(info.getCnpjDestinatario()==null){
			isDest = true;
		}else if(dest==null){
			isDest = false;			
		}else{
			isDest = info.getCnpjDestinatario().contains(dest);
		}
		
		boolean isRem;
		if(info.getCnpjRemitente()==null){
			isRem = true;
		}else if(rem==null){
			isRem = false;
		}else{
			isRem = info.getCnpjRemitente().contains(rem);
		}
		// Uses non-short-circuit &, which gives the same result here because all three operands
		// are already computed booleans.
		return isEmit & isDest & isRem;
	}
	
	/**
	 * Sample trace: emitter and sender are null, so those checks pass; "02" contains "02", so the
	 * recipient check passes and true is printed.
	 */
	public static void main(String[] args) {
		XMLInfo info = new XMLInfo();
		info.setCnpjDestinatario("02");
		String emit = "1";
		String dest = "02";
		String rem = null;
		System.out.println(match(info, emit, dest, rem));
	}

}
