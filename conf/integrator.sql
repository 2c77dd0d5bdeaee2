-- Integration database (src/main/resources/integrator.properties runs this script on connecting).
-- DBIntegrator fills one NFE_CABECALHO row per authorized NF-e and one NFE_ITEM row per item,
-- as conf/map_header.txt and conf/map_prod.txt say.
CREATE TABLE IF NOT EXISTS NFE_CABECALHO (
	CHAVE VARCHAR(47) PRIMARY KEY,
	CNPJ_EMITENTE VARCHAR(14),
	NOME_EMITENTE VARCHAR(60),
	SERIE INT,
	NUMERO INT,
	DATA_EMISSAO DATE,
	VALOR_PRODUTOS DECIMAL(15,2),
	VALOR_TOTAL DECIMAL(15,2)
);
CREATE TABLE IF NOT EXISTS NFE_ITEM (
	CHAVE VARCHAR(47) NOT NULL,
	ITEM INT,
	CODIGO VARCHAR(60),
	DESCRICAO VARCHAR(120),
	QUANTIDADE DECIMAL(15,4),
	VALOR DECIMAL(15,2)
);
