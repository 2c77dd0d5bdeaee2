/*
 * Builds one SQL UPDATE from an object graph and a set of parsed bindings. The constructor walks
 * the source object with FindClassVisitor and then adds the root under its canonical name, so a
 * binding can reach any object in the graph by class name. createUpdateSentence calls each
 * binding's getter on the matching object and fills the binding's %VALUE% fragment. It then joins
 * the fragments with commas and places them at the header's %SETPART%. A binding is left out when
 * its object was not reached or its getter yields null.
 */
package br.com.ixdeno.cterec.dbintegrator;

import br.com.ixdeno.nfev200.TNFe;
import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.xml.XMLGenerator;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.logging.Level;

import javax.xml.bind.JAXBElement;

public class BindingManager {
	
	
	private BindingDescription header;
	
	private Vector<BindingDescription> descriptions;
	
	private Object sourceobject;
	
	private FindClassVisitor visitor;
	
	public BindingManager(BindingDescription header, Vector<BindingDescription> descriptions, Object sourceobject) {
		this.header = header;
		this.descriptions = descriptions;
		this.sourceobject = sourceobject;
		makeMap();
	}
	
	private void makeMap() {
		visitor = new FindClassVisitor();
		visitor.visit(sourceobject);
		// A direct put, so it replaces any object the walk stored under the root's class name.
		visitor.getObjectmapping().put(this.sourceobject.getClass().getCanonicalName(), this.sourceobject);
		System.out.println("visit:" + visitor.getObjectmapping().toString());
	}
	
	public String createUpdateSentence() {
		String sql = "";
		for (int i =0; i < descriptions.size(); i++) {
			BindingDescription desc = descriptions.get(i);
			String ss = createUpdateSetPart(desc);
			if (ss != null)
				sql += ss + ", ";
		}
		
		// After trim the trailing ", " ends in ",", so adding @@ and removing ",@@" drops the last
		// comma: "a = 1, b = 2, " becomes "a = 1, b = 2". With no fragments, sql becomes "@@" and
		// is kept as it is.
		sql = sql.trim() + "@@";
		sql = sql.replace(",@@", "");
		String sqlupdate = this.header.getUpdatesql();
		sqlupdate = sqlupdate.replace("%SETPART%", sql);
	
		MyLogger.getLog().info("update sentence: " + sqlupdate);
		// Table keys are replaced after logging, so the logged sentence still shows the %key%
		// placeholders.
		if (this.header.getTablekeys() != null) {
			for (String key : this.header.getTablekeys().keySet()) {
				sqlupdate = sqlupdate.replace("%" + key.toLowerCase() + "%", this.header.getTablekeys().get(key).toString());
			}
		}
		
		return sqlupdate;
		
	}
	
	/**
	 * Resolves a "ClassName#getterName" string by looking up the object under that class name and
	 * calling the first declared no-argument method with that exact name. Returns null when no
	 * such method exists or when the call throws.
	 */
	@Deprecated
	private Object findValue(String classmethod) {
		String[] parts = classmethod.split("#");
		String classname = parts[0];
		String gettermethodname = parts[1];
		Object objecttarget = this.visitor.getObjectmapping().get(classname);
		Method gettermethod = null;
		for (Method method : objecttarget.getClass().getDeclaredMethods()) {
			if (method.getName().equals(gettermethodname)) {
				if (method.getParameterTypes().length == 0) {
					gettermethod = method;
					break;
				}
			}
		}
		Object getterobject = null;
		try {
			if (gettermethod != null)
				getterobject = gettermethod.invoke(objecttarget);
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO,e.getLocalizedMessage(),e);
		}
		return getterobject;
	}
	
	/**
	 * Returns null when the walk reached no object of the binding's class, or when the getter
	 * throws; the failure is logged.
	 */
	private Object findValueBinding(BindingDescription bd) {
		Object objecttarget = this.visitor.getObjectmapping().get(bd.getObjectclass());
		if (objecttarget == null)
			return null;
		Object getterobject = null;
		try {
			getterobject = bd.getGettermethod().invoke(objecttarget);
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO,e.getLocalizedMessage(),e);
		}
		return getterobject;
	}
	
	/**
	 * Returns the binding's fragment with %VALUE% replaced by the value's toString(), for example
	 * name = '%VALUE%' with O'Brien gives name = 'O''Brien'. Returns null when there is no value.
	 */
	private String createUpdateSetPart(BindingDescription bd) {
		Object objectvalue = findValueBinding(bd);
		if (objectvalue != null) {
			String sqlupdate = bd.getUpdatesql();
			// quotes in the value are doubled so they cannot end the SQL string literal
			sqlupdate = sqlupdate.replace("%VALUE%", objectvalue.toString().replace("'", "''"));
			return sqlupdate.trim();
		}
		return null;
	}
	
	/**
	 * Manual run that parses a product mapping file, unmarshals an NFe document and builds the
	 * UPDATE for its det item at index 1.
	 */
	public static void main(String[] args) {
		BindingParser parser = new BindingParser();
		
		try {
			parser.readFile("/home/operator/Documents/map_prod.txt");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		BindingDescription header = parser.getHeader();
		Vector<BindingDescription> descriptionss = parser.getDescriptions();
		
		XMLGenerator gen = XMLGenerator.createXMLGenerator("br.com.ixdeno.nfev200");
		JAXBElement<TNFe> nfe = null;
		try {
			nfe = (JAXBElement<TNFe>) gen.toObjectFromFile(new File("/home/operator/Downloads/NFe_35130109338123000101550020002481951000000012_prot.xml"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		System.out.println(descriptionss.toString());
		BindingManager bm = new BindingManager(header, descriptionss, nfe.getValue().getInfNFe().getDet().get(1));
		bm.createUpdateSentence();
		
	}
	
}
