/*
 * Converts Chinese text to pinyin strings with pinyin4j. getPinyinCandidates maps each character
 * to a one-element array and joins the positions through cartesianProduct. A Han character becomes
 * its first lowercase toneless reading, then the character and a space. An ASCII letter or digit
 * stays as it is, and anything else becomes "". getFullPinyin and getPinyinInitials work one
 * character at a time and first replace eight surname characters with fixed readings. Both return
 * "#" for null or empty input, and several helpers swallow exceptions and fall back to "".
 */
package com.alibaba.aliedu.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinyinUtil {

	/**
	 * 将Set中数据连接成字符串
	 * 
	 * @param str
	 * @return
	 */
	public static String joinSet(Set<String> str) {
		StringBuilder stringBuilder = new StringBuilder();
		int i = 0;
		for (String s : str) {
			// The counter detects the last element so no trailing comma is added; element order is
			// the set's iteration order.
			if (i == str.size() - 1) {
				stringBuilder.append(s);
			} else {
				stringBuilder.append(s + ",");
			}
			i++;
		}
		return stringBuilder.toString().toLowerCase();
	}


	/**
	 * 查找第一个汉字的首字母拼音
	 * 
	 * @param str
	 * @return
	 */
	public static String getFirstPinyin(String str) {
		String result = "";
		try {
			Iterator<String> iterator = getPinyinCandidates(str).iterator();
			// Only the first candidate is used. For null or blank input the candidate set is null,
			// the exception from iterating it is swallowed and "" is returned.
			result = (iterator.hasNext() ? iterator.next() : "#").toLowerCase();
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * 关键方法，获取所有的可能的拼音。
	 * 
	 * @param str
	 * @return
	 */
	public static Set<String> getPinyinCandidates(String str) {
		try {
			// Null or whitespace-only input skips conversion and falls through to return null.
			if (str != null && !str.trim().equalsIgnoreCase("")) {

				char[] chars = str.toCharArray();

				HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
				format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
				format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
				format.setVCharType(HanyuPinyinVCharType.WITH_V);

				/*
				 * pingyin是所有的拼音的字符串集合。
				 */
				String[][] pingyin = new String[str.length()][];
				for (int i = 0; i < chars.length; i++) {
					char item = chars[i];
					/*
					 * 判断是不是汉字，是汉字就获取拼音，并存入pingyin对应的位置。否则存入字符。
					 */
					if (String.valueOf(item).matches("[\\u4E00-\\u9FA5]+")) {
						try {
							// pinyin4j may give several readings; only index 0 is kept, so every
							// position holds exactly one string.
							pingyin[i] = PinyinHelper.toHanyuPinyinStringArray(
									chars[i], format);

							/*
							 * 只取第一个读音，后接汉字本身，用空格隔开。
							 */

							pingyin[i] = new String[] { pingyin[i][0].toString()
									+ " " + item + " " };

						} catch (BadHanyuPinyinOutputFormatCombination e1) {
							e1.printStackTrace();
						}
					} else {
						// Letters and digits keep their position, while spaces, punctuation and
						// characters outside U+4E00–U+9FA5 become "" and so vanish from the
						// result.
						if ((chars[i] >= 'A' && chars[i] <= 'Z')
								|| (chars[i] >= 'a' && chars[i] <= 'z')
								|| (chars[i] >= '0' && chars[i] <= '9')) {
							/*
							 * pingyin对应位置的值变为 a b x等字符（如果是字符的话）。
							 */
							pingyin[i] = new String[] { String.valueOf(chars[i]) };
						}else{
							pingyin[i] = new String[] { "" };
						}

					}

				}
				/*
				 * 关键语句，调用第一个组合方法
				 */
				String[] first = firstCombination(pingyin);

				Set<String> result = new HashSet<String>();
				for (int i = 0; i < first.length; i++) {
					result.add(first[i]);
				}
				return result;
			}

		} catch (Exception e) {
		}
		return null;
	}

	public static String[] firstCombination(String[][] a) {
		return cartesianProduct(a)[0];
	}

	/**
	 * 笛卡尔乘积，得出所有的拼音可能。
	 * 
	 * @param a
	 * @return
	 */
	private static String[][] cartesianProduct(String[][] a) {
		// Merges the first two rows into one row of all pairwise concatenations, then recurses
		// until one row remains. For "a1!" the rows [a],[1],[""] become [a1],[""] and then [a1].
		int size = a.length;
		if (size < 2) {
			return a;
		}

		int curLen = a[0].length;
		int nextLen = a[1].length;
		int curIndex = 0;
		String[] cur = new String[curLen * nextLen];
		for (int i = 0; i < curLen; i++) {
			for (int k = 0; k < nextLen; k++) {
				cur[curIndex++] = a[0][i] + a[1][k];
			}
		}

		// next is one slot shorter: slot 0 takes the merged row and rows from index 2 move down by
		// one.
		String[][] next = new String[size - 1][];
		for (int i = 2; i < size; i++) {
			next[i - 1] = a[i];
		}
		next[0] = cur;

		return cartesianProduct(next);
	}

	/**
	 * 获取拼音的首字母
	 * 
	 * @param string
	 * @return
	 */
	public static String getPinyinInitialLetter(String string) {
		String result = "";
		try {

			// Keeps the first character of the joined, lowercased candidates. Called from
			// getPinyinInitials with a string that already starts with a reading, so that
			// reading's first letter comes back. Null or blank input ends in a swallowed exception
			// and "".
			result = joinSet(getPinyinCandidates(string));
			if (result == null) {
				result = "#";
			} else {
				result = String.valueOf(result.charAt(0));
				if (result.length() == 0)
					result = "#";
			}

		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * 获取全拼
	 * 
	 * @param string
	 * @return
	 */

	public static String getFullPinyin(String string) {
		String result = "";
		try {

			if (string == null || string.length() == 0)
				return "#";

			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < string.length(); i++) {
				String s = String.valueOf(string.charAt(i));
				// These eight characters get fixed surname readings in the same "reading character
				// " form the converter produces, instead of pinyin4j's first reading.
				if (s.equals("曾")) {
					sb.append("zeng" + " " + "曾" + " ");
				} else if (s.equals("查")) {
					sb.append("zha" + " " + "查" + " ");
				} else if (s.equals("解")) {
					sb.append("xie" + " " + "解" + " ");
				} else if (s.equals("仇")) {
					sb.append("qiu" + " " + "仇" + " ");
				} else if (s.equals("朴")) {
					sb.append("piao" + " " + "朴" + " ");
				} else if (s.equals("乐")) {
					sb.append("yue" + " " + "乐" + " ");
				} else if (s.equals("单")) {
					sb.append("shan" + " " + "单" + " ");
				} else if (s.equals("沈")) {
					sb.append("shen" + " " + "沈" + " ");
				} else {
					// Other characters go through getFirstPinyin one at a time, so letters and
					// digits come back lowercased, and spaces and punctuation add nothing.
					sb.append(getFirstPinyin(String.valueOf(string.charAt(i))));
				}
			}
			result = sb.toString().toLowerCase();

		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * 首字母缩写转换（只获取首字母）
	 * 
	 * @param str
	 * @return
	 */
	public static String getPinyinInitials(String str) {
		String result = "";
		if (str == null || str.length() == 0)
			return "#";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < str.length(); i++) {
			String s = String.valueOf(str.charAt(i));
			if (s.equals("曾")) {
				sb.append("z");
			} else if (s.equals("查")) {
				sb.append("z");
			} else if (s.equals("解")) {
				sb.append("x");
			} else if (s.equals("仇")) {
				sb.append("q");
			} else if (s.equals("朴")) {
				sb.append("p");
			} else if (s.equals("乐")) {
				sb.append("y");
			} else if (s.equals("单")) {
				sb.append("s");
			} else if (s.equals("沈")) {
				sb.append("s");
			} else {
				// getFirstPinyin gives the reading text and getPinyinInitialLetter keeps its first
				// letter; punctuation yields "" and adds nothing.
				sb.append(getPinyinInitialLetter(getFirstPinyin(String.valueOf(str.charAt(i)))));
			}
		}
		/*
		 * 要获取第一个汉字的首字母，请使用pinyin = getPinyinInitials(str.substring(0, 1));
		 */
		result = sb.toString().toLowerCase();
		return result;
	}

	/**
	 * Prints the initials, their first character and the full pinyin of a fixed two-character
	 * sample.
	 */
	public static void printDemo(String[] args) {
		String str = "你好";
		System.out.println(getPinyinInitials(str));
		System.out.println(getPinyinInitials(str).charAt(0));
		System.out.println(getFullPinyin(str));
	}
}
