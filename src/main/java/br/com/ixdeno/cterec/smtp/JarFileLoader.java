package br.com.ixdeno.cterec.smtp;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loader over the jars named in configure.jars. Slots left null by a bad path are skipped.
 */
public class JarFileLoader extends URLClassLoader {

	public JarFileLoader(URL[] urls) {
		super(new URL[0]);
		for (URL url : urls) {
			if (url != null) {
				addURL(url);
			}
		}
		// JavaMail finds providers (META-INF/javamail.providers) through the context class loader.
		Thread.currentThread().setContextClassLoader(this);
	}
}
