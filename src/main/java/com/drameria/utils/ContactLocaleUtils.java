package com.drameria.utils;

import android.icu.text.Transliterator;

/**
 * Sort keys for the spelling filter: one key per character of the name, joined with "_". Han
 * characters become their toneless pinyin ("北京" gives "bei_jing"); other characters stay as
 * they are.
 */
public class ContactLocaleUtils {
	private static ContactLocaleUtils mInstance;
	private Transliterator mTransliterator;

	private ContactLocaleUtils() {
		mTransliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
	}

	public static synchronized ContactLocaleUtils getIntance() {
		if (mInstance == null) {
			mInstance = new ContactLocaleUtils();
		}
		return mInstance;
	}

	/**
	 * aNameStyle is accepted for the callers' sake; every name is keyed the same way. A null or
	 * empty name gives "".
	 */
	public synchronized String getSortKey(String aName, int aNameStyle) {
		if (aName == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < aName.length(); i++) {
			if (i > 0) {
				sb.append('_');
			}
			sb.append(mTransliterator.transliterate(aName.substring(i, i + 1)));
		}
		return sb.toString();
	}
}
