/*
 * Turns a table of criterion strings into an XPath expression over NF-e documents. formXPath sorts
 * the normalized values by depth and cluster groups them by their first $-separated tag. formXPath
 * then recurses into each group, so each tag becomes an nfe: step whose predicate holds the
 * conditions below it. Leaf conditions are joined with or, and bare tags with and.
 */
package br.com.ixdeno.xmldb.exist;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

public class CreateXPathQuery {

	/**
	 * Only the values are read, and the keys are ignored. As an example, a value reduced to
	 * "$InfNFe$Ide[cUF= 35]" yields "//nfe:infNFe[nfe:ide[cUF= 35]]".
	 */
	public String createXPathQueryFromHashtable(Hashtable<String,String> sql){

		Collection<String> values = sql.values();
		Vector<String> list = new Vector<String>();
		for(String s:values){
			// Removes the class prefix, turns the '%igual%' marker into "= ", and deletes every
			// occurrence of "get" anywhere in the string.
			s=s.replace("br.com.ixdeno.versao200.TNFe","");
			s=s.replace("'%igual%'","= ");
			s=s.replace("get", "");
			list.add(s);
		}
		System.out.println(list.toString());
		String query = formXPath(list, 0);
		System.out.println(query);
		return "//"+query;
	}

	private void addToCluster(String firsttag,String sentence,Hashtable<String,Vector<String>> table){

	}

	/**
	 * Groups sentences under their first tag and strips "$tag" off the front, so the remainder is
	 * one level deeper. A sentence with no $ goes under ORCAMPS as a leaf condition. A tag with an
	 * empty remainder, such as "$Dest", gets an empty list.
	 */
	private Hashtable<String,Vector<String>> cluster(Vector<String> list){

		Hashtable<String,Vector<String>> cluster = new Hashtable<String,Vector<String>>();


		for(String sentence:list){

			if(sentence==null||sentence.isEmpty())
				continue;

			if(sentence.split("\\$").length<=1){
				Vector<String> listor = cluster.get("ORCAMPS");
				if(listor==null){
					listor = new Vector<String>();
				}
				listor.add(sentence);
				cluster.put("ORCAMPS",listor);
				continue;
			}
			String firsttag =sentence.split("\\$")[1];
			// With exactly two segments, as in "$Ide[cUF= 35]", the tag is the text before the
			// first "[" without the "$", which gives "Ide".
			if(sentence.split("\\$").length==2){
				String[] splitcorchete = sentence.split("\\[");
				firsttag=splitcorchete[0].replace("$", "");
			}

			Vector<String> sentences = cluster.get(firsttag);

			if(sentences==null){
				sentences = new Vector<String> ();
			}

			// Assumes the sentence starts with "$"+firsttag: "$InfNFe$Ide[cUF= 35]" leaves
			// "$Ide[cUF= 35]", and "$Ide[cUF= 35]" leaves "[cUF= 35]".
			String sentencenew=sentence.substring(0,firsttag.length()+1).replace("$"+firsttag, "");
			sentencenew=sentencenew+sentence.substring(firsttag.length()+1);

			if(!sentencenew.isEmpty())
				sentences.add(sentencenew);
			cluster.put(firsttag, sentences);

		}
		return cluster;
	}

