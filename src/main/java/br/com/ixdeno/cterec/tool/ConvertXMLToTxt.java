/*
 * Converts an NFe invoice XML string into a pipe-delimited text file whose path is the input path
 * with ".xml" replaced by ".txt". The constructor fixes the output path and builds an XMLGenerator
 * bound to the nfev200 classes. convert() first isolates the NFe element (extractXML, then
 * putHeader), unmarshals it into a TNFe, and writes three kinds of lines: one invoice header line,
 * one line per duplicate, and one line per item, each followed by one line per medicine batch.
 * Every field ends with " |", so columns are found by counting separators.
 */
package br.com.ixdeno.cterec.tool;

import br.com.ixdeno.nfev200.TNFe;
import br.com.ixdeno.nfev200.TNFe.InfNFe;
import br.com.ixdeno.nfev200.TNFe.InfNFe.Cobr.Dup;
import br.com.ixdeno.nfev200.TNFe.InfNFe.Det;
import br.com.ixdeno.nfev200.TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq;
import br.com.ixdeno.nfev200.TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT;
import br.com.ixdeno.nfev200.TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr;
import br.com.ixdeno.nfev200.TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde;
import br.com.ixdeno.nfev200.TNFe.InfNFe.Det.Imposto.ICMS.ICMS00;
import br.com.ixdeno.nfev200.TNFe.InfNFe.Det.Imposto.ICMS.ICMS10;
import br.com.ixdeno.nfev200.TNFe.InfNFe.Det.Imposto.ICMS.ICMS20;
import br.com.ixdeno.nfev200.TNFe.InfNFe.Det.Imposto.ICMS.ICMS30;
import br.com.ixdeno.nfev200.TNFe.InfNFe.Det.Imposto.ICMS.ICMS40;
import br.com.ixdeno.nfev200.TNFe.InfNFe.Det.Imposto.ICMS.ICMS51;
import br.com.ixdeno.nfev200.TNFe.InfNFe.Det.Imposto.ICMS.ICMS60;
import br.com.ixdeno.nfev200.TNFe.InfNFe.Det.Imposto.ICMS.ICMS70;
import br.com.ixdeno.nfev200.TNFe.InfNFe.Det.Imposto.ICMS.ICMS90;
import br.com.ixdeno.nfev200.TNFe.InfNFe.Det.Imposto.IPI.IPINT;
import br.com.ixdeno.nfev200.TNFe.InfNFe.Det.Imposto.IPI.IPITrib;
import br.com.ixdeno.nfev200.TNFe.InfNFe.Det.Imposto.PIS.PISAliq;
import br.com.ixdeno.nfev200.TNFe.InfNFe.Det.Imposto.PIS.PISNT;
import br.com.ixdeno.nfev200.TNFe.InfNFe.Det.Imposto.PIS.PISOutr;
import br.com.ixdeno.nfev200.TNFe.InfNFe.Det.Imposto.PIS.PISQtde;
import br.com.ixdeno.nfev200.TNFe.InfNFe.Det.Prod;
import br.com.ixdeno.nfev200.TNFe.InfNFe.Det.Prod.Med;
import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.util.MainParameters;
import br.com.ixdeno.sefaz.util.ReadFile;
import br.com.ixdeno.sefaz.xml.XMLGenerator;

import java.io.FileWriter;
import java.util.List;
import java.util.logging.Level;

import javax.xml.bind.JAXBElement;

public class ConvertXMLToTxt {

	/**
	 * Output file path, derived once in the constructor; for example "notas/123.xml" becomes
	 * "notas/123.txt".
	 */
	private String path;
	/**
	 * Raw input text; convert() overwrites it with the extracted and re-headed NFe element before
	 * unmarshalling.
	 */
	private String xml;
	/**
	 * Unmarshaller for the nfev200 package; convert() casts its result to a JAXBElement holding a
	 * TNFe.
	 */
	private XMLGenerator genNFe;

