/*
 * Cleans chat text and fills message placeholders. filterProfanity returns the text unchanged when
 * the "swear filter" preference is off or the text is blank. Otherwise it may swap known words for
 * random treat names, then stars out every match of swearPatterns, compiling each pattern once
 * into a shared cache. replacePlaceholders puts in the player's name and a time-of-day word from
 * the map view's current day stage.
 */
package org.soltetec.wintersunrpg.utils;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.soltetec.wintersunrpg.WinterSun;

public class SwearFilter {

	/**
	 * Concurrent map, so calls from several threads may use the cache at once; two of them may
	 * both compile a missing pattern, and the last put wins.
	 */
	private static final ConcurrentHashMap<String, Pattern> patternCache = new ConcurrentHashMap<String, Pattern>();

	/**
	 * Matched case-insensitively. A trailing lazy ".*?" matches nothing, so only the stem is
	 * starred, and a leading or trailing space limits a pattern to matches next to a space.
	 */
	public static String[] swearPatterns = { "f.?u.?c.?k", "f.?u.?k", "bitch.*?", "bastard.*?", "muff.*?", "cunt.*?", " ass.*?",
		"willy.*?", "jism.*?", "fuck.*?", "breast.*?", "blowjob.*?", "beastiality.*?", "anal.*?", " bich", "shit.*?", "wank.*?", "colon.*?",
		"wang.*?", "nigger.*?","pubes", "cock.*?", "penis.*?", "8=.*?D", "gaylord", "biatsch", "gay.?lord", "hentai", " chode", "ecchi", "clitoris", "m.?st.?rbate",
		" fkers", "vulva", "yuri", "moron", "horny", "molest", "b.?ner", "dick.*?", "prick.?", "vagina.*?", "cum", "piss.*?",
		" paedo", " pedo", " dik", "horny", "nazi", " rape", "rape ", "communist", " gay ", " sex", "ballhair", " sex ", " bich ", "faggot", "lesbain", "lesbian", "whore.*?",
		"slut.*?", "testic.*?", "twat.*?", "viagra.*?", "dildo", "willie.*?", "shag.*?", "as.*?hole", "nigga.*?", "pussy.*?", " rim.*?",
		"faggot.*?", "eja?ulate.*?", "arse.*?", "dildo.*?", "clit.*?", "fanny.*?", "cock.*?", "pennis.*?", "hitler.*?", "mastur.*?",
		"copulate", "dick ", " dick", " fag ", "fvck"} ;
	
	public static String[] treatNames=new String[] {"biscuit", "jammie dodger", "squirrel", "jellybean",  "digestive", "badger", "panda", "rich-tea", "cookie", "gingerbread", "macaroon"};
	
	
	/*
	 * Returns a random treat name, used as a replacement word
	 */
	public static final String randomTreat() {
		// The index runs from 0 to length-1, i.e. 0 to 10 for the 11 names.
		return treatNames[(int) (Math.random()*treatNames.length)];
	}
	
	public static final String replacePlaceholders(String message) {
		message = message.replace("[NAME]", WinterSun.getInstance().getConnection().getPlayer().getName());
		int stage=WinterSun.getInstance().getMapView().getCurrentDayStage();
		// Stage 1 gives "morning", 2 gives "afternoon", and any other value gives "evening".
		message = message.replace("[TIMEOFDAY]", stage==1?"morning": stage==2?"afternoon":"evening");
		return message;
	}

