/*
 * A lazily created singleton that holds one pinyin4j output format. getSpelling walks the text one
 * character at a time and builds the full spelling and the initials side by side, so the initials
 * string has one character for each input character.
 */
package com.chinamobile.mobileticket.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/**
 * Pinyin of Chinese text, through pinyin4j. Other characters pass through unchanged.
 */
public class CharacterParser {

	private static CharacterParser instance;

	private HanyuPinyinOutputFormat format;

	private CharacterParser() {
		format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * Synchronized so two threads cannot each build an instance.
	 */
	public static synchronized CharacterParser getInstance() {
		if (instance == null) {
			instance = new CharacterParser();
		}
		return instance;
	}

	/**
	 * [0] the full pinyin, [1] the initial of each character, both in lower case. A character with
	 * several readings takes the first.
	 */
	public String[] getSpelling(String chs) {
		StringBuilder all = new StringBuilder();
		StringBuilder first = new StringBuilder();
		// Null input is treated as empty and gives two empty strings.
		for (char c : (chs == null ? "" : chs).toCharArray()) {
			String[] py = null;
			try {
				// For example "北京" gives "bei" and "jing", so the result is {"beijing", "bj"}; a
				// Latin letter or digit has no reading and is copied to both strings as is.
				py = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (Exception e) {
				// A conversion error is logged and the character is kept unchanged, so one bad
				// character does not fail the whole text.
				LogUtil.w("CharacterParser", e.toString());
			}
			if (py != null && py.length > 0 && py[0].length() > 0) {
				all.append(py[0]);
				first.append(py[0].charAt(0));
			} else {
				all.append(c);
				first.append(c);
			}
		}
		return new String[] { all.toString(), first.toString() };
	}
}
