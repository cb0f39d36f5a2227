/*
 * Turns an SQS XML response body into either an SQSError or a { Message, request id } pair. parse
 * reads the connection's stream as UTF-8, moves to the root element and dispatches on its name and
 * the action. Each parse method then walks the children of its element with nextTag and stops at
 * that element's closing tag. Unknown elements go to XMLTools.skip, so element order and extra
 * elements do not matter.
 */
package com.belravan.ext.amazonaws.sqs;

import com.belravan.ext.amazonaws.sqs.model.Message;
import com.belravan.ext.amazonaws.util.XMLTools;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.microedition.io.HttpConnection;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses SQS XML response bodies with a pull parser.
 */
final class Response {

	/**
	 * Returns an SQSError for an ErrorResponse, or { result, request id } for the expected
	 * response of the action; any other root element or bad XML throws SQSFormatException.
	 */
	public static Object parse(HttpConnection conn, String action) throws IOException, SQSFormatException {
		// Closing this reader in the finally block also closes the connection's stream, whichever
		// way parse exits.
		Reader r = new InputStreamReader(conn.openInputStream(), "UTF-8");
		try {
			XmlPullParser parser = new KXmlParser();
			parser.setInput(r);
			// nextTag moves past leading whitespace to the root start tag, whose name picks the
			// parser.
			parser.nextTag();

			String responseType = parser.getName();
			// The error check comes first, so an error body gives an SQSError for any action.
			if ("ErrorResponse".equals(responseType)) {
				return parseError(parser);
			} else if ("SendMessage".equals(action) && "SendMessageResponse".equals(responseType)) {
				return parseSendMessage(parser);
			}
			// Only SendMessage has a parser, so every other action ends here, as does a
			// SendMessage answer with another root.
			throw new SQSFormatException("Expecting " + action + "Response, got " + responseType);
		} catch (XmlPullParserException e) {
			throw new SQSFormatException("Bad XML: " + e.getMessage());
		} finally {
			try {
				// A failed close is ignored so that it cannot replace the result or the exception
				// already leaving.
				r.close();
			} catch (IOException ignore) {
			}
		}
	}

	/*
	 * <ErrorResponse>
	 *   <Error><Type/><Code/><Message/><Detail/></Error>
	 *   <RequestId/>
	 * </ErrorResponse>
	 */
	private static SQSError parseError(XmlPullParser parser) throws IOException, XmlPullParserException {
		SQSError err = new SQSError();
		// Each loop goes on while nextTag lands on a child's start tag and ends on the enclosing
		// end tag. This needs XMLTools.getText and skip to leave the parser on the child's end
		// tag.
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String element = parser.getName();
			if ("Error".equals(element)) {
				while (parser.nextTag() == XmlPullParser.START_TAG) {
					String field = parser.getName();
					if ("Type".equals(field)) {
						err.type = XMLTools.getText(parser);
					} else if ("Code".equals(field)) {
						err.code = XMLTools.getText(parser);
					} else if ("Message".equals(field)) {
						err.message = XMLTools.getText(parser);
					} else if ("Detail".equals(field)) {
						err.detail = XMLTools.getText(parser);
					} else {
						XMLTools.skip(parser);
					}
				}
			} else if ("RequestId".equals(element)) {
				// Here RequestId is a direct child of ErrorResponse, not nested in
				// ResponseMetadata.
				err.requestId = XMLTools.getText(parser);
			} else {
				XMLTools.skip(parser);
			}
		}
		return err;
	}

	/*
	 * <SendMessageResponse>
	 *   <SendMessageResult><MD5OfMessageBody/><MessageId/></SendMessageResult>
	 *   <ResponseMetadata><RequestId/></ResponseMetadata>
	 * </SendMessageResponse>
	 */
	private static Object[] parseSendMessage(XmlPullParser parser) throws IOException, XmlPullParserException {
		Message message = new Message();
		String requestId = null;
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String element = parser.getName();
			if ("SendMessageResult".equals(element)) {
				while (parser.nextTag() == XmlPullParser.START_TAG) {
					String field = parser.getName();
					if ("MessageId".equals(field)) {
						message.setMessageId(XMLTools.getText(parser));
					} else if ("MD5OfMessageBody".equals(field)) {
						message.setMd5OfBody(XMLTools.getText(parser));
					} else {
						XMLTools.skip(parser);
					}
				}
			} else if ("ResponseMetadata".equals(element)) {
				requestId = parseRequestId(parser);
			} else {
				XMLTools.skip(parser);
			}
		}
		// requestId stays null when ResponseMetadata is absent, and a repeated field keeps its
		// last value.
		return new Object[] { message, requestId };
	}

	/**
	 * Returns the last RequestId among the current element's children, or null if there is none.
	 */
	private static String parseRequestId(XmlPullParser parser) throws IOException, XmlPullParserException {
		String requestId = null;
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			if ("RequestId".equals(parser.getName())) {
				requestId = XMLTools.getText(parser);
			} else {
				XMLTools.skip(parser);
			}
		}
		return requestId;
	}
}
