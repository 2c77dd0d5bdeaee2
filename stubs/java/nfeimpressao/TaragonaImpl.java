// Stand-in for the DANFE printing service: writes a one-page PDF naming the key and the protocol.
package nfeimpressao;

import br.com.ixdeno.cterec.util.Configurator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.Hashtable;

public class TaragonaImpl implements TaragonaInt {

	@Override
	public String imprimeDanfe(String id, String tipo, String xml, Hashtable<String, String> props) throws RemoteException {
		try {
			File f = new File(Configurator.getPDFPath(), id + ".pdf");
			f.getAbsoluteFile().getParentFile().mkdirs();
			byte[] pdf = pdf("DANFE " + id + " protocolo " + props.get("PROTOCOLO"));
			OutputStream out = new FileOutputStream(f);
			try {
				out.write(pdf);
			} finally {
				out.close();
			}
			return f.getAbsolutePath();
		} catch (IOException e) {
			throw new RemoteException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * A one-page A4 PDF with one line of Helvetica text (Latin-1).
	 */
	static byte[] pdf(String texto) throws IOException {
		String stream = "BT /F1 9 Tf 40 800 Td (" + texto.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj ET";
		String[] objs = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
				"<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
		for (int i = 0; i < objs.length; i++) {
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		int start = pdf.length();
		pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
		return pdf.toString().getBytes("ISO-8859-1");
	}
}
