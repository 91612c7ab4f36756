/*
 * Holds a read-only entry of title, subscribe flag, version and hash, set once in the constructor
 * and only read after that. Unlike Vocabulary, it keeps the version as a String.
 */
package de.obvatia.classes;

public class VocabularyAvailable {
    private String title;
	private boolean subscribe;
	private String version;
	private String hash;

	public VocabularyAvailable(String title, boolean subscribe, String version, String hash) {
        super();
        this.title = title;
		this.subscribe = subscribe;
		this.version = version;
        this.hash = hash;
    }


    public String getTitle() { return this.title; }
	public boolean getSubscribe() { return this.subscribe; }
	public String getVersion() { return this.version; }
	public String getHash() { return this.hash; }
}
