package com.belravan.ext.amazonaws.sqs;

/**
 * Container for SQS returned error fields; those absent from the response stay null.
 */
final class SQSError {
	String type;
	String code;
	String message;
	String detail;
	String requestId;
}
