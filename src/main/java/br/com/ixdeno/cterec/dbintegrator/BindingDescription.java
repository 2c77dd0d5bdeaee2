/*
 * Holds one parsed mapping line: either a file's header, which carries its INSERT and UPDATE
 * templates, or a column binding that pairs a class name with a no-argument getter and a SET
 * fragment.
 */
package br.com.ixdeno.cterec.dbintegrator;

import java.lang.reflect.Method;
import java.util.Hashtable;

public class BindingDescription {
	
	/**
	 * Key into FindClassVisitor's object map, meaning the package prefix plus the dotted nested
	 * class name.
	 */
	private String objectclass;
	
	private Method gettermethod;

	/**
	 * For a header this is the whole UPDATE template containing %SETPART%; for a column binding it
	 * is a fragment such as col = '%VALUE%'.
	 */
	private String updatesql;
	
	private String insertsql;
	
	/**
	 * Read only from the header: each key, lowercased and wrapped in percent signs, is replaced in
	 * the UPDATE by its value's toString().
	 */
	private Hashtable<String, Object> tablekeys;
	
	private boolean multiple;

	public String getObjectclass() {
		return objectclass;
	}

	public void setObjectclass(String objectclass) {
		this.objectclass = objectclass;
	}

	public Method getGettermethod() {
		return gettermethod;
	}

	public void setGettermethod(Method gettermethod) {
		this.gettermethod = gettermethod;
	}

	public String getUpdatesql() {
		return updatesql;
	}

	public void setUpdatesql(String updatesql) {
		this.updatesql = updatesql;
	}

	public boolean isMultiple() {
		return multiple;
	}

	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}

	public Hashtable<String, Object> getTablekeys() {
		return tablekeys;
	}

	public void setTablekeys(Hashtable<String, Object> tablekeys) {
		this.tablekeys = tablekeys;
	}

	public String getInsertsql() {
		return insertsql;
	}

	public void setInsertsql(String insertsql) {
		this.insertsql = insertsql;
	}
}
