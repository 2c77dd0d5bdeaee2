package br.com.ixdeno.cterec.validator.signature;

import br.com.ixdeno.sefaz.log.MyLogger;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.logging.Level;

/**
 * Checks at start that a configured PFX opens with its password. A missing file or a wrong
 * password is logged, not thrown.
 */
public class SignatureValidator {

	public SignatureValidator(String pfxFile, String password) {
		try {
			InputStream in = new FileInputStream(pfxFile);
			KeyStore.getInstance("PKCS12").load(in, password == null ? new char[0] : password.toCharArray());
			in.close();
			MyLogger.getLog().info("Certificado " + pfxFile + " carregado");
		} catch (Exception e) {
			MyLogger.getLog().log(Level.INFO, "Certificado " + pfxFile + ": " + e.getLocalizedMessage(), e);
		}
	}
}
