/*
 * Turns numbers into display strings with DecimalFormat patterns, using either the default
 * half-even rounding or FLOOR truncation, with thousands grouping in the multi-digit patterns; one
 * helper returns a floored float instead. Grouping and decimal symbols follow the default locale.
 */
package com.ss.baselib.base.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class DecimalFormatUtils {

	/**
	 * 解析double为整数
	 * @param digital
	 * @return
	 */
	public static String parseToIntegerDigit(double digital) {
		// The "0" pattern rounds half-even with no grouping: 2.5 gives "2" and 3.5 gives "4".
		DecimalFormat decimalFormat = new DecimalFormat("0");
		return decimalFormat.format(digital);
	}

	/**
	 * 解析到无小数，结果舍去小数位
	 * @param digital
	 * @return
	 */
	public static String parseToNoDigitFloor(int digital) {
		DecimalFormat decimalFormat = new DecimalFormat("###,###,##0");
		// An int has no fraction, so FLOOR changes nothing here; only grouping applies, so 1234567
		// gives "1,234,567".
		decimalFormat.setRoundingMode(RoundingMode.FLOOR);
		return decimalFormat.format(digital);
	}

	/**
	 * 解析double为一位小数,小数点后两位舍去，不四舍五入
	 * @param digital
	 * @return
	 */
	public static String parseToOneDigitFloor(double digital) {
		DecimalFormat decimalFormat = new DecimalFormat("###,###,##0.0");
		// FLOOR rounds toward negative infinity: 1.29 gives "1.2" and -1.21 gives "-1.3".
		decimalFormat.setRoundingMode(RoundingMode.FLOOR);
		return decimalFormat.format(digital);
	}

	/**
	 * 解析double为两位小数
	 * @param digital
	 * @return
	 */
	public static String parseToTwoDigit(double digital) {
		DecimalFormat decimalFormat = new DecimalFormat("###,###,##0.00");
		return decimalFormat.format(digital);
	}

	/**
	 * 解析double为两位小数,小数点后三位舍去，不四舍五入
	 * @param digital
	 * @return
	 */
	public static String parseToTwoDigitFloor(double digital) {
		DecimalFormat decimalFormat = new DecimalFormat("###,###,##0.00");
		decimalFormat.setRoundingMode(RoundingMode.FLOOR);
		return decimalFormat.format(digital);
	}

	public static float twoPositiveDigitFloor(float digital){
		// Non-positive input returns 0. Otherwise, for example, 1.239f times 100 is about 123.9,
		// which floors to 123 and gives about 1.23 as a float.
		if(digital<=0){
			return 0f;
		}
		int cents;
		int temp = (int)(digital*100);
		try {
			cents = (int) Math.floor(digital*100);
		}catch (Throwable throwable){
			cents = temp;
		}
		return cents*1f/100;
	}
	/**
	 * 解析float为两位小数
	 * @param digital
	 * @return
	 */
	public static String parseToTwoDigit(float digital) {
		DecimalFormat decimalFormat = new DecimalFormat("###,###,##0.00");
		return decimalFormat.format(digital);
	}

	/**
	 * 解析float为两位小数,小数点后三位舍去，不四舍五入
	 * @param digital
	 * @return
	 */
	public static String parseToTwoDigitFloor(float digital) {
		DecimalFormat decimalFormat = new DecimalFormat("###,###,##0.00");
		decimalFormat.setRoundingMode(RoundingMode.FLOOR);
		// NaN and infinity cannot become a BigDecimal, so they go straight to the formatter.
		if (Float.isNaN(digital) || Float.isInfinite(digital)) {
			return decimalFormat.format(digital);
		}
		// Float.toString gives the shortest decimal that maps back to the same float. So 0.29f
		// floors to "0.29" here, whereas its widened double value, 0.2899999916..., would floor to
		// "0.28".
		return decimalFormat.format(new BigDecimal(Float.toString(digital)));
	}
}
