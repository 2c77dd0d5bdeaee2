/*
 * Marker interface with no methods, implemented by EmailChecker and FileChecker.
 */
package br.com.ixdeno.cterec.emailcheck;

public interface Checker {
}
