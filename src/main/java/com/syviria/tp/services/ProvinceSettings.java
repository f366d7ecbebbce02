/*
 * Keeps which of 16 provinces are selected for warnings as a 16-bit mask in one SharedPreferences
 * int, with bit n standing for province id n. Reads default to all bits set, and every save keeps
 * only the low 16 bits.
 */
package com.syviria.tp.services;

import android.content.Context;
import android.content.SharedPreferences;

public class ProvinceSettings {
	
	private static final String PREFS_NAME = "WARNINGS_SETTINGS_PROVINCES_SHARED_PREFERENCES";
	private static final String CHECKED_KEY = "WARNINGS_SETTINGS_PROVINCES_CHECKED_KEY";
	
	public static final int[] defaultProvinceIds = {1,2};
	
	public enum Province {
		DOLNOSLOSKIE,
		KUJAWSKO_POMORSKIE,
		LUBELSKIE,
		LUBUSKIE,
		LODZKIE,
		MALOPOLSKIE,
		MAZOWIECKIE,
		OPOLSKIE,
		PODKARPACKIE,
		PODLASKIE,
		POMORSKIE,
		SLASKIE,
		SWIETOKRZYSKIE,
		WARMINSKO_MAZURSKIE,
		WIELKOPOLSKIE,
		ZACHODNIO_POMORSKIE;
	}
	
	public static void setAllProvinces(Context context, boolean checked) {
		// 0x0000FFFF sets all 16 bits, and 0 clears them.
		saveCheckedMask(context, checked ? 0x0000FFFF : 0);
	}
	
	/**
	 * Clears or sets a single bit: disabling id 3 on 0xFFFF gives 0xFFF7. An id of 16 or more
	 * falls outside the mask and is lost on save.
	 */
	public static void setProvinceChecked(Context context, boolean enabled, int provinceId) {
		int whatToDo = enabled ? 1 : 0;
		int checked = getCheckedMask(context);
		switch (whatToDo) {
			case 0:
				checked &= ~(1 << provinceId);
				break;
			case 1:
				checked |= (1 << provinceId);
				break;
		}
		saveCheckedMask(context, checked);
	}
	
	public static int getCheckedMask(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				PREFS_NAME, 0);
		int allTrue = 0x0000FFFF;
		// When no value is stored, every province counts as checked.
		int result =  settings.getInt(CHECKED_KEY, allTrue) & 0xFFFF;
		return result;
	}

	/**
	 * Isolates bit which and shifts it to position 0. Mask 0b0101 with which 2 gives 4 >> 2 = 1,
	 * so the result is true.
	 */
	public static boolean isBitSet(Context context, int bitMask, int which) {
		int isChecked = bitMask & (1 << which);
		isChecked = isChecked >> which;
		if (isChecked == 1) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Same bit test as isBitSet, but applied to the stored mask.
	 */
	public static boolean isProvinceChecked(Context context, int provinceId) {
		int mask = getCheckedMask(context);
		int isChecked = mask & (1 << provinceId);
		isChecked = isChecked >> provinceId;
		if (isChecked == 1) {
			return true;
		} else {
			return false;
		}
	}
	
	private static void saveCheckedMask(Context context, int checked) {
		SharedPreferences settings = context.getSharedPreferences(
				PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		int to16b = 0x0000FFFF;
		editor.putInt(CHECKED_KEY, checked & to16b);
		editor.commit();
	}
	
}
