// Stand-in for the NF-e 2.00 schema bindings (outside code): the NFe document, only the parts read here.
package br.com.ixdeno.nfev200;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * This stub declares only getters and a part of the groups: there are no setters, and InfNFe lacks
 * groups such as dest and transp. The real NF-e 2.00 bindings have both, so code that builds a
 * TNFe or reads the missing groups only works against the real classes.
 */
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
		protected List<Det> det = new ArrayList<Det>();
		protected Total total;
		protected Cobr cobr;

		public String getId() {
			return id;
		}

		public Ide getIde() {
			return ide;
		}

		public Emit getEmit() {
			return emit;
		}

		public List<Det> getDet() {
			return det;
		}

		public Total getTotal() {
			return total;
		}

		public Cobr getCobr() {
			return cobr;
		}

		public static class Ide {
			protected String serie;
			protected String nNF;
			protected String dEmi;

			public String getSerie() {
				return serie;
			}

			public String getNNF() {
				return nNF;
			}

			public String getDEmi() {
				return dEmi;
			}
		}

		public static class Emit {
			@XmlElement(name = "CNPJ")
			protected String cnpj;
			protected String xNome;

			public String getCNPJ() {
				return cnpj;
			}

			public String getXNome() {
				return xNome;
			}
		}

		public static class Det {
			@XmlAttribute
			protected String nItem;
			protected Prod prod;
			protected Imposto imposto;
			protected String infAdProd;

			public String getNItem() {
				return nItem;
			}

			public Prod getProd() {
				return prod;
			}

			public Imposto getImposto() {
				return imposto;
			}

			public String getInfAdProd() {
				return infAdProd;
			}

			public static class Prod {
				protected String cProd;
				protected String cEAN;
				protected String xProd;
				@XmlElement(name = "NCM")
				protected String ncm;
				@XmlElement(name = "CFOP")
				protected String cfop;
				protected String uCom;
				protected String qCom;
				protected String vUnCom;
				protected String vProd;
				protected String vDesc;
				protected String vOutro;
				protected List<Med> med = new ArrayList<Med>();

				public String getCProd() {
					return cProd;
				}

				public String getCEAN() {
					return cEAN;
				}

				public String getXProd() {
					return xProd;
				}

				public String getNCM() {
					return ncm;
				}

				public String getCFOP() {
					return cfop;
				}

				public String getUCom() {
					return uCom;
				}

				public String getQCom() {
					return qCom;
				}

				public String getVUnCom() {
					return vUnCom;
				}

				public String getVProd() {
					return vProd;
				}

				public String getVDesc() {
					return vDesc;
				}

				public String getVOutro() {
					return vOutro;
				}

				public List<Med> getMed() {
					return med;
				}

				public static class Med {
					protected String nLote;
					protected String qLote;
					protected String dFab;
					protected String dVal;
					protected String vPMC;

					public String getNLote() {
						return nLote;
					}

					public String getQLote() {
						return qLote;
					}

					public String getDFab() {
						return dFab;
					}

					public String getDVal() {
						return dVal;
					}

					public String getVPMC() {
						return vPMC;
					}
				}
			}

			public static class Imposto {
				@XmlElement(name = "ICMS")
				protected ICMS icms;
				@XmlElement(name = "IPI")
				protected IPI ipi;
				@XmlElement(name = "PIS")
				protected PIS pis;
				@XmlElement(name = "COFINS")
				protected COFINS cofins;

				public ICMS getICMS() {
					return icms;
				}

				public IPI getIPI() {
					return ipi;
				}

				public PIS getPIS() {
					return pis;
				}

				public COFINS getCOFINS() {
					return cofins;
				}

				// Only one of the groups is present in a document.
				public static class ICMS {
					@XmlElement(name = "ICMS00")
					protected ICMS00 icms00;
					@XmlElement(name = "ICMS10")
					protected ICMS10 icms10;
					@XmlElement(name = "ICMS20")
					protected ICMS20 icms20;
					@XmlElement(name = "ICMS30")
					protected ICMS30 icms30;
					@XmlElement(name = "ICMS40")
					protected ICMS40 icms40;
					@XmlElement(name = "ICMS51")
					protected ICMS51 icms51;
					@XmlElement(name = "ICMS60")
					protected ICMS60 icms60;
					@XmlElement(name = "ICMS70")
					protected ICMS70 icms70;
					@XmlElement(name = "ICMS90")
					protected ICMS90 icms90;

					public ICMS00 getICMS00() {
						return icms00;
					}

					public ICMS10 getICMS10() {
						return icms10;
					}

					public ICMS20 getICMS20() {
						return icms20;
					}

					public ICMS30 getICMS30() {
						return icms30;
					}

					public ICMS40 getICMS40() {
						return icms40;
					}

					public ICMS51 getICMS51() {
						return icms51;
					}

					public ICMS60 getICMS60() {
						return icms60;
					}

					public ICMS70 getICMS70() {
						return icms70;
					}

					public ICMS90 getICMS90() {
						return icms90;
					}

					/**
					 * The ICMS groups here carry no orig or CST fields, although every ICMS group
					 * of the real schema has them.
					 */
					public static class ICMS00 {
						protected String vBC;
						protected String pICMS;
						protected String vICMS;

						public String getVBC() {
							return vBC;
						}

						public String getPICMS() {
							return pICMS;
						}

						public String getVICMS() {
							return vICMS;
						}
					}

					public static class ICMS10 {
						protected String vBC;
						protected String pICMS;
						protected String vICMS;
						protected String vBCST;

						public String getVBC() {
							return vBC;
						}

						public String getPICMS() {
							return pICMS;
						}

						public String getVICMS() {
							return vICMS;
						}

						public String getVBCST() {
							return vBCST;
						}
					}

					public static class ICMS20 {
						protected String vBC;
						protected String pICMS;
						protected String vICMS;

						public String getVBC() {
							return vBC;
						}

						public String getPICMS() {
							return pICMS;
						}

						public String getVICMS() {
							return vICMS;
						}
					}

					public static class ICMS30 {
						protected String vBCST;

						public String getVBCST() {
							return vBCST;
						}
					}

					public static class ICMS40 {
						protected String vICMS;

						public String getVICMS() {
							return vICMS;
						}
					}

					public static class ICMS51 {
						protected String vBC;
						protected String pICMS;
						protected String vICMS;

						public String getVBC() {
							return vBC;
						}

						public String getPICMS() {
							return pICMS;
						}

						public String getVICMS() {
							return vICMS;
						}
					}

					/**
					 * This group is empty here; the real ICMS60 has fields, starting with orig and
					 * CST.
					 */
					public static class ICMS60 {
					}

					public static class ICMS70 {
						protected String vBC;
						protected String pICMS;
						protected String vICMS;
						protected String vBCST;

						public String getVBC() {
							return vBC;
						}

						public String getPICMS() {
							return pICMS;
						}

						public String getVICMS() {
							return vICMS;
						}

						public String getVBCST() {
							return vBCST;
						}
					}

					public static class ICMS90 {
						protected String vBC;
						protected String pICMS;
						protected String vICMS;
						protected String vBCST;

						public String getVBC() {
							return vBC;
						}

						public String getPICMS() {
							return pICMS;
						}

						public String getVICMS() {
							return vICMS;
						}

						public String getVBCST() {
							return vBCST;
						}
					}
				}

				public static class IPI {
					@XmlElement(name = "IPITrib")
					protected IPITrib ipiTrib;
					@XmlElement(name = "IPINT")
					protected IPINT ipint;

					public IPITrib getIPITrib() {
						return ipiTrib;
					}

					public IPINT getIPINT() {
						return ipint;
					}

					public static class IPITrib {
						protected String pIPI;
						protected String vIPI;

						public String getPIPI() {
							return pIPI;
						}

						public String getVIPI() {
							return vIPI;
						}
					}

					public static class IPINT {
					}
				}

				public static class PIS {
					@XmlElement(name = "PISAliq")
					protected PISAliq pisAliq;
					@XmlElement(name = "PISQtde")
					protected PISQtde pisQtde;
					@XmlElement(name = "PISNT")
					protected PISNT pisnt;
					@XmlElement(name = "PISOutr")
					protected PISOutr pisOutr;

					public PISAliq getPISAliq() {
						return pisAliq;
					}

					public PISQtde getPISQtde() {
						return pisQtde;
					}

					public PISNT getPISNT() {
						return pisnt;
					}

					public PISOutr getPISOutr() {
						return pisOutr;
					}

					public static class PISAliq {
						protected String vPIS;

						public String getVPIS() {
							return vPIS;
						}
					}

					public static class PISQtde {
						protected String vPIS;

						public String getVPIS() {
							return vPIS;
						}
					}

					/**
					 * This group is empty here; the real PISNT holds a CST. The same holds for
					 * IPINT and COFINSNT.
					 */
					public static class PISNT {
					}

					public static class PISOutr {
						protected String vPIS;

						public String getVPIS() {
							return vPIS;
						}
					}
				}

				public static class COFINS {
					@XmlElement(name = "COFINSAliq")
					protected COFINSAliq cofinsAliq;
					@XmlElement(name = "COFINSQtde")
					protected COFINSQtde cofinsQtde;
					@XmlElement(name = "COFINSNT")
					protected COFINSNT cofinsnt;
					@XmlElement(name = "COFINSOutr")
					protected COFINSOutr cofinsOutr;

					public COFINSAliq getCOFINSAliq() {
						return cofinsAliq;
					}

					public COFINSQtde getCOFINSQtde() {
						return cofinsQtde;
					}

					public COFINSNT getCOFINSNT() {
						return cofinsnt;
					}

					public COFINSOutr getCOFINSOutr() {
						return cofinsOutr;
					}

					public static class COFINSAliq {
						protected String vCOFINS;

						public String getVCOFINS() {
							return vCOFINS;
						}
					}

					public static class COFINSQtde {
						protected String vCOFINS;

						public String getVCOFINS() {
							return vCOFINS;
						}
					}

					public static class COFINSNT {
					}

					public static class COFINSOutr {
						protected String vCOFINS;

						public String getVCOFINS() {
							return vCOFINS;
						}
					}
				}
			}
		}

		public static class Total {
			@XmlElement(name = "ICMSTot")
			protected ICMSTot icmsTot;

			public ICMSTot getICMSTot() {
				return icmsTot;
			}

			public static class ICMSTot {
				protected String vBC;
				protected String vICMS;
				protected String vBCST;
				protected String vST;
				protected String vProd;
				protected String vFrete;
				protected String vSeg;
				protected String vDesc;
				protected String vIPI;
				protected String vPIS;
				protected String vCOFINS;
				protected String vOutro;
				protected String vNF;

				public String getVBC() {
					return vBC;
				}

				public String getVICMS() {
					return vICMS;
				}

				public String getVBCST() {
					return vBCST;
				}

				public String getVST() {
					return vST;
				}

				public String getVProd() {
					return vProd;
				}

				public String getVFrete() {
					return vFrete;
				}

				public String getVSeg() {
					return vSeg;
				}

				public String getVDesc() {
					return vDesc;
				}

				public String getVIPI() {
					return vIPI;
				}

				public String getVPIS() {
					return vPIS;
				}

				public String getVCOFINS() {
					return vCOFINS;
				}

				public String getVOutro() {
					return vOutro;
				}

				public String getVNF() {
					return vNF;
				}
			}
		}

		public static class Cobr {
			protected List<Dup> dup = new ArrayList<Dup>();

			public List<Dup> getDup() {
				return dup;
			}

			public static class Dup {
				protected String nDup;
				protected String dVenc;
				protected String vDup;

				public String getNDup() {
					return nDup;
				}

				public String getDVenc() {
					return dVenc;
				}

				public String getVDup() {
					return vDup;
				}
			}
		}
	}
}
