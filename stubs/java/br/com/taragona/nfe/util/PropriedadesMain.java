// Stand-in for the Taragona NF-e library: reads its own options from a program's command line.
package br.com.taragona.nfe.util;

import br.com.taragona.nfe.persistence.Propriedades;

public class PropriedadesMain {

	public static final Propriedades propriedades = new Propriedades();

	/**
	 * -arquivo <pfx> and -senha <password>; other arguments belong to the program and are skipped.
	 */
	public static void processarComandos(String[] args) {
		for (int i = 0; args != null && i + 1 < args.length; i++) {
			if ("-arquivo".equals(args[i])) {
				propriedades.setArquivo(args[++i]);
			} else if ("-senha".equals(args[i])) {
				propriedades.setSenha(args[++i]);
			}
		}
	}
}
