package br.com.ixdeno.cterec.validator;

import br.com.ixdeno.sefaz.log.MyLogger;

import java.io.StringReader;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the infProt elements of a retConsSitNFe/protNFe fragment: one Hashtable per infProt, with
 * the text of each child element keyed by its local name (tpAmb, verAplic, chNFe, dhRecbto, nProt,
 * digVal, cStat, xMotivo).
 */
public class ReadXML {

	private Vector<Hashtable<String, String>> values = new Vector<Hashtable<String, String>>();

	public void parseXML(String xml) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbf.setExpandEntityReferences(false);
			Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			NodeList infprots = doc.getElementsByTagNameNS("*", "infProt");
			for (int i = 0; i < infprots.getLength(); i++) {
				Hashtable<String, String> prop = new Hashtable<String, String>();
				for (Node child = infprots.item(i).getFirstChild(); child != null; child = child.getNextSibling()) {
					if (child.getNodeType() == Node.ELEMENT_NODE) {
						prop.put(child.getLocalName(), child.getTextContent());
					}
				}
				values.add(prop);
			}
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}
	}

	public Vector<Hashtable<String, String>> getValues() {
		return values;
	}
}
