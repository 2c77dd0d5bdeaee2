// Stand-in for the maker's SEFAZ library: the command-line parameters shared by every program.
package br.com.ixdeno.sefaz.util;

public class MainParameters {

	private static String xml;
	private static String outros;
	private static String pfx;
	private static boolean rmiregistry;

	/**
	 * -xml <file>, -o <dir>, -rmiregistry, -pfx <cmd>; other arguments (-localdb, empty ones) are
	 * skipped. What is not given keeps its earlier value.
	 */
	public static void processArguments(String[] args) {
		if (args == null) {
			return;
		}
		for (int i = 0; i < args.length; i++) {
			String a = args[i];
			if ("-xml".equals(a) && i + 1 < args.length) {
				xml = args[++i];
			} else if ("-o".equals(a) && i + 1 < args.length) {
				outros = args[++i];
			} else if ("-pfx".equals(a) && i + 1 < args.length) {
				pfx = args[++i];
			} else if ("-rmiregistry".equals(a)) {
				rmiregistry = true;
			}
		}
	}

	public static String getXml() {
		return xml;
	}

	public static String getOutros() {
		return outros;
	}

	public static String getPfx() {
		return pfx;
	}

	public static boolean isRmiregistry() {
		return rmiregistry;
	}
}
