// Stand-in for the maker's SEFAZ library: asks for a password on the console.
package br.com.ixdeno.sefaz.util;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;

public class KeywordPassword {

	// one reader for all calls, so lines it buffered are not lost
	private static BufferedReader in;

	/**
	 * Returns the line typed, or null at the end of the input.
	 */
	public static synchronized String typePassword(String prompt) {
		Console console = System.console();
		if (console != null) {
			char[] senha = console.readPassword("%s", prompt);
			return senha == null ? null : new String(senha);
		}
		System.out.print(prompt);
		System.out.flush();
		try {
			if (in == null) {
				in = new BufferedReader(new InputStreamReader(System.in));
			}
			return in.readLine();
		} catch (IOException e) {
			return null;
		}
	}
}
