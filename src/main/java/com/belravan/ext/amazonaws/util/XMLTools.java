package com.belravan.ext.amazonaws.util;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XMLTools {
	/**
	 * Must be called on a start tag; consumes through the matching end tag, which becomes the
	 * current event.
	 */
	public static void skip(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, null);
		int depth = 1;
		while (depth > 0) {
			int type = parser.next();
			if (type == XmlPullParser.END_TAG) {
				--depth;
			} else if (type == XmlPullParser.START_TAG) {
				++depth;
			}
		}
	}

	/*
	 * Reads the text of the current element up to its end tag, skipping any
	 * nested elements. Only the first text chunk is kept; the result is
	 * trimmed, or empty if there was no text.
	 */
	public static String getText(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		String result = null;
		do {
			int type = parser.next();
			switch (type) {
			case XmlPullParser.TEXT:
				if (result == null) {
					result = parser.getText();
				}
				break;
			case XmlPullParser.END_TAG:
				return result != null ? result.trim() : "";
			case XmlPullParser.START_TAG:
				// Nested elements are consumed whole, so the next END_TAG seen belongs to this
				// element.
				skip(parser);
				break;
			}
		} while (true);
	}
}
