// Stand-in for the maker's SEFAZ library: base class of the events sent to remote listeners.
package br.com.ixdeno.sefaz.remote.events;

import java.io.Serializable;

public class TTIEvent implements Serializable {

	private static final long serialVersionUID = 1L;
}
