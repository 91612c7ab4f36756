/*
 * Holds one vocabulary's values (id, title, two language fields, version and hash) behind plain
 * getters and setters. The names match the title, lang1, lang2, version and hash columns that the
 * import writes to the vocabulary table.
 */
package de.obvatia.classes;

public class Vocabulary {
	private int id;
	private String title;
	private String lang1;
	
	private String lang2;
	private int version;
	private String hash;

	/**
	 * Every field is set here at once, and nothing is checked, so null strings are stored as
	 * given.
	 */
	public Vocabulary(int id, String title, String lang1, String lang2, int version, String hash) {
		super();
		this.id = id;
		this.title = title;
		this.lang1 = lang1;
		this.lang2 = lang2;
		this.version = version;
		this.hash = hash;
	}

	/**
	 * Setters replace one field each and never touch the others.
	 */
	public void setID(int id) { this.id = id; }

	public void setTitle(String title) { this.title = title; }

	public void setLang1(String lang1) { this.lang1 = lang1; }

	public void setLang2(String lang2) {
		this.lang2 = lang2;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public int getID() { return this.id; }

	public String getTitle() { return this.title; }

	public String getLang1() { return this.lang1; }

	public String getLang2() { return this.lang2; }

	public int getVersion() { return this.version; }

	public String getHash() { return this.hash; }
}
