/*
 * Reads a mapping file line by line into one header and a list of column bindings. Lines starting
 * with update or insert, in any case after trimming, become the header's UPDATE or INSERT
 * template, and the last line of each kind wins. Other lines are parsed as column = 'Class#Field'
 * pairs. The class in each pair is looked up first among TNFe's nested classes and then by plain
 * name, and its getter is found by a case-insensitive name match. A line whose class or getter
 * can't be found is dropped.
 */
package br.com.ixdeno.cterec.dbintegrator;

import br.com.ixdeno.sefaz.log.MyLogger;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.logging.Level;

public class BindingParser {
	
	private static String PACKAGE_PREFIX = "br.com.ixdeno.nfev200.";
	
	private Vector<BindingDescription> descriptions;
	
	private BindingDescription header;
	
	public Vector<BindingDescription> getDescriptions() {
		return descriptions;
	}

	/**
	 * Resets descriptions and header on every call, so only the last file read is kept.
	 */
	public void readFile(String path) throws Exception {
		this.descriptions = new Vector<BindingDescription>();
		
		FileInputStream fileStream = new FileInputStream(path);
		DataInputStream dis = new DataInputStream(fileStream);
		
		this.header = new BindingDescription();
		
		String line = "";
		while ((line = dis.readLine()) != null) {
			if (line.toLowerCase().trim().startsWith("update")) {
				this.header.setUpdatesql(line);
				continue;
			} else if (line.toLowerCase().trim().startsWith("insert")) {
				this.header.setInsertsql(line);
				continue;
			} else {
				BindingDescription binding = createDescription(line);
				if (binding != null)
					this.descriptions.add(binding);
			}
			
		}
		
		fileStream.close();
	}
	
	/**
	 * Trace for chave = 'TNFe.InfNFe#Id': classsdata becomes TNFe.InfNFe#Id, the class is found as
	 * the prefix plus TNFe.InfNFe, and the getter is getId. objectclass is the prefix plus
	 * TNFe.InfNFe and updatesql is chave = '%VALUE%'. A blank line or one starting with % returns
	 * null.
	 */
	private BindingDescription createDescription(String line) {
		try {
			if (line == null || line.trim().isEmpty())
				return null;
			
			if (line.trim().startsWith("%"))
				return null;
				
			// inicio columnname = value
			String[] parts = line.trim().split("\\=");
			 
			
			String columnname = parts[0].trim();
			String classsdata = parts[1].trim();
			classsdata = classsdata.replace("'", "");
			
			String[] parts2 = classsdata.trim().split("\\#");
			
			String classname = parts2[0];
			// Only the class lookup uses the top-level TEndereco; objectclass keeps the full name,
			// which matches the parent-qualified key that FindClassVisitor stores addresses under.
			if (classname.endsWith("TEndereco"))
				classname = "TEndereco";
			
			Class classs = findEnclosedClass(PACKAGE_PREFIX + classname);
			
			Method method = null;
			if (classs != null) {
				String methodname = "get" + parts2[1];
				method = findMethod(classs, methodname);
			}
		
			if (method == null)
				return null;
			
			BindingDescription desc = new BindingDescription();
			desc.setGettermethod(method);
			desc.setObjectclass(PACKAGE_PREFIX + parts2[0].trim());
			// The reference text inside the raw value is swapped for %VALUE%, so the quotes around
			// it survive: 'TNFe.InfNFe#Id' becomes '%VALUE%'.
			String valuepart = parts[1].trim().replace(classsdata, "%VALUE%");
			desc.setUpdatesql(columnname + " = " + valuepart);
			
			return desc;
		} catch (Exception e) {
			e.printStackTrace();
			MyLogger.getLog().log(Level.INFO,e.getLocalizedMessage(),e);
			return null;
		}
	}

	private Class findClass(String classname) {
		Class css = null;
		try {
			css = Class.forName(classname);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		return css;
	}

	
	/**
	 * Returns the first declared no-argument method whose name equals methodname ignoring case, so
	 * getid matches getId; inherited methods are not searched.
	 */
	private Method findMethod(Class classs, String methodname) {
		for (Method method : classs.getDeclaredMethods()) {
			if (method.getParameterTypes().length == 0) {
				if (method.getName().toLowerCase().equals(methodname.toLowerCase())) {
					return method;
				}
			}
		}
		return null;
	}
	
	/**
	 * First checks this level's canonical names ignoring case, then recurses into each class's
	 * getClasses() and returns the first non-null result in array order.
	 */
	private Class findEnclosedClassPer(String name, Class[] encloseds) {
		for (Class candidate : encloseds) {
			if (candidate.getCanonicalName().toLowerCase().
					equals(name.toLowerCase())) {
				return candidate;
			}
		}
		
		Vector<Class> result = new Vector<Class>();
		
		for (Class outer : encloseds) {
			result.add(findEnclosedClassPer(name, outer.getClasses()));		
		}
		
		for (Class r : result) {
			if (r != null)
				return r;
		}
		
		return null;
	}
	
	/**
	 * Searches TNFe's nested classes first and falls back to Class.forName. Returns null when TNFe
	 * or the fallback class can't be loaded.
	 */
	private Class findEnclosedClass(String name) {
		try {
			Class tnfe = Class.forName("br.com.ixdeno.nfev200.TNFe");
			Class found = findEnclosedClassPer(name, tnfe.getClasses());
			if (found == null) {
				found = Class.forName(name);
			}
			return found;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	public BindingDescription getHeader() {
		return header;
	}
	
	public static void main(String[] args) {
		BindingParser parser = new BindingParser();
		try {
			parser.readFile("G:\\Codecamp\\CTeREC\\src\\mapping.txt");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
