/*
 * Holds one vocable as a mutable record of an id, two text fields, a category id, a phase and a
 * favourite flag.
 */
package de.obvatia.classes;

public class Vocable {
	public int id;
	public String lang1;
	public String lang2;
	public int catID;
	public int phase;
	public boolean favourite;

	public Vocable(int id, String lang1, String lang2, int catID) {
		this.id = id;
		this.lang1 = lang1;
		this.lang2 = lang2;
		this.catID = catID;
	}

	/**
	 * Each longer constructor chains to the four-argument one, so a field it omits keeps its Java
	 * default: phase 0 or favourite false.
	 */
	public Vocable(int id, String lang1, String lang2, int catID, int phase) {
		this(id, lang1, lang2, catID);
		this.phase = phase;
	}

	public Vocable(int id, String lang1, String lang2, int catID, boolean favourite) {
		this(id, lang1, lang2, catID);
		this.favourite = favourite;
	}

	public Vocable(int id, String lang1, String lang2, int catID, int phase, boolean favourite) {
		this(id, lang1, lang2, catID, phase);
		this.favourite = favourite;
	}
}
