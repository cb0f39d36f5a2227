/*
 * Checked SQSException subtype that adds nothing but an optional message.
 */
package com.belravan.ext.amazonaws.sqs;

public class SQSFormatException extends SQSException {

	public SQSFormatException() {
	}

	public SQSFormatException(String message) {
		super(message);
	}
}
