package br.com.ixdeno.ttisefaz.downloader.xml;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * JAXB registry for this package; a JAXBContext uses it to build the schema types and the root
 * element.
 */
@XmlRegistry
public class ObjectFactory {
    /**
     * Root element retDownloadNFe in the nfe namespace.
     */
    private final static QName _RetDownloadNFe_QNAME = new QName("http://www.portalfiscal.inf.br/nfe", "retDownloadNFe");
	public ObjectFactory() {
	}

    /**
     * Create an instance of {@link TRetDownloadNFe.RetNFe }
     * 
     */
    public TRetDownloadNFe.RetNFe createTRetDownloadNFeRetNFe() {
        return new TRetDownloadNFe.RetNFe();
    }

    /**
     * Create an instance of {@link TDownloadNFe }
     * 
     */
    public TDownloadNFe createTDownloadNFe() {
        return new TDownloadNFe();
    }

    /**
     * Create an instance of {@link TRetDownloadNFe.RetNFe.ProcNFeGrupoZip }
     * 
     */
    public TRetDownloadNFe.RetNFe.ProcNFeGrupoZip createTRetDownloadNFeRetNFeProcNFeGrupoZip() {
        return new TRetDownloadNFe.RetNFe.ProcNFeGrupoZip();
    }

    /**
     * Create an instance of {@link TRetDownloadNFe }
     * 
     */
    public TRetDownloadNFe createTRetDownloadNFe() {
        return new TRetDownloadNFe();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link TRetDownloadNFe }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.portalfiscal.inf.br/nfe", name = "retDownloadNFe")
    public JAXBElement<TRetDownloadNFe> createRetDownloadNFe(TRetDownloadNFe value) {
        // Wraps the value so it marshals as the root element retDownloadNFe; the null scope makes
        // it global.
        return new JAXBElement<TRetDownloadNFe>(_RetDownloadNFe_QNAME, TRetDownloadNFe.class, null, value);
    }
}
