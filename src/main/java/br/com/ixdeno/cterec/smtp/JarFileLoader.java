package br.com.ixdeno.cterec.smtp;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Objects;

/**
 * Class loader over the jars named in configure.jars. Slots left null by a bad path are skipped.
 */
public class JarFileLoader extends URLClassLoader {

	public JarFileLoader(URL[] urls) {
		super(Arrays.stream(urls).filter(Objects::nonNull).toArray(URL[]::new));
		// JavaMail finds providers (META-INF/javamail.providers) through the context class loader.
		Thread.currentThread().setContextClassLoader(this);
	}
}
