/*
 * Declares an empty class in the remote package, with no members.
 */
package br.com.ixdeno.cterec.remote;

public class Locator {
}
