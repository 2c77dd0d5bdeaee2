/*
 * Returns true only for a null reference; a blank string returns false because it is not null.
 */
package br.com.ixdeno.cterec.util;

public class NotNull {
	
	public static boolean isNull(Object obj){
		boolean isnull = obj==null;
		boolean isempty=true;
		
		if (obj instanceof String){
			isempty=((String)obj).trim().isEmpty();
		}
			
		if (isnull && isempty)
			return true;
		
		return false;
	}

}
