package com.drameria.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/**
 * Sort keys for the spelling filter: one key per character of the name, joined with "_". Han
 * characters become their toneless pinyin ("北京" gives "bei_jing"); other characters stay as
 * they are.
 */
public class ContactLocaleUtils {
	private static ContactLocaleUtils mInstance;
	private HanyuPinyinOutputFormat mFormat = new HanyuPinyinOutputFormat();

	private ContactLocaleUtils() {
		mFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		mFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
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
			String[] pinyin = null;
			try {
				pinyin = PinyinHelper.toHanyuPinyinStringArray(aName.charAt(i), mFormat);
			} catch (Exception e) {
			}
			sb.append(pinyin != null && pinyin.length > 0 ? pinyin[0] : aName.substring(i, i + 1));
		}
		return sb.toString();
	}
}
