/*
 * Walks an object graph by reflection and records each reachable object in a map keyed by class
 * name, which BindingManager uses to resolve bindings. visit calls each declared no-argument
 * method whose name starts with get. String and Integer results are skipped. Each non-null element
 * of a List result is recorded and walked, and any other non-null result is recorded and walked.
 * TEndereco results are keyed by their parent's class name plus .TEndereco, so addresses under
 * different parents stay apart.
 */
package br.com.ixdeno.cterec.dbintegrator;

import br.com.taragona.nfe.classes.recepcao.TNFe;
import br.com.ixdeno.nfev200.TEndereco;
import br.com.ixdeno.sefaz.xml.XMLGenerator;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.List;

import javax.xml.bind.JAXBElement;

public class FindClassVisitor {

	private Class findedclasss;
	
	/**
	 * Counts visit calls and is never decremented, so it grows across the whole walk.
	 */
	private int level;
	
	private Hashtable<String, Object> objectmapping = new Hashtable<String, Object>();
	
	public Hashtable<String, Object> getObjectmapping() {
		return objectmapping;
	}

	public void setObjectmapping(Hashtable<String, Object> objectmapping) {
		this.objectmapping = objectmapping;
	}

	public void visit(Object obj) {
		this.level++;
		for (Method method : obj.getClass().getDeclaredMethods()) {
			if (method.getParameterTypes().length == 0 && method.getName().startsWith("get")) {
				Object getterobject = null;
				try {
					// A getter that throws leaves getterobject null.
					getterobject = method.invoke(obj);
				} catch (Exception e) {
				}
				if (method.getReturnType().equals(String.class) ||
						method.getReturnType().equals(Integer.class)  || 
						method.getReturnType().equals(List.class) ) {
					if (method.getReturnType().getCanonicalName().equals(List.class.getCanonicalName())) {
						List list = (List) getterobject;
						for (Object object : list) {
							if (object != null) {
								putObjectInMapping(object.getClass().getCanonicalName(), object);
								visit(object);
							}	
						}
					}
					
				} else {
					if (getterobject != null) {
						if (method.getReturnType().equals(TEndereco.class)) {
							String clazz = obj.getClass().getCanonicalName().replace("$", ".");
							// This key form matches the objectclass that BindingParser builds for
							// TEndereco bindings.
							putObjectInMapping(clazz + ".TEndereco", getterobject);
						}
						else
							putObjectInMapping(getterobject.getClass().getCanonicalName(), getterobject);
						visit(getterobject);
					}
				}
			}
		}
	}
	
	private void putObjectInMapping(String classname, Object obj) {
		if (obj != null) {
			// A repeated class name gets the current level appended, for example a second Det
			// stored during the 7th visit becomes ...Det7, so only the first object keeps the
			// plain name that bindings look up.
			if (this.objectmapping.containsKey(classname))
				this.objectmapping.put(classname + level, obj);
			else
				this.objectmapping.put(classname, obj);
		}
	}
	
	public static void main(String[] args) {
		XMLGenerator gen = XMLGenerator.createXMLGenerator("br.com.taragona.nfe.classes.recepcao");
		FindClassVisitor visitor = new FindClassVisitor();
		try {
			JAXBElement<TNFe> nfe = (JAXBElement<TNFe>) gen.toObjectFromFile(new File("C:/NFe_02101894001103_0_24125.xml"));
			System.out.println(nfe.getValue().getInfNFe().getId());
			visitor.visit(nfe.getValue());
			System.out.println(visitor.getObjectmapping().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
