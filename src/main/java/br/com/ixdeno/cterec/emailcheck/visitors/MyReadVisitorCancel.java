/*
 * Inherits all part-collecting behaviour from the reader visitor unchanged, adding nothing of its
 * own.
 */
package br.com.ixdeno.cterec.emailcheck.visitors;

public class MyReadVisitorCancel extends MyReaderVistorImpl {

}
