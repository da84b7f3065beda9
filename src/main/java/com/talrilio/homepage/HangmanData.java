/*
 * Holds a hangman word and the letters guessed so far, saved to and restored from a
 * "word//guesses" settings string.
 */
package com.talrilio.homepage;

public class HangmanData {
	public String word="";
	String guesses="";
	
	HangmanData(String word)
	{
		this.word = word;
	}
	
	@Override
	public String toString()
	{
		return (word + "//" + guesses);
	}

	public static HangmanData fromSettingsString(String value)
	{
		if (value==null) return null;
		// The -1 limit keeps a trailing empty token, so "cat//" with no guesses still splits into
		// two tokens and parses.
		String[] tokens = value.split("//", -1);
		if(tokens.length!=2) return null;
		HangmanData ret = new HangmanData(tokens[0]);
		ret.guesses = tokens[1];
		return ret;
	}
}
