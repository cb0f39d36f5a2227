/*
 * Text helpers for the request code: GMT timestamps in two formats, a strict ISO 8601 parser,
 * percent-encoding of UTF-8 bytes and copying of response headers. Both date writers read a GMT
 * Calendar and pad fields through appendTwoDigits and appendFourDigits. urlEncode asks matches
 * whether each byte is in the allow set held by the UNRESERVED masks and escapes the rest.
 */
package com.belravan.ext.amazonaws.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.microedition.io.HttpConnection;

public final class Strings {
	private static final String[] MONTHS = { "Jan", "Feb", "Mar", "Apr", "May",
			"Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
	private static final String[] DAYS = { "Sun", "Mon", "Tue", "Wed", "Thu",
			"Fri", "Sat" };
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Each binary string parses to a long whose bit n, counting the rightmost digit as 0, marks
	 * byte value n in an _L mask or n + 64 in an _H mask. The UNRESERVED masks OR extra bits onto
	 * these.
	 */
	private static final long ALPHA_H = Long.parseLong(
			"0000011111111111111111111111111000000111111111111111111111111110",
			2);
	private static final long DIGIT_L = Long.parseLong(
			"0000001111111111000000000000000000000000000000000000000000000000",
			2);
	private static final long UNRESERVED_H = 0L | ALPHA_H | Long.parseLong(
			"0100000000000000000000000000000010000000000000000000000000000000",
			2);
	private static final long UNRESERVED_L = 0L | DIGIT_L | Long.parseLong(
			"0000000000000000011000000000000000000000000000000000000000000000",
			2);

	public static String getRFC1123Date() {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		StringBuffer sb = new StringBuffer();
		// DAY_OF_WEEK runs 1 to 7 from Sunday and MONTH runs from 0, hence the index adjustments.
		// The output reads "Day, DD Mon YYYY HH:MM:SS GMT".
		sb.append(DAYS[cal.get(Calendar.DAY_OF_WEEK) - 1]).append(", ");
		appendTwoDigits(sb, cal.get(Calendar.DAY_OF_MONTH)).append(' ');
		sb.append(MONTHS[cal.get(Calendar.MONTH)]).append(' ');
		appendFourDigits(sb, cal.get(Calendar.YEAR)).append(' ');
		appendTwoDigits(sb, cal.get(Calendar.HOUR_OF_DAY)).append(':');
		appendTwoDigits(sb, cal.get(Calendar.MINUTE)).append(':');
		appendTwoDigits(sb, cal.get(Calendar.SECOND)).append(' ');
		sb.append("GMT");
		return sb.toString();
	}

	/**
	 * Pads values 0 to 999 to four digits: 987 gives "0987" and 5 gives "0005". Other values are
	 * written as is.
	 */
	private static StringBuffer appendFourDigits(StringBuffer sb, int value) {
		if (0 <= value && value < 1000) {
			sb.append('0');
			if (value < 100) {
				sb.append('0');
			}
			if (value < 10) {
				sb.append('0');
			}
		}
		sb.append(value);
		return sb;
	}

	/**
	 * Adds a leading zero below 10, so 7 gives "07".
	 */
	private static StringBuffer appendTwoDigits(StringBuffer sb, int value) {
		if (value < 10) {
			sb.append('0');
		}
		sb.append(value);
		return sb;
	}

	/**
	 * Produces YYYY-MM-DDTHH:MM:SSZ in GMT with no fraction. MONTH is zero-based, hence the +1.
	 */
	public static String getISO8601Date() {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		StringBuffer sb = new StringBuffer();
		appendFourDigits(sb, cal.get(Calendar.YEAR)).append('-');
		appendTwoDigits(sb, cal.get(Calendar.MONTH) + 1).append('-');
		appendTwoDigits(sb, cal.get(Calendar.DAY_OF_MONTH)).append('T');
		appendTwoDigits(sb, cal.get(Calendar.HOUR_OF_DAY)).append(':');
		appendTwoDigits(sb, cal.get(Calendar.MINUTE)).append(':');
		appendTwoDigits(sb, cal.get(Calendar.SECOND)).append('Z');
		return sb.toString();
	}

	public static Date parseISO8601Date(String value) {
		try {
			// Separators must sit at string indexes 4, 7, 10, 13 and 16, with T in either case. A
			// string too short for any index read ends in the catch as "Bad date".
			if (value.charAt(4) != '-' || value.charAt(7) != '-'
					|| value.charAt(13) != ':' || value.charAt(16) != ':'
					|| Character.toUpperCase(value.charAt(10)) != 'T') {
				throw new IllegalArgumentException();
			}
			// A non-numeric field makes parseInt throw NumberFormatException, itself an
			// IllegalArgumentException, so it passes out uncaught.
			int year = Integer.parseInt(value.substring(0, 4));
			int month = Integer.parseInt(value.substring(5, 7));
			int day = Integer.parseInt(value.substring(8, 10));
			int hour = Integer.parseInt(value.substring(11, 13));
			int minute = Integer.parseInt(value.substring(14, 16));
			int second = Integer.parseInt(value.substring(17, 19));
			// parseInt accepts a sign, so a field like "-1" parses and must be rejected here.
			if (year < 0 || month < 0 || day < 0 || hour < 0 || minute < 0
					|| second < 0) {
				throw new IllegalArgumentException("Bad numbers: " + value);
			}
			if (month < 1 || 12 < month || 23 < hour || 59 < minute
					|| 60 < second) {
				throw new IllegalArgumentException("Bad values: " + value);
			}
			// optional fractional seconds
			int pos = 19;
			int millis = 0;
			// Index 19 must exist, so a zone designator is required. A dot must be followed by at
			// least one digit; otherwise pos stays at 20 and the check below throws.
			char c = value.charAt(19);
			if (c == '.') {
				do {
					c = value.charAt(++pos);
				} while ('0' <= c && c <= '9');
				if (pos <= 20) {
					throw new IllegalArgumentException(
							"Missing milliseconds: " + value);
				}
				// The fraction is read as its first three digits, so ".1" is 100 ms and ".123456" 123 ms.
				millis = Integer.parseInt((value.substring(20, pos) + "00").substring(0, 3));
			}

			// For "+02:30" the offset is (2 * 60 + 30) * 60 * 1000 = 9,000,000 ms. It is
			// subtracted at the end, so 10:00+02:00 becomes 08:00 GMT.
			int offset = 0;
			c = value.charAt(pos);
			if (Character.toUpperCase(c) == 'Z') {
				// ignore zero offset
				++pos;
			} else if (c == '+' || c == '-') {
				++pos;
				boolean negative = c == '-';
				int offsetHour = Integer
						.parseInt(value.substring(pos, pos += 2));
				if (value.charAt(pos++) != ':') {
					throw new IllegalArgumentException("Bad time zone: "
							+ value);
				}
				int offsetMin = Integer
						.parseInt(value.substring(pos, pos += 2));
				if (offsetHour < 0 || offsetMin < 0) {
					throw new IllegalArgumentException("Bad time zone: "
							+ value);
				}
				if (23 < offsetHour || 59 < offsetMin) {
					throw new IllegalArgumentException("Bad time zone: "
							+ value);
				}
				offset = (offsetHour * 60 + offsetMin) * 60 * 1000;
				if (negative) {
					offset = -offset;
				}
			} else {
				throw new IllegalArgumentException("Bad time zone: " + value);
			}

			// Anything after the zone, such as a trailing space, is rejected.
			if (value.length() > pos) {
				throw new IllegalArgumentException("String too long: " + value);
			}

			// Every field, milliseconds included, is set so nothing of the current time survives
			// in the result.
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			cal.set(Calendar.YEAR, year);
			// Calendar months are zero-based
			cal.set(Calendar.MONTH, month - 1);
			cal.set(Calendar.DAY_OF_MONTH, day);
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, minute);
			cal.set(Calendar.SECOND, second);
			cal.set(Calendar.MILLISECOND, millis);

			return new Date(cal.getTime().getTime() - offset);
		} catch (IndexOutOfBoundsException ex) {
			throw new IllegalArgumentException("Bad date: " + value);
		}
	}

