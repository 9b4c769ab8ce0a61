package com.soltemex.mobileapps.animalabc;

/**
 * The letter that the letter screen shows, and for each letter A-Z (in the order of
 * LoadingScreen.position) the rest of an animal's name: "A" + "nt" reads Ant.
 */
public class AnimalABCD {

	/**
	 * Static and shared by the screens; it is A until a letter is chosen.
	 */
	public static String letter = "A";

	/**
	 * Index i belongs to letter i: 4 gives E + lephant. Exactly one entry per letter, 26 in all.
	 */
	public static String[] spells = { "nt", "ear", "at", "og", "lephant", "ox",
			"oat", "orse", "guana", "aguar", "angaroo", "ion", "onkey", "ewt",
			"wl", "enguin", "uail", "abbit", "nake", "iger", "rial", "ulture",
			"olf", "erus", "ak", "ebra" };
}
