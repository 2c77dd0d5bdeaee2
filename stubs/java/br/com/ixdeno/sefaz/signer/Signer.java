// Stand-in for the maker's SEFAZ library: signs SEFAZ documents with the PFX of the issuer CNPJ (enveloped XML-DSig).
package br.com.ixdeno.sefaz.signer;

import br.com.ixdeno.sefaz.remote.CertificatesConfig;
import br.com.ixdeno.sefaz.security.WrapperPasswordManager;
import br.com.ixdeno.sefaz.util.Locator;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Signer {

	/**
	 * Signs the first element carrying an Id attribute (infEvento, infNFe...) as the NF-e layout
	 * asks: RSA-SHA1, C14N, the Signature appended to that element's parent, KeyInfo with the
	 * certificate. Every service signs the same way; servico only names it.
	 */
	public String signForCNPJ(String cnpj, String xml, int servico) throws Exception {
		String pfx = null;
		for (CertificatesConfig cert : Locator.getManager().getCertificates()) {
			if (cert.getCnpjs() != null && cert.getCnpjs().contains(cnpj)) {
				pfx = cert.getPfxFile();
				break;
			}
		}
		if (pfx == null) {
			throw new Exception("Nenhum certificado configurado para o CNPJ " + cnpj);
		}
		String senha = new WrapperPasswordManager().getPassword(pfx);
		char[] pwd = senha == null ? new char[0] : senha.toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(pfx);
		try {
			ks.load(in, pwd);
		} finally {
			in.close();
		}
		String alias = null;
		for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
			String a = e.nextElement();
			if (ks.isKeyEntry(a)) {
				alias = a;
				break;
			}
		}
		if (alias == null) {
			throw new Exception("Nenhuma chave privada em " + pfx);
		}
		PrivateKey key = (PrivateKey) ks.getKey(alias, pwd);
		X509Certificate cert = (X509Certificate) ks.getCertificate(alias);

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		NodeList all = doc.getElementsByTagName("*");
		Element signed = null;
		for (int i = 0; i < all.getLength() && signed == null; i++) {
			if (((Element) all.item(i)).hasAttribute("Id")) {
				signed = (Element) all.item(i);
			}
		}
		if (signed == null) {
			throw new Exception("Nenhum elemento com atributo Id para assinar");
		}
		signed.setIdAttribute("Id", true);

		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		Reference ref = fac.newReference("#" + signed.getAttribute("Id"), fac.newDigestMethod(DigestMethod.SHA1, null),
				Arrays.asList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
						fac.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null)), null, null);
		SignedInfo si = fac.newSignedInfo(
				fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				fac.newSignatureMethod(SignatureMethod.RSA_SHA1, null), Collections.singletonList(ref));
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(cert))));
		fac.newXMLSignature(si, ki).sign(new DOMSignContext(key, signed.getParentNode()));

		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter w = new StringWriter();
		t.transform(new DOMSource(doc), new StreamResult(w));
		return w.toString();
	}
}