	public ConvertXMLToTxt(String path, String xml) {
		this.path = path;
		this.xml = xml;
		// String.replace substitutes every ".xml" occurrence, not only the suffix, and leaves a
		// path with no ".xml" unchanged.
		this.path = this.path.replace(".xml", ".txt");
		genNFe = XMLGenerator.createXMLGenerator("br.com.ixdeno.nfev200");
	}

	/**
	 * Cuts from the first "<NFe" to the end of the first "</NFe>", dropping any wrapper around it,
	 * and passes that to putHeader. If either tag is missing, the text is returned as given.
	 * Example: "<nfeProc><NFe ...><infNFe>…</infNFe></NFe><protNFe/></nfeProc>" becomes "<NFe
	 * ...><infNFe>…</infNFe></NFe>".
	 */
	private String extractXML(String xml) {
		int pos1 = xml.indexOf("<NFe");
		int pos2 = xml.indexOf("</NFe>");
		if ((pos1 != -1) && (pos2 != -1)) {
			// Adding the closing tag's length keeps "</NFe>" inside the substring, so the element
			// stays well-formed.
			return putHeader(xml.substring(pos1, pos2 + "</NFe>".length()));
		}
		return xml;
	}

	// Rebuilds the NFe root element with the portal namespace in front of infNFe.
	private String putHeader(String xml) {
		// Everything before the first "<infNFe" (the original NFe opening tag and its attributes)
		// is discarded. The root then always carries this default namespace, whatever attributes
		// the source tag had.
		int pos1 = xml.indexOf("<infNFe");
		if (pos1 != -1) {
			String substring = xml.substring(pos1, xml.length());
			String header = "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">";
			header += substring;
			return header;
		}
		// With no infNFe element the text is returned unchanged and unmarshalling works on it as
		// is.
		return xml;
	}

