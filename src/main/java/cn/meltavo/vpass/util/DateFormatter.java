package cn.meltavo.vpass.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateFormatter {
	/**
	 * A new formatter per call, so none is shared between threads; the default locale applies.
	 */
	public static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
