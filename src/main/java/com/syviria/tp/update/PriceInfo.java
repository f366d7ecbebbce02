package com.syviria.tp.update;

/**
 * The update and price document, as UpdateParser reads it. A missing element keeps the default.
 */
public class PriceInfo {

	public boolean active;
	public String versionText;
	public int version;
	public String text;
	public String link;
	public String button1Text;
	public String button2Text;
	public String subscriptionPrice;
	public int forceUpdateVersion;
}
