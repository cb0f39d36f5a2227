/*
 * Checked exception carrying a parsed SQSError plus the HTTP status code of the failed call.
 */
package com.belravan.ext.amazonaws.sqs;

public class SQSErrorException extends SQSException {

	private SQSError err;
	private int httpResponseCode;

	SQSErrorException(SQSError err, int httpResponseCode) {
		// A null error is replaced with an empty one, so getMessage and toString never dereference
		// null.
		if (err == null) {
			err = new SQSError();
		}
		this.err = err;
		this.httpResponseCode = httpResponseCode;
	}

	public String getMessage() {
		return err.message;
	}

	public String toString() {
		return "SQSError[" //
				+ "type=" + err.type + ", " //
				+ "code=" + err.code + ", " //
				+ "message=" + err.message + ", " //
				+ "detail=" + err.detail + ", " //
				+ "requestId=" + err.requestId + ", " //
				+ "httpCode=" + httpResponseCode + ']';
	}
}
