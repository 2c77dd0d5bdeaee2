/*
 * Walks the parts of a mail message and gathers what they hold: attached NFe and CTe XML
 * documents, XML containing cancellation returns, and plain-text bodies. Multipart content is
 * handed to MyMultipartElement, whose accept loop calls back into visit for each nested multipart
 * or body part, so the two recurse together and fill this object's vectors. Attachments that
 * arrive as decoder streams are written to a file under the configured output directory, read back
 * as text with ReadFile and deleted. Callers read the results through the getters once the walk
 * has finished.
 */
package br.com.ixdeno.cterec.emailcheck.visitors;

import br.com.ixdeno.cterec.persistence.XMLInfo;
import br.com.ixdeno.cterec.tool.MimeMessageReader;
import br.com.ixdeno.cterec.util.Configurator;
import br.com.ixdeno.sefaz.log.MyLogger;
import br.com.ixdeno.sefaz.util.ReadFile;

import com.sun.mail.util.BASE64DecoderStream;
import com.sun.mail.util.QPDecoderStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.internet.MimeMultipart;
import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class MyReaderVistorImpl implements MyMessageVisitor {

	/**
	 * Byte cap applied only in the first Base64 copy loop of visit; when reached, the copy stops
	 * and the partly written file is read as it is.
	 */
	private static int MAX_SIZE_FILE = 1024000;
	/**
	 * Shared by all instances and incremented each time a counter-suffixed file name is built in
	 * the quoted-printable and later Base64 branches.
	 */
	private static int fileCounter = 0;
	/**
	 * Incremented by MyMultipartElement after each part with non-null content; nothing in this
	 * class reads it.
	 */
	private int counter;
	private Vector<XMLInfo> xmls;
	/**
	 * Concatenation of every text/plain body seen, with no separator; menssagens holds the same
	 * bodies one per element.
	 */
	private String message;
	private Vector<String> menssagens;
	/**
	 * Raw XML strings that contain retCance, kept apart from the typed XMLInfo list.
	 */
	private Vector<String> xmlcancel;

	public MyReaderVistorImpl() {
		xmls = new Vector<XMLInfo>();
		menssagens = new Vector<String>();
		xmlcancel = new Vector<String>();
		message = "";
	}

	@Override
	public void addCounter() {
		counter++;
	}

	/**
	 * Builds a path inside the configured output directory and throws IOException when the
	 * canonical parent is not that directory, so a name such as ../x or a/b fails. A null
	 * attachment name is concatenated as the text null, e.g. tmp_null.
	 */
	private static File outputFile(String name) throws IOException {
		File dir = new File(Configurator.getOutputdir() + "/");
		File file = new File(Configurator.getOutputdir() + "/" + name);
		File parent = file.getCanonicalFile().getParentFile();
		if (parent == null || !parent.equals(dir.getCanonicalFile())) {
			throw new IOException("invalid attachment file name: " + name);
		}
		return file;
	}

	/**
	 * Wraps the multipart in a new MyMultipartElement and lets it iterate the parts, which calls
	 * back into this visitor; prop is dropped because accept passes null.
	 */
	@Override
	public void visit(MimeMultipart multipart, Hashtable<String, String> prop)
			throws Exception {

		MyMultipartElement mm = new MyMultipartElement();
		mm.setMultipart(multipart);
		mm.accept(this);
	}

	/**
	 * Reads UTF-8 lines and appends a newline after each one, so a last line without a newline
	 * gains one; the stream is closed even when reading fails, and null input gives an empty
	 * string.
	 */
	public String convertStreamToString(InputStream is) throws IOException {
		if (is != null) {
			StringBuilder sb = new StringBuilder();

			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"));

				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\n");
				}
			} finally {
				is.close();
			}
			return sb.toString();
		} else {
			return "";
		}
	}

	@Override
	public void visit(BodyPart bdp, Hashtable<String, String> prop)
			throws Exception {

		String xml = null;
		BASE64DecoderStream decoder = null;
		boolean gravar = true;
		// These prints double as a probe: if getContent throws here, gravar is cleared and the
		// part is skipped entirely.
		try {
			System.out.println(" bdp.getContentType Type visit1:"
					+ bdp.getContentType());
			System.out.println(" bdp.getClass Type visit2:" + bdp.getClass());
			System.out.println(" bdp.getContent().getClass Type visit3:"
					+ bdp.getContent().getClass());
		} catch (Exception e) {
			gravar = false;
			MyLogger.getLog().info(
					"%%%%%%%%%%%%%%%%% error:" + e.getLocalizedMessage());
		}

		if (gravar) {
			// Base64 content of any type is first dumped to tmp_ plus the file name, copied up to
			// MAX_SIZE_FILE bytes, and its text becomes the candidate xml.
			if (bdp.getContent() instanceof BASE64DecoderStream) {
				try {
					decoder = (BASE64DecoderStream) bdp.getContent(); // cast
																		// to
																		// BASE64DecoderStream
					File file = outputFile("tmp_" + bdp.getFileName());
					FileOutputStream out = new FileOutputStream(file);
					int bytesWritten = 0;
					int buf;
					while ((buf = decoder.read()) != -1) {
						out.write(buf);
						bytesWritten++;
						if (bytesWritten >= MAX_SIZE_FILE) {
							// tamaho maximo de ficheiro deve ser informado
							break;
						}
					}
					out.close();
					decoder.close();
					xml = ReadFile.readFile(file.getAbsolutePath());
					file.delete();
				} catch (Exception e) {
					MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(),
							e);
				}
			}
			// Quoted-printable content is copied in full to the file name plus the counter, e.g.
			// nota.xml0, then read back as the candidate xml.
			if (bdp.getContent() instanceof com.sun.mail.util.QPDecoderStream) {
				try {
					QPDecoderStream stream = (QPDecoderStream) bdp
							.getContent();
					File file = outputFile(bdp.getFileName() + fileCounter++);
					FileOutputStream out = new FileOutputStream(file);
					int buf;
					while ((buf = stream.read()) != -1) {
						out.write(buf);
					}
					out.close();
					stream.close();
					xml = ReadFile.readFile(file.getAbsolutePath());
					file.delete();
				} catch (Exception e) {
					MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(),
							e);
				}

			}

			// Base64 parts whose content type mentions xml repeat the copy under a
			// counter-suffixed name, copying without a size cap.
			if (bdp.getContent() instanceof BASE64DecoderStream
					&& bdp.getContentType().contains("xml")) {
				try {
					decoder = (BASE64DecoderStream) bdp.getContent(); // cast
																		// to
																		// BASE64DecoderStream
					File file = outputFile(bdp.getFileName() + fileCounter++);
					FileOutputStream out = new FileOutputStream(file);
					int buf;
					while ((buf = decoder.read()) != -1) {
						out.write(buf);
					}
					out.close();
					decoder.close();
					xml = ReadFile.readFile(file.getAbsolutePath());
					file.delete();
				} catch (Exception e) {
					MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(),
							e);
				}
			}
			// An .eml attachment sent as octet-stream is saved and parsed as a message; a
			// multipart body is walked recursively through visit, while a String body becomes the
			// candidate xml. The else-if branches below run only when this condition is false.
			if (bdp.getContent() instanceof BASE64DecoderStream
					&& bdp.getContentType().contains(
							"application/octet-stream")
					&& bdp.getFileName().endsWith(".eml")) {
				try {
					decoder = (BASE64DecoderStream) bdp.getContent(); // cast
																		// to
																		// BASE64DecoderStream
					File file = outputFile(bdp.getFileName() + fileCounter++);
					FileOutputStream out = new FileOutputStream(file);
					int buf;
					while ((buf = decoder.read()) != -1) {
						out.write(buf);
					}
					out.close();
					decoder.close();
					Message mm = MimeMessageReader.readFile(file
							.getAbsolutePath());
					if (mm.getContent() instanceof MimeMultipart) {
						MimeMultipart mmm = (MimeMultipart) mm.getContent();
						visit(mmm, prop);
					}
					if (mm.getContent() instanceof String) {
						xml = mm.getContent().toString();
					}

					file.delete();

				} catch (Exception e) {
					MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(),
							e);
				}
			} else if (bdp.getContent() instanceof StreamSource
					&& bdp.getContentType().contains("xml")) {
				try {
					// XML content delivered as a StreamSource is serialized through an identity
					// Transformer into the output file and then read back as text.
					File file = outputFile(bdp.getFileName());
					TransformerFactory tf = TransformerFactory.newInstance();
					// do not resolve external DTDs or entities of the received XML
					tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
					Transformer transformer = tf.newTransformer();
					FileOutputStream out = new FileOutputStream(file);
					transformer.transform((StreamSource) bdp.getContent(),
							new StreamResult(out));
					out.close();
					xml = ReadFile.readFile(file.getAbsolutePath());
					file.delete();
				} catch (Exception e) {
					MyLogger.getLog().log(Level.INFO, e.getLocalizedMessage(),
							e);
				}
			} else if (bdp.getContent() instanceof String
					&& (bdp.getContentType().contains("text/xml") || bdp
							.getContentType().contains(
									"text/plain; charset=\"windows-125"))) {
				// Inline text/xml, or text/plain whose charset begins with windows-125, is taken
				// directly as the candidate xml; other text/plain bodies fall to the next branch.
				xml = bdp.getContent().toString();
			} else if (bdp.getContentType().contains("text/plain")) {
				// Plain-text bodies are stored both as a separate entry and appended to message.
				menssagens.add(bdp.getContent().toString());
				message += bdp.getContent().toString();
			}

			// The NFe and CTe checks are independent, so a document containing both markers is
			// added twice, once per type; the stored file name can be null for inline bodies.
			if (xml != null && xml.contains("<NFe")) {
				MyLogger.getLog().info(
						"/******************* possivel XML NFe: " + xml
								+ " *******************/");
				XMLInfo info = new XMLInfo();
				info.setNamefile(bdp.getFileName());
				info.setXmlString(xml);
				info.setType(XMLInfo.XML_TYPE.NFE);
				xmls.add(info);
			}

			if (xml != null && xml.contains("<CTe")) {
				MyLogger.getLog().info(
						"/******************* possivel XML CTe: " + xml
								+ " *******************/");
				XMLInfo info = new XMLInfo();
				info.setNamefile(bdp.getFileName());
				info.setXmlString(xml);
				info.setType(XMLInfo.XML_TYPE.CTE);
				xmls.add(info);
			}

			// Cancellation matches are recorded regardless of whether the same text was also added
			// to xmls above.
			if (xml != null && xml.contains("retCance")) {
				MyLogger.getLog().info(
						"/******************* possivel XML Cancelamento: "
								+ xml + " *******************/");
				xmlcancel.add(xml);
			}

		}
	}

	/**
	 * Returns the live vector rather than a copy, so later visits still change what the caller
	 * holds.
	 */
	public Vector<XMLInfo> getXmls() {
		return xmls;
	}

	public String getMessage() {
		return message;
	}

	public Vector<String> getMenssagens() {
		return menssagens;
	}

	/**
	 * Replaces the collection that later text/plain bodies are added to; message is not affected.
	 */
	public void setMenssagens(Vector<String> menssagens) {
		this.menssagens = menssagens;
	}

	public Vector<String> getXmlcancel() {
		return xmlcancel;
	}

	public void setXmlcancel(Vector<String> xmlcancel) {
		this.xmlcancel = xmlcancel;
	}

}
