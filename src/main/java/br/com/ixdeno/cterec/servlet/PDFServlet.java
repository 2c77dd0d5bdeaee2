/*
 * Declares an empty class in the servlet package, with no members.
 */
package br.com.ixdeno.cterec.servlet;

public class PDFServlet {
}
