/*
 * Checked base exception for this client's failures, with an optional message.
 */
package com.belravan.ext.amazonaws.sqs;

public class SQSException extends Exception {

	public SQSException() {
	}

	public SQSException(String message) {
		super(message);
	}

}
