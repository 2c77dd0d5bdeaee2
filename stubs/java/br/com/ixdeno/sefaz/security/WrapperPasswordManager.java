// Stand-in for the maker's SEFAZ library: PFX passwords kept in senhas.properties (key: the PFX path as configured) in the working directory.
package br.com.ixdeno.sefaz.security;

import br.com.ixdeno.sefaz.log.MyLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;

public class WrapperPasswordManager {

	private static final File FILE = new File("senhas.properties");
	private final Properties senhas = new Properties();

	public WrapperPasswordManager() {
		if (FILE.exists()) {
			try {
				InputStream in = new FileInputStream(FILE);
				try {
					senhas.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
			}
		}
	}

	public String getPassword(String pfx) {
		return senhas.getProperty(pfx);
	}

	public void savePassword(String pfx, String pwd) {
		senhas.setProperty(pfx, pwd);
		try {
			OutputStream out = new FileOutputStream(FILE);
			try {
				senhas.store(out, null);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(), e);
		}
	}
}
