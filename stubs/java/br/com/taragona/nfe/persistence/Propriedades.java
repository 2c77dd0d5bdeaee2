// Stand-in for the Taragona NF-e library: the certificate file and its password.
package br.com.taragona.nfe.persistence;

public class Propriedades {

	private String arquivo;
	private String senha;

	public void setArquivo(String arquivo) {
		this.arquivo = arquivo;
	}

	public void setSenha(String senha) {
		this.senha = senha;
	}
}
