/*
 * Validates push tag and alias strings: null or empty fails, and otherwise every character must
 * match TAG_ALIAS, so a space or a hyphen rejects the string.
 */
package com.mm.android.hsy.push;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class PushUtil {

	/**
	 * Push tags and aliases: letters (Chinese too), digits and _ ! @ # $ & * + = . |
	 */
	private static final Pattern TAG_ALIAS = Pattern.compile("^[\u4E00-\u9FA5A-Za-z0-9_!@#$&*+=.|]+$");

	public static boolean isValidTagAndAlias(String s) {
		return !TextUtils.isEmpty(s) && TAG_ALIAS.matcher(s).matches();
	}
}
