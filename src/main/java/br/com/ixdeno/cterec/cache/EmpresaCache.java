/*
 * Keeps in-memory lists of emitter and destination companies, loaded from CNPJRelationManager and
 * grouped by the lowercased first character of each company name. One lazily created instance
 * fills the groups and then runs calculateSets, which walks the emitter letters in order and
 * records a boundary letter each time about MAX_SET_SIZE companies have been counted. The
 * getInterval methods merge the groups whose letter falls in a range such as "a-f" and return them
 * sorted by name. restartSets rebuilds everything, while the addEmpresa methods extend a group
 * without moving the boundaries.
 */
package br.com.ixdeno.cterec.cache;

import br.com.ixdeno.cterec.persistence.Empresa;
import br.com.ixdeno.cterec.util.CNPJRelationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class EmpresaCache {

	/**
	 * Running count of emitters at which calculateSets records the current letter as a boundary
	 * and starts counting again.
	 */
	private static int MAX_SET_SIZE = 25;

	private static EmpresaCache INSTANCE = null;

	/**
	 * Emitters keyed by the lowercase first character of the name; each value holds every emitter
	 * with that character, in load or add order.
	 */
	private Hashtable<String, List<Empresa>> alphaemits;
	/**
	 * Same grouping as alphaemits but for destination companies; calculateSets does not read these
	 * groups.
	 */
	private Hashtable<String, List<Empresa>> alphadests;

	/**
	 * Lists as last returned by CNPJRelationManager; replaced on each initcache call and left
	 * unchanged by the addEmpresa methods.
	 */
	private List<Empresa> allemits;
	private List<Empresa> alldest;

	/**
	 * Boundary letters from calculateSets, always starting with "a" and ending with "{", the
	 * character right after "z".
	 */
	private List<String> sets;

	/**
	 * Only the first call creates the instance, and with it loads the cache; later calls return
	 * that same object.
	 */
	public static EmpresaCache getInstance() {

		if (INSTANCE == null) {
			INSTANCE = new EmpresaCache();
		}
		return INSTANCE;
	}

	/**
	 * Order matters here: calculateSets reads alphaemits, so initcache must fill the tables first.
	 */
	private EmpresaCache() {

		alphaemits = new Hashtable<String, List<Empresa>>();
		alphadests = new Hashtable<String, List<Empresa>>();
		sets = new ArrayList<String>();

		initcache();
		calculateSets();

	}

	public void restartSets() {

		// start from empty tables so the reload does not duplicate entries
		alphaemits = new Hashtable<String, List<Empresa>>();
		alphadests = new Hashtable<String, List<Empresa>>();

		initcache();
		calculateSets();
	}

	private void addToCache(Hashtable<String, List<Empresa>> table,
			Empresa empresa) {
		// The key is a single lowercase character, so "Acme" and "acme" both go under "a"; an
		// empty name makes substring throw, and a null name throws before that.
		String firstletter = empresa.getNome().toLowerCase().substring(0, 1);

		List<Empresa> list = table.get(firstletter);
		if (list == null) {
			list = new ArrayList<Empresa>();
		}
		list.add(empresa);
		// The put only matters for a newly created list; for an existing list it stores the same
		// reference again.
		table.put(firstletter, list);
	}

	/**
	 * Appends to whatever tables are current without clearing them; the constructor and
	 * restartSets hand it new tables before calling it.
	 */
	public void initcache() {

		allemits = CNPJRelationManager.getInstance().findAllEmits();

		for (Empresa empresa : allemits) {
			addToCache(alphaemits, empresa);
		}

		alldest = CNPJRelationManager.getInstance().findAllDests();
		for (Empresa empresa : alldest) {
			addToCache(alphadests, empresa);
		}

	}

	/**
	 * Merges every emitter group whose key lies in the inclusive range, so "a-c" takes keys a, b
	 * and c, then sorts the merged list by lowercased name; each call builds a new list.
	 */
	public List<Empresa> getIntervalEmits(String interval) {
		List<Empresa> intervalemit = new ArrayList<Empresa>();

		for (String firstletter : alphaemits.keySet()) {
			if (isInInterval(interval, firstletter)) {
				List<Empresa> interallist = alphaemits.get(firstletter);
				intervalemit.addAll(interallist);
			}
		}

		Comparator<Empresa> comparator = new Comparator<Empresa>() {
			@Override
			public int compare(Empresa o1, Empresa o2) {

				return o1.getNome().toLowerCase()
						.compareTo(o2.getNome().toLowerCase());
			}

		};
		Collections.sort(intervalemit, comparator);
		return intervalemit;

	}

	/**
	 * Works like getIntervalEmits, but over the destination groups.
	 */
	public List<Empresa> getIntervalDests(String interval) {

		List<Empresa> intervaldest = new ArrayList<Empresa>();

		for (String firstletter : alphadests.keySet()) {
			if (isInInterval(interval, firstletter)) {
				List<Empresa> interallist = alphadests.get(firstletter);
				intervaldest.addAll(interallist);
			}
		}

		Comparator<Empresa> comparator = new Comparator<Empresa>() {
			@Override
			public int compare(Empresa o1, Empresa o2) {

				return o1.getNome().toLowerCase()
						.compareTo(o2.getNome().toLowerCase());
			}

		};
		Collections.sort(intervaldest, comparator);
		return intervaldest;
	}

	/**
	 * Updates the letter group only; allemits and the boundaries in sets stay as they are until
	 * restartSets or calculateSets runs.
	 */
	public void addEmpresaEmit(Empresa emit) {
		addToCache(alphaemits, emit);
	}

	public void addEmpresaDest(Empresa dest) {
		addToCache(alphadests, dest);
	}

	/**
	 * Adds each group's size to a running total, letter by letter; once the total reaches
	 * MAX_SET_SIZE the letter is recorded and the total resets. With a=10, b=20, c=5 and d=30 the
	 * totals are 10, then 30 so "b" is recorded, then 5, then 35 so "d" is recorded, giving [a, b,
	 * d, {].
	 */
	public void calculateSets() {

		sets = new ArrayList<String>();
		sets.add("a");
		int setSize = 0;
		Set<String> letterkeys = alphaemits.keySet();

		List<String> alphabeticalletters = new ArrayList<String>();
		for (String string : letterkeys) {
			alphabeticalletters.add(string);
		}

		Comparator<String> comparator = new Comparator<String>() {

			@Override
			public int compare(String o1, String o2) {
				return o1.toLowerCase().compareTo(o2.toLowerCase());
			}
		};

		Collections.sort(alphabeticalletters, comparator);

		for (String initletter : alphabeticalletters) {
			int currentSetSize = alphaemits.get(initletter).size();
			// Both branches produce the same total, since adding to zero is the same as assigning.
			if (setSize == 0) {
				setSize = currentSetSize;
			} else {
				setSize += currentSetSize;
			}

			// The contains check stops "a" from being added twice; if "a" alone reaches the limit,
			// the total is not reset and carries into the next letter.
			if (setSize >= MAX_SET_SIZE
					&& !sets.contains(initletter.toLowerCase())) {
				sets.add(initletter.toLowerCase());
				setSize = 0;
			}

		}
		// '{' comes right after 'z' in character order, so it closes the last range.
		sets.add("{");
	}

	/**
	 * Compares single characters inclusively: "a-f" yields 'a' and 'f', and c is accepted only if
	 * it lies between them. An interval with no "-" or with an empty side throws.
	 */
	private boolean isInInterval(String interval, String c) {

		String parts[] = interval.split("-");
		char initc = parts[0].trim().toLowerCase().toCharArray()[0];
		char inite = parts[1].trim().toLowerCase().toCharArray()[0];

		char cc = c.toLowerCase().toCharArray()[0];

		if (initc <= cc && cc <= inite) {
			return true;
		}

		return false;
	}

	public static void main(String[] args) {

	}

	/**
	 * Returns the live list, so a caller's changes show up here until the next calculateSets
	 * replaces it.
	 */
	public List<String> getSets() {
		return sets;
	}

	public void setSets(List<String> sets) {
		this.sets = sets;
	}

}
