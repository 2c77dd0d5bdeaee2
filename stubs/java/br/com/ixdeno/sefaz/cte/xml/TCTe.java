// Stand-in for the CT-e 1.04 schema bindings (outside code): the CTe document, only the parts read here.
package br.com.ixdeno.sefaz.cte.xml;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Every member has a getter only, whereas xjc-generated bindings also have setters; values reach
 * these fields only by unmarshalling, which writes them directly under the package's FIELD access.
 */
public class TCTe {

	/**
	 * Only infCte is bound, while the schema's CTe also holds a ds:Signature, so a CTe read
	 * through this class keeps nothing of its signature.
	 */
	protected InfCte infCte;

	public InfCte getInfCte() {
		return infCte;
	}

	public static class InfCte {
		@XmlAttribute(name = "Id")
		protected String id;
		protected Ide ide;
		protected Emit emit;
		protected Rem rem;
		protected Dest dest;

		public String getId() {
			return id;
		}

		public Ide getIde() {
			return ide;
		}

		public Emit getEmit() {
			return emit;
		}

		public Rem getRem() {
			return rem;
		}

		public Dest getDest() {
			return dest;
		}

		public static class Ide {
			protected String serie;
			protected String nCT;

			public String getSerie() {
				return serie;
			}

			public String getNCT() {
				return nCT;
			}
		}

		public static class Emit {
			@XmlElement(name = "CNPJ")
			protected String cnpj;
			@XmlElement(name = "IE")
			protected String ie;
			protected String xNome;
			protected TEndereco enderEmit;

			public String getCNPJ() {
				return cnpj;
			}

			public String getIE() {
				return ie;
			}

			public String getXNome() {
				return xNome;
			}

			public TEndereco getEnderEmit() {
				return enderEmit;
			}
		}

		public static class Rem {
			@XmlElement(name = "CNPJ")
			protected String cnpj;
			@XmlElement(name = "CPF")
			protected String cpf;
			@XmlElement(name = "IE")
			protected String ie;
			protected String xNome;
			protected TEndereco enderReme;

			public String getCNPJ() {
				return cnpj;
			}

			public String getCPF() {
				return cpf;
			}

			public String getIE() {
				return ie;
			}

			public String getXNome() {
				return xNome;
			}

			public TEndereco getEnderReme() {
				return enderReme;
			}
		}

		public static class Dest {
			@XmlElement(name = "CNPJ")
			protected String cnpj;
			@XmlElement(name = "CPF")
			protected String cpf;
			@XmlElement(name = "IE")
			protected String ie;
			protected String xNome;
			protected TEndereco enderDest;

			public String getCNPJ() {
				return cnpj;
			}

			public String getCPF() {
				return cpf;
			}

			public String getIE() {
				return ie;
			}

			public String getXNome() {
				return xNome;
			}

			public TEndereco getEnderDest() {
				return enderDest;
			}
		}
	}
}