	public static String filterProfanity(String message, boolean replace) {

		// The filter is on unless the preference has been set to false.
		if (WinterSun.getInstance().getBoolPref("swear filter", true) == false) {
			return message;
		}

		if(message.trim().length()==0) {
			return message;
		}

		String clear = message;
		String lower = message.toLowerCase(Locale.ENGLISH);
		// Messages mentioning both "mmorpg" and "project" are dropped entirely
		if(lower.contains("mmorpg") && lower.contains("project")) {
			return "";
		}
		
		
		if (replace) {

			// One pass each, so three spaces become two. These edits only reach the result when
			// replace is true, because clear is rebuilt from message just below.
			message = message.replace("  ", " ");
			message = message.replace("==", "=");

			// Multi-word phrases go first, before the single-word rules would split them. Each
			// replaceAll picks one random treat for all of its own matches.
			clear = message.replaceAll("(?i)mother fuckers", "biscuit squirrels");
			clear = clear.replaceAll("(?i)mutha fucker", "biscuit squirrel");
			clear = clear.replaceAll("(?i)mother fucker", "biscuit squirrel");

			clear = clear.replaceAll("(?i)fucker", randomTreat());
			clear = clear.replaceAll("(?i)fuking", randomTreat());
			clear = clear.replaceAll("(?i)fuker", randomTreat());
			clear = clear.replaceAll("(?i)fukin", randomTreat());
			clear = clear.replaceAll("(?i)fuk ", randomTreat()+" ");
			clear = clear.replaceAll("(?i)hentai", randomTreat());
			clear = clear.replaceAll("(?i)fuuk", randomTreat());
			clear = clear.replaceAll("(?i)f uck ", randomTreat()+" ");
			clear = clear.replaceAll("(?i)fuuk ", randomTreat());
			clear = clear.replaceAll("(?i)fuck", randomTreat());
			clear = clear.replaceAll("(?i)cunt ", randomTreat()+" ");
			clear = clear.replaceAll("(?i) cunt ", " "+randomTreat());
			clear = clear.replaceAll("(?i)cunt", randomTreat());
			clear = clear.replaceAll("(?i)cock", randomTreat());
			clear = clear.replaceAll("(?i)shit", randomTreat());

			clear = clear.replaceAll("(?i)clit", randomTreat());
			clear = clear.replaceAll("(?i)cock", randomTreat());
			clear = clear.replaceAll("(?i)pussy", randomTreat());
			clear = clear.replaceAll("(?i)slut", randomTreat());

			clear = clear.replaceAll("(?i)asshole", randomTreat());
			clear = clear.replaceAll("(?i)rectum", randomTreat());
			clear = clear.replaceAll("(?i)pennis", randomTreat());
			clear = clear.replaceAll("(?i)pussy", randomTreat());
			clear = clear.replaceAll("(?i)wanker", randomTreat());
			clear = clear.replaceAll("(?i)nigger", randomTreat());
			clear = clear.replaceAll("(?i)nigga", randomTreat());
			clear = clear.replaceAll("(?i)bastard", randomTreat());
			clear = clear.replaceAll("(?i)penis", randomTreat());
			clear = clear.replaceAll("(?i)masturbate", randomTreat());

		}

		// Some regex is expensive, cache compiled patterns
		int tries=100;
		for (String p : swearPatterns) {
			Pattern regpat = patternCache.get(p);
			if (regpat == null) {
				regpat = Pattern.compile(p, Pattern.CASE_INSENSITIVE);
				patternCache.put(p, regpat);
			}

			// Star out each match, up to 100 replacements in total
			Matcher regcompiled = regpat.matcher(clear);
			while (regcompiled.find() && tries>0) {
				tries--;
				// The mask is as long as the match, so the message keeps its length and the other
				// matches keep their positions.
				char[] temp = new char[regcompiled.end() - regcompiled.start()];
				for (int i = 0; i < (regcompiled.end() - regcompiled.start()); i++) {
					temp[i] = '*';
					if (i > 5000) {
						break;
					}
				}

				// replaceFirst searches clear again from the start, which finds the match just
				// seen because each matcher is new.
				clear = regcompiled.replaceFirst(new String(temp));
				// Match again on the new text, so the next find reaches the next occurrence.
				regcompiled = regpat.matcher(clear);
			}
		}

		// Returns the starred text; when replace is false, only the starring has been applied to
		// the original message.
		return clear;
	}
}
