/*
 * Holds one spelling-bee round and running game and win counts. It serializes to eight
 * "//"-separated fields or to JSON, but only the "//" form can be read back.
 */
package com.talrilio.homepage;

import org.json.JSONException;
import org.json.JSONObject;

public class SpellingBeeData {
	public int level = 2;
	public String word;
	String sound;
	public String description;
	String currentValue="";
	public String finished = "0";
	int totalGames = 0;
	int totalWins = 0;
	
	SpellingBeeData(int level)
	{
		this.level = level;
	}
	
	@Override
	public String toString()
	{
		//level,word,sound,description,currentValue,finished,totalGames,totalWins
		return String.valueOf(level) + "//" + word + "//" + sound + "//" + description + "//" + currentValue + "//" + finished + "//" + 
			String.valueOf(totalGames) + "//" + String.valueOf(totalWins);
	}

	String toJSONString()
	{
		JSONObject obj=new JSONObject();  
		try {
			obj.put("level", level);
			obj.put("word", word);
			obj.put("sound", sound);
			obj.put("description", description);
			obj.put("currentValue", currentValue);
			obj.put("finished", finished);
			obj.put("totalGames", totalGames);
			obj.put("totalWins", totalWins);  
		} 
		catch (JSONException e) 
		{
			// On a JSONException, the fields put so far are still returned as JSON.
			e.printStackTrace();
		}
		return obj.toString();
	}

	public static SpellingBeeData fromSettingsString(String value)
	{
		if (value==null) return null;
		// Any field that contains "//" changes the token count, and the parse then returns null. A
		// null word or sound is written as "null" and read back as the string "null". A
		// non-numeric level or count token makes Integer.valueOf throw.
		String[] tokens = value.split("//");
		if(tokens.length!=8) return null;
		SpellingBeeData ret = new SpellingBeeData(Integer.valueOf(tokens[0]));
		ret.word = tokens[1];
		ret.sound = tokens[2];
		ret.description = tokens[3];
		ret.currentValue = tokens[4];
		ret.finished = tokens[5];
		ret.totalGames = Integer.valueOf(tokens[6]);
		ret.totalWins = Integer.valueOf(tokens[7]);
		return ret;
	}
}
