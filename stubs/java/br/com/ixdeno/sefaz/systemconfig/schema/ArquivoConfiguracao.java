// Stand-in for the maker's SEFAZ library: JAXB bindings of the -xml configuration file.
package br.com.ixdeno.sefaz.systemconfig.schema;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class ArquivoConfiguracao {

	private CnpjsCadastrados cnpjsCadastrados;
	private ConfiguracaoSistema configuracaoSistema;

	public CnpjsCadastrados getCnpjsCadastrados() {
		return cnpjsCadastrados;
	}

	public ConfiguracaoSistema getConfiguracaoSistema() {
		return configuracaoSistema;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class CnpjsCadastrados {

		private List<Cnpjs> cadastro;

		public List<Cnpjs> getCadastro() {
			return cadastro;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class ConfiguracaoSistema {

		private Conf conf;

		public Conf getConf() {
			return conf;
		}

		/**
		 * The transmission PFX and the database.
		 */
		@XmlAccessorType(XmlAccessType.FIELD)
		public static class Conf {

			private String pfxDeTransmissao;
			private String driver;
			private String url;
			private String usuario;
			private String senha;

			public String getPfxDeTransmissao() {
				return pfxDeTransmissao;
			}

			public String getDriver() {
				return driver;
			}

			public String getUrl() {
				return url;
			}

			public String getUsuario() {
				return usuario;
			}

			public String getSenha() {
				return senha;
			}
		}
	}
}