	/**
	 * Any exception (parse, cast, null access or I/O) is caught and logged at INFO level and not
	 * rethrown, so callers get no signal that conversion failed.
	 */
	public void convert() {
		try {
			xml = this.extractXML(xml);
			// A root element that is not an NFe makes this cast throw, which lands in the catch
			// block.
			TNFe nfe = (TNFe) ((JAXBElement<?>) genNFe.toObject(xml))
					.getValue();

			MyLogger.getLog().info("Creating file:" + path);
			// FileWriter replaces any existing file at this path and uses the platform default
			// encoding.
			FileWriter fw = new FileWriter(path);

			// Header line: emitter CNPJ and name, series, number and emission date, then the
			// thirteen ICMSTot totals ending with vNF. A null getter concatenates as "null", which
			// the replace turns into an empty field, so a missing CNPJ is written as " |".
			fw.write((nfe.getInfNFe().getEmit().getCNPJ() + " |").replace(
					"null", ""));
			fw.write((nfe.getInfNFe().getEmit().getXNome() + " |").replace(
					"null", ""));
			fw.write((nfe.getInfNFe().getIde().getSerie() + " |").replace(
					"null", ""));
			fw.write((nfe.getInfNFe().getIde().getNNF() + " |").replace(
					"null", ""));
			fw.write((nfe.getInfNFe().getIde().getDEmi() + " |").replace(
					"null", ""));
			fw.write((nfe.getInfNFe().getTotal().getICMSTot().getVBC() + " |")
					.replace("null", ""));
			fw.write((nfe.getInfNFe().getTotal().getICMSTot().getVICMS() + " |")
					.replace("null", ""));
			fw.write((nfe.getInfNFe().getTotal().getICMSTot().getVBCST() + " |")
					.replace("null", ""));
			fw.write((nfe.getInfNFe().getTotal().getICMSTot().getVST() + " |")
					.replace("null", ""));
			fw.write((nfe.getInfNFe().getTotal().getICMSTot().getVProd() + " |")
					.replace("null", ""));
			fw.write((nfe.getInfNFe().getTotal().getICMSTot().getVFrete() + " |")
					.replace("null", ""));
			fw.write((nfe.getInfNFe().getTotal().getICMSTot().getVSeg() + " |")
					.replace("null", ""));
			fw.write((nfe.getInfNFe().getTotal().getICMSTot().getVDesc() + " |")
					.replace("null", ""));
			fw.write((nfe.getInfNFe().getTotal().getICMSTot().getVOutro() + " |")
					.replace("null", ""));
			fw.write((nfe.getInfNFe().getTotal().getICMSTot().getVPIS() + " |")
					.replace("null", ""));
			fw.write((nfe.getInfNFe().getTotal().getICMSTot().getVCOFINS() + " |")
					.replace("null", ""));
			fw.write((nfe.getInfNFe().getTotal().getICMSTot().getVIPI() + " |")
					.replace("null", ""));
			fw.write((nfe.getInfNFe().getTotal().getICMSTot().getVNF() + " |")
					.replace("null", ""));
			fw.write("\n");

			// Billing is optional; each duplicate gets its own line of number, due date and
			// amount, written after the header line and before the item lines.
			if ((nfe.getInfNFe().getCobr() != null)
					&& (nfe.getInfNFe().getCobr().getDup() != null)) {
				List<InfNFe.Cobr.Dup> dups = nfe.getInfNFe().getCobr().getDup();
				for (Dup dup : dups) {
					fw.write((dup.getNDup() + " |").replace("null", ""));
					fw.write((dup.getDVenc() + " |").replace("null", ""));
					fw.write((dup.getVDup() + " |").replace("null", ""));
					fw.write("\n");
				}
			}

			List<Det> dets = nfe.getInfNFe().getDet();

			// Each item line holds ten product fields, then the ICMS, IPI, PIS and COFINS columns,
			// then infAdProd. A tax group that is absent writes no columns, so the column count of
			// a line depends on which groups the item carries.
			for (Det det : dets) {
				Prod prod = det.getProd();
				fw.write((prod.getCEAN() + " |").replace("null", ""));
				fw.write((prod.getXProd() + " |").replace("null", ""));
				fw.write((prod.getNCM() + " |").replace("null", ""));
				fw.write((prod.getCFOP() + " |").replace("null", ""));
				fw.write((prod.getUCom() + " |").replace("null", ""));
				fw.write((prod.getQCom() + " |").replace("null", ""));
				fw.write((prod.getVUnCom() + " |").replace("null", ""));
				fw.write((prod.getVProd() + " |").replace("null", ""));
				fw.write((prod.getVOutro() + " |").replace("null", ""));
				fw.write((prod.getVDesc() + " |").replace("null", ""));

				// Every ICMS group that is present writes four columns (vBC, pICMS, vICMS, vBCST),
				// with a blank " |" where that group has no such value. These writes skip the
				// "null" replace, so a null value prints literally. Example: ICMS00 with vBC
				// 100.00, pICMS 18.00 and vICMS 18.00 writes "100.00 |18.00 |18.00 | |".
				ICMS00 icms00 = det.getImposto().getICMS().getICMS00();
				if (icms00 != null) {
					fw.write(icms00.getVBC() + " |");
					fw.write(icms00.getPICMS() + " |");
					fw.write(icms00.getVICMS() + " |");
					fw.write(" |");
				}

				ICMS10 icms10 = det.getImposto().getICMS().getICMS10();
				if (icms10 != null) {
					fw.write(icms10.getVBC() + " |");
					fw.write(icms10.getPICMS() + " |");
					fw.write(icms10.getVICMS() + " |");
					fw.write(icms10.getVBCST() + " |");
				}

				ICMS20 icms20 = det.getImposto().getICMS().getICMS20();
				if (icms20 != null) {
					fw.write(icms20.getVBC() + " |");
					fw.write(icms20.getPICMS() + " |");
					fw.write(icms20.getVICMS() + " |");
					fw.write(" |");
				}

				ICMS30 icms30 = det.getImposto().getICMS().getICMS30();
				if (icms30 != null) {
					fw.write(" |");
					fw.write(" |");
					fw.write(" |");
					fw.write(icms30.getVBCST() + " |");
				}

				// ICMS40 fills only the third column (vICMS).
				ICMS40 icms40 = det.getImposto().getICMS().getICMS40();
				if (icms40 != null) {
					fw.write(" |");
					fw.write(" |");
					fw.write(icms40.getVICMS() + " |");
					fw.write(" |");
				}

				ICMS51 icms51 = det.getImposto().getICMS().getICMS51();
				if (icms51 != null) {
					fw.write(icms51.getVBC() + " |");
					fw.write(icms51.getPICMS() + " |");
					fw.write(icms51.getVICMS() + " |");
					fw.write(" |");
				}

				// ICMS60 contributes four empty columns, keeping the layout aligned with the other
				// groups.
				ICMS60 icms60 = det.getImposto().getICMS().getICMS60();
				if (icms60 != null) {
					fw.write(" |");
					fw.write(" |");
					fw.write(" |");
					fw.write(" |");
				}

				ICMS70 icms70 = det.getImposto().getICMS().getICMS70();
				if (icms70 != null) {
					fw.write(icms70.getVBC() + " |");
					fw.write(icms70.getPICMS() + " |");
					fw.write(icms70.getVICMS() + " |");
					fw.write(icms70.getVBCST() + " |");
				}

				ICMS90 icms90 = det.getImposto().getICMS().getICMS90();
				if (icms90 != null) {
					fw.write(icms90.getVBC() + " |");
					fw.write(icms90.getPICMS() + " |");
					fw.write(icms90.getVICMS() + " |");
					fw.write(icms90.getVBCST() + " |");
				}

				// IPI adds two columns (pIPI and vIPI) when taxed; the non-taxed group writes two
				// blanks instead.
				if (det.getImposto().getIPI() != null) {
					IPITrib ipitrib = det.getImposto().getIPI().getIPITrib();
					if (ipitrib != null) {
						fw.write((ipitrib.getPIPI() + " |").replace("null",
								""));
						fw.write((ipitrib.getVIPI() + " |").replace("null", ""));
					}

					IPINT ipint = det.getImposto().getIPI().getIPINT();
					if (ipint != null) {
						fw.write(" |".replace("null", ""));
						fw.write(" |".replace("null", ""));
					}
				}

				// PIS yields one column from whichever sub-group is present: blank for PISNT, vPIS
				// otherwise. PISQtde is written without the "null" filter.
				if (det.getImposto().getPIS() != null) {
					PISNT pisnt = det.getImposto().getPIS().getPISNT();
					if (pisnt != null) {
						fw.write(" |");
					}

					PISAliq pisaliq = det.getImposto().getPIS().getPISAliq();
					if (pisaliq != null) {
						fw.write((pisaliq.getVPIS() + " |").replace("null", ""));
					}

					PISQtde pisqt = det.getImposto().getPIS().getPISQtde();
					if (pisqt != null) {
						fw.write(pisqt.getVPIS() + " |");
					}

					PISOutr pisoutr = det.getImposto().getPIS().getPISOutr();
					if (pisoutr != null) {
						fw.write((pisoutr.getVPIS() + " |").replace("null", ""));
					}
				}

				// COFINS follows the same single-column pattern as PIS.
				if (det.getImposto().getCOFINS() != null) {

					COFINSNT cofinsnt = det.getImposto().getCOFINS()
							.getCOFINSNT();
					if (cofinsnt != null) {
						fw.write(" |");
					}

					COFINSAliq cofinsalq = det.getImposto().getCOFINS()
							.getCOFINSAliq();
					if (cofinsalq != null) {
						fw.write((cofinsalq.getVCOFINS() + " |").replace(
								"null", ""));
					}

					COFINSQtde cofinsqt = det.getImposto().getCOFINS()
							.getCOFINSQtde();
					if (cofinsqt != null) {
						fw.write((cofinsqt.getVCOFINS() + " |").replace(
								"null", ""));
					}

					COFINSOutr cofinsoutr = det.getImposto().getCOFINS()
							.getCOFINSOutr();
					if (cofinsoutr != null) {
						fw.write((cofinsoutr.getVCOFINS() + " |").replace(
								"null", ""));
					}
				}

				if (det.getInfAdProd() != null) {
					// Additional product info is appended raw with no trailing separator, making
					// it the last field of the item line.
					fw.write(det.getInfAdProd());
				}

				fw.write("\n");

				// Medicine batches follow their item as separate lines of lot number, lot
				// quantity, manufacture date, expiry date and maximum price; null values print as
				// "null".
				if (prod.getMed() != null) {
					List<Med> med = prod.getMed();
					for (Med medItem : med) {
						fw.write(medItem.getNLote() + " |");
						fw.write(medItem.getQLote() + " |");
						fw.write(medItem.getDFab() + " |");
						fw.write(medItem.getDVal() + " |");
						fw.write(medItem.getVPMC() + " |");

						fw.write("\n");
					}
				}
			}

			// These calls run only when every write succeeded.
			fw.flush();
			fw.close();

		} catch (Exception e) {

			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}
	}

