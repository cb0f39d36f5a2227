/*
 * Holds one queue message's id, user id, receipt handle, body checksum, body and attributes. Only
 * the user id and the attribute table have getters, and toString prints every field.
 */
package com.belravan.ext.amazonaws.sqs.model;

import java.util.Hashtable;

public class Message {
	private String messageId;
	private String userId;
	private String receiptHandle;
	private String md5OfBody;
	private String body;
	/**
	 * Created up front and returned by reference, so it is never null and callers fill it in
	 * place.
	 */
	private Hashtable attributes = new Hashtable();

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setReceiptHandle(String receiptHandle) {
		this.receiptHandle = receiptHandle;
	}

	public void setMd5OfBody(String md5OfBody) {
		this.md5OfBody = md5OfBody;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public Hashtable getAttributes() {
		return attributes;
	}

	/**
	 * The user id is left out when null, while other null fields print as "null".
	 */
	public String toString() {
		return "Message[" //
				+ "ID=" + messageId //
				+ (userId != null ? ", userId=" + userId : "") //
				+ ", receipt=" + receiptHandle //
				+ ", MD5=" + md5OfBody //
				+ ", body=" + body //
				+ ", attributes=" + attributes + ']';
	}
}
