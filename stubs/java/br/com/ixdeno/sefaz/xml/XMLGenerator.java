// Stand-in for the maker's SEFAZ library: JAXB reading and writing for one binding package.
package br.com.ixdeno.sefaz.xml;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

public class XMLGenerator {

	private JAXBContext context;

	public XMLGenerator(String contextPackage) {
		try {
			context = JAXBContext.newInstance(contextPackage);
		} catch (JAXBException e) {
			throw new IllegalStateException(e);
		}
	}

	public static XMLGenerator createXMLGenerator(String contextPackage) {
		return new XMLGenerator(contextPackage);
	}

	public Object toObject(String xml) throws Exception {
		return context.createUnmarshaller().unmarshal(new StringReader(xml));
	}

	public Object toObjectFromFile(File file) throws Exception {
		return context.createUnmarshaller().unmarshal(file);
	}

	public String toXMLString(Object obj) throws Exception {
		Marshaller m = context.createMarshaller();
		m.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
		StringWriter w = new StringWriter();
		m.marshal(obj, w);
		return w.toString();
	}
}
