// Stand-in for the DANFE printing service's remote interface (bound as TTIRecImpressao and TTIRecImpressaoCTe).
package nfeimpressao;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Hashtable;

public interface TaragonaInt extends Remote {

	/**
	 * Writes <pastapdf>/<id>.pdf and returns its path. props: PROTOCOLO, PARAMETROSCRIPT1/2, DATAGERADA (XML, ID for CT-e).
	 */
	String imprimeDanfe(String id, String tipo, String xml, Hashtable<String, String> props) throws RemoteException;
}