	@SuppressWarnings("unused")
	private String extractICMSInfo(Det det, TNFe nfe) {
		String icms = "";

		ICMS00 icms00 = det.getImposto().getICMS().getICMS00();

		if (icms00 != null) {
			icms = icms + (icms00.getVBC() + " |");
			icms = icms + (icms00.getVICMS() + " | | |");
		}

		ICMS10 icms10 = det.getImposto().getICMS().getICMS10();

		if (icms10 != null) {
			icms = icms + (icms10.getVBC() + " |");
			icms = icms + (icms10.getVICMS() + " |");
			icms = icms + (icms10.getVBCST() + " | |");
		}

		ICMS20 icms20 = det.getImposto().getICMS().getICMS20();

		if (icms20 != null) {
			icms = icms + (icms20.getVBC() + " |");
			icms = icms + (icms20.getVICMS() + " |");
			icms = icms + " | |";
		}

		ICMS30 icms30 = det.getImposto().getICMS().getICMS30();

		if (icms30 != null) {
			icms = icms + " |";
			icms = icms + " |";
			icms = icms + (icms30.getVBCST() + " | |");
		}

		ICMS40 icms40 = det.getImposto().getICMS().getICMS40();

		if (icms40 != null) {
			icms = icms + " |";
			icms = icms + (icms40.getVICMS() + " |");
			icms = icms + " | |";
		}

		ICMS51 icms51 = det.getImposto().getICMS().getICMS51();

		if (icms51 != null) {
			icms = icms + (icms51.getVBC() + " |");
			icms = icms + (icms51.getVICMS() + " |");
			icms = icms + " | |";
		}

		ICMS60 icms60 = det.getImposto().getICMS().getICMS60();

		if (icms60 != null) {
			icms = icms + " |";
			icms = icms + " |";
			icms = icms + " | |";
		}

		ICMS70 icms70 = det.getImposto().getICMS().getICMS70();

		if (icms70 != null) {
			icms = icms + (icms70.getVBC() + " |");
			icms = icms + (icms70.getVICMS() + " |");
			icms = icms + (icms70.getVBCST() + " | |");
		}

		ICMS90 icms90 = det.getImposto().getICMS().getICMS90();

		if (icms90 != null) {
			icms = icms + (icms90.getVBC() + " |");
			icms = icms + (icms90.getVICMS() + " |");
			icms = icms + (icms90.getVBCST() + " | |");
		}

		return icms;
	}

	public static void main(String[] args) {
		// Any command-line arguments are replaced by this fixed array before MainParameters
		// processes them.
		args = new String[] { "-o", "F:/encxmldasnotasfiscaisdeentrada" };
		MainParameters.processArguments(args);
		String xmlText = null;
		try {
			xmlText = ReadFile
					.readFile("F:/Downloads/NFe35000000000000000000550010000000011000000010_procNFe.xml");
		} catch (Exception e) {
			// If reading fails, xmlText stays null; convert() then throws inside its own try and
			// only logs it.
			e.printStackTrace();
		}
		ConvertXMLToTxt convert = new ConvertXMLToTxt("C:\\", xmlText);
		convert.convert();
	}
}
