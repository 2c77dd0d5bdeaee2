// Stand-in for the maker's Active Directory sign-in: there is no directory server here, so logins use the database.
package br.com.ixdeno.ldap.authenticator;

public class ADAuthenticator {

	public ADAuthenticator() throws Exception {
		throw new Exception("Nenhum servidor de diretorio (AD/LDAP) configurado");
	}

	/**
	 * Failure is signalled by an exception.
	 */
	public void authenticate(String login, String password) throws Exception {
		throw new Exception("Nenhum servidor de diretorio (AD/LDAP) configurado");
	}
}