	/**
	 * Bytes 0 to 63 are looked up in l, and 64 to 127 in h at bit c - 64. Bytes 128 and up never
	 * match, so every non-ASCII byte is escaped.
	 */
	private static boolean matches(int c, long l, long h) {
		if (c < 64) {
			return (l & (1L << c)) != 0L;
		}
		if (c < 128) {
			return (h & (1L << (c - 64))) != 0L;
		}
		return false;
	}

	/**
	 * Works on UTF-8 bytes, so "é" becomes the bytes C3 A9 and is written "%C3%A9". With
	 * keepPathSlash, a '/' is kept even when the masks do not allow it.
	 */
	public static String urlEncode(String value, boolean keepPathSlash) {
		StringBuffer encoded = null;
		try {
			byte[] bytes = value.getBytes("UTF-8");
			int len = bytes.length;
			for (int i = 0; i < len; ++i) {
				int c = bytes[i] & 0xFF;
				boolean leaveSafe = matches(c, UNRESERVED_L, UNRESERVED_H);
				if (!leaveSafe && keepPathSlash && c == '/') {
					leaveSafe = true;
				}
				if (!leaveSafe) {
					// The buffer is created only at the first byte needing escape, seeded with the
					// earlier bytes, which all passed matches and so are ASCII. If no byte needs
					// escaping, the original string is returned.
					if (encoded == null) {
						encoded = new StringBuffer();
						for (int j = 0; j < i; ++j) {
							encoded.append((char) bytes[j]);
						}
					}
					encoded.append('%');
					encoded.append(HEX_DIGITS[(c >> 4) & 0xF]);
					encoded.append(HEX_DIGITS[c & 0xF]);
				} else if (encoded != null) {
					encoded.append((char) c);
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.toString());
		}
		return (encoded != null ? encoded.toString() : value);
	}

	/**
	 * Reads header pairs by index until getHeaderField returns null. A null key is stored as "",
	 * and a repeated key keeps only its last value.
	 */
	public static void getHeaders(HttpConnection connection, Hashtable headers)
			throws IOException {
		for (int i = 0;; i++) {
			String value = connection.getHeaderField(i);
			if (value == null) {
				break;
			}
			// might have a null key for the first header
			String key = connection.getHeaderFieldKey(i);
			if (key == null) {
				key = "";
			}
			headers.put(key, value);
		}
	}
}
