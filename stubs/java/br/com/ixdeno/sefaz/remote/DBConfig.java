// Stand-in for the maker's SEFAZ library: database connection settings of the -xml configuration.
package br.com.ixdeno.sefaz.remote;

import java.io.Serializable;

public class DBConfig implements Serializable {

	private static final long serialVersionUID = 1L;
	private String driver;
	private String url;
	private String user;
	private String password;
	private String prop;

	public DBConfig(String driver, String url, String user, String password) {
		this.driver = driver;
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public String getDriver() {
		return driver;
	}

	public String getUrl() {
		return url;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getProp() {
		return prop;
	}

	public void setProp(String prop) {
		this.prop = prop;
	}
}
