// Stand-in for the NF-e reception schema bindings (outside code): the NFe document, only the parts read here.
package br.com.taragona.nfe.classes.recepcao;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class TNFe {

	protected InfNFe infNFe;

	public InfNFe getInfNFe() {
		return infNFe;
	}

	public static class InfNFe {
		@XmlAttribute(name = "Id")
		protected String id;
		protected Ide ide;
		protected Emit emit;
		protected Dest dest;
		protected InfAdic infAdic;

		public String getId() {
			return id;
		}

		public Ide getIde() {
			return ide;
		}

		public Emit getEmit() {
			return emit;
		}

		public Dest getDest() {
			return dest;
		}

		public InfAdic getInfAdic() {
			return infAdic;
		}

		public static class Ide {
			protected String serie;
			protected String nNF;

			public String getSerie() {
				return serie;
			}

			public String getNNF() {
				return nNF;
			}
		}

		public static class Emit {
			@XmlElement(name = "CNPJ")
			protected String cnpj;
			protected String xNome;
			protected TEndereco enderEmit;
			@XmlElement(name = "IE")
			protected String ie;

			public String getCNPJ() {
				return cnpj;
			}

			public String getXNome() {
				return xNome;
			}

			public TEndereco getEnderEmit() {
				return enderEmit;
			}

			public String getIE() {
				return ie;
			}
		}

		public static class Dest {
			@XmlElement(name = "CNPJ")
			protected String cnpj;
			@XmlElement(name = "CPF")
			protected String cpf;
			protected String xNome;
			protected TEndereco enderDest;
			@XmlElement(name = "IE")
			protected String ie;

			public String getCNPJ() {
				return cnpj;
			}

			public String getCPF() {
				return cpf;
			}

			public String getXNome() {
				return xNome;
			}

			public TEndereco getEnderDest() {
				return enderDest;
			}

			public String getIE() {
				return ie;
			}
		}

		public static class InfAdic {
			protected String infCpl;

			public String getInfCpl() {
				return infCpl;
			}
		}
	}
}
