package br.com.ixdeno.ttisefaz.downloader.xml;

/**
 * Request of the NF-e download service (downloadNFe). Only ObjectFactory names it; no code here reads
 * or writes its elements.
 */
public class TDownloadNFe {
}