	/**
	 * Sorts the caller's vector in place so that sentences with the fewest $-segments come first,
	 * then clusters it.
	 */
	private String formXPath(Vector<String> list,int counter){
		System.out.println("***************** level: "+counter);
		Collections.sort(list, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				if(o1.split("\\$").length < o2.split("\\$").length)
					return -1;
				else if(o1.split("\\$").length == o2.split("\\$").length)
					return 0;
				else 
					return 1;
			}

		});
		Hashtable<String,Vector<String>> cluster = cluster(list);

		String finalvaluesentence="";
		String continueuesentence="";

		System.out.println(cluster.toString());
		Hashtable<String,String> resultsubsentences= new Hashtable<String, String>();

		//caso não haja campos para um or, agrupa por tag
		if(!cluster.containsKey("ORCAMPS")){
			for(String tag:cluster.keySet()){
				Vector<String> sentences =cluster.get(tag);
				System.out.println("tag:"+tag);
				System.out.println("sentences:"+sentences+" size:"+sentences.size());

				tag = repareTag(tag);

				// An empty group means the tag alone is the condition, so it is added as "nfe:tag
				// and ".
				if(sentences.isEmpty()){
					finalvaluesentence+=tag+" and ";
				}else{
					String query = formXPath(sentences,counter++);

					String subsentence = resultsubsentences.get(tag);
					if(subsentence==null){
						subsentence="";
					}

					subsentence+=query;	
					resultsubsentences.put(tag,subsentence);
				}


			}

		}else{
			// When ORCAMPS exists, only its leaves are used at this level. Inner brackets are
			// dropped to merge the leaves into one predicate, so ["[a= 1]", "[b= 2]"] becomes "[a=
			// 1 or b= 2] or ".
			Vector<String> listor=cluster.get("ORCAMPS");
			if(listor.size()!=1){
				for(int i=0;i<listor.size();i++){
					String tag = listor.get(i);

					if(i==0){
						tag=tag.replace("]","");
					}else if(i==listor.size()-1){
						tag=tag.replace("[","");
					}else{
						tag=tag.replace("[","");
						tag=tag.replace("]","");
					}

					finalvaluesentence+=tag+" or ";
				}
			}else{
				finalvaluesentence+=listor.get(0);
				finalvaluesentence+=" or ";

			}
		}

		continueuesentence="";
		// A subquery that already starts with "[" is attached directly to its tag; any other
		// subquery is wrapped in brackets. Every entry ends with " and ".
		if(resultsubsentences.size()!=1){
			for(String tagg :resultsubsentences.keySet()){
				if(resultsubsentences.get(tagg).startsWith("[")){
					continueuesentence+=tagg+resultsubsentences.get(tagg)+" and ";
				}else{
					continueuesentence+=tagg+"["+resultsubsentences.get(tagg)+"] and ";
				}
			}
		}else{
			for(String tagg :resultsubsentences.keySet()){
				if(!resultsubsentences.get(tagg).startsWith("[")){
					continueuesentence+=tagg+"["+resultsubsentences.get(tagg)+"] and ";
				}else{
					continueuesentence+=tagg+resultsubsentences.get(tagg)+" and ";
				}
			}

		}

		// Adding "@" after the trim marks the end of the string, so only the trailing "and" or
		// "or" is removed.
		if(!continueuesentence.isEmpty()){
			continueuesentence=continueuesentence.trim()+"@";
			continueuesentence=continueuesentence.replace("and@","");
		}

		if(!finalvaluesentence.isEmpty()){
			finalvaluesentence=finalvaluesentence.trim()+"@";
			finalvaluesentence=finalvaluesentence.replace("and@","");
			finalvaluesentence=finalvaluesentence.replace("or@","");
		}


		// Filters become a predicate on this step, followed by the child steps. With no filters
		// this gives "[]/children", which the replace below strips.
		if(!continueuesentence.isEmpty()){
			finalvaluesentence="["+finalvaluesentence+"]/"+continueuesentence;
		}


		if(finalvaluesentence.isEmpty()){
			finalvaluesentence=continueuesentence;
		}

		finalvaluesentence=finalvaluesentence.replace("[]/","");

		System.out.println("andquery:"+finalvaluesentence);

		System.out.println("***************** level close: "+counter);

		return finalvaluesentence.trim();
	}

	/**
	 * Lowercases the first letter unless the name starts with ICMS, then adds the "nfe:" prefix
	 * that the connector binds, so "InfNFe" becomes "nfe:infNFe".
	 */
	private String repareTag(String tag){
		if(!tag.startsWith("ICMS")){
			tag=firstToLowerCase(tag);
		}
		return "nfe:"+tag;
	}

	/**
	 * Needs a non-empty string, because substring(0, 1) throws on an empty one.
	 */
	private String firstToLowerCase(String s){
		return s.substring(0, 1).toLowerCase()+s.substring(1);

	}

	/**
	 * Reads a serialized Hashtable from a fixed local file and prints the query built from it.
	 */
	public static void main(String[] args) {

		try {

			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(new File("C:\\query.txt")));

			Hashtable<String,String> obj = (Hashtable<String,String>) ois.readObject();
			ois.close();

			CreateXPathQuery creator = new CreateXPathQuery();

			creator.createXPathQueryFromHashtable(obj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
