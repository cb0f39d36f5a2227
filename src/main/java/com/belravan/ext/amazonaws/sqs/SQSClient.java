/*
 * Builds query-string HTTP requests for a message queue service and turns the replies into results
 * or exceptions. sendMessage gets a Request from createRequest, which fixes the path, host,
 * timestamp and version. doRequest then runs the optional filter, adds the action, signs when
 * credentials exist, encodes everything into a URL, opens the connection and parses the reply.
 * lastRequestId is overwritten by every parsed reply.
 */
package com.belravan.ext.amazonaws.sqs;

import com.belravan.ext.amazonaws.Request;
import com.belravan.ext.amazonaws.RequestFilter;
import com.belravan.ext.amazonaws.auth.Credentials;
import com.belravan.ext.amazonaws.sqs.model.Message;
import com.belravan.ext.amazonaws.util.Strings;
import com.belravan.net.URI;
import com.belravan.net.URISyntaxException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class SQSClient {

	private Credentials credentials;
	/**
	 * Overwritten after each parsed reply, whether it is a success or an error.
	 */
	private String lastRequestId;
	/**
	 * When set, it may replace the request before its Action and signature are added.
	 */
	private RequestFilter reqFilter;
	private String protocol = "http";

	/**
	 * Credentials may be null, in which case doRequest sends the request unsigned.
	 */
	public SQSClient(Credentials credentials) {
		this.credentials = credentials;
	}

	public Message sendMessage(String queueUrl, String messageBody) throws IOException, SQSException {
		Request request = createRequest(queueUrl);
		request.setParameter("MessageBody", messageBody);
		// The parsed reply is cast to Message, and its body is filled in from the caller's
		// argument.
		Message message = (Message) doRequest(request, "SendMessage");
		message.setBody(messageBody);
		return message;
	}

	/**
	 * A null queueUrl yields path "/" on the default host. A URL that fails to parse becomes an
	 * IllegalArgumentException, not an SQSException.
	 */
	private Request createRequest(String queueUrl) {
		Request request = new Request();
		request.setHttpMethod("GET");

		String resourcePath;
		String endpoint = null;
		if (queueUrl == null) {
			resourcePath = "/";
		} else {
			try {
				URI u = new URI(queueUrl);
				resourcePath = u.getPath();
				endpoint = u.getHost();
			} catch (URISyntaxException e) {
				String emsg = e.getMessage();
				throw new IllegalArgumentException(emsg == null ? "Bad URL" : "Bad URL: " + emsg);
			}
		}
		// Makes the path start with a slash: "q1" becomes "/q1", and a missing path becomes "/".
		if (resourcePath == null) {
			resourcePath = "/";
		} else if (!resourcePath.startsWith("/")) {
			resourcePath = "/" + resourcePath;
		}
		if (endpoint == null) {
			endpoint = "queue.amazonaws.com";
		}
		request.setResourcePath(resourcePath);
		request.setEndpoint(endpoint);

		request.setParameter("Timestamp", Strings.getISO8601Date());
		request.setParameter("Version", "2011-10-01");
		return request;
	}

	private Object doRequest(Request request, String action) throws IOException, SQSException {

		RequestFilter reqFilter = this.reqFilter;

		if (reqFilter != null) {
			request = reqFilter.filter(request);
		}

		// Action is set after the filter runs and before signing, so the signature covers it.
		request.setParameter("Action", action);
		if (credentials != null) {
			new SQSSigner().sign(request, credentials);
		}

		String uri = Strings.urlEncode(request.getResourcePath(), true);

		String endpoint = request.getEndpoint();

		StringBuffer sb = new StringBuffer();
		Hashtable parameters = request.getParameters();
		boolean first = true;
		for (Enumeration e = parameters.keys(); e.hasMoreElements();) {
			if (first) {
				sb.append('?');
				first = false;
			} else {
				sb.append('&');
			}
			String key = (String) e.nextElement();
			sb.append(Strings.urlEncode(key, false));
			Object val = parameters.get(key);
			if (!val.equals(null)) {
				sb.append('=').append(Strings.urlEncode((String) val, false));
			}
		}
		String uriString = protocol + "://" + endpoint + uri + sb;

		HttpConnection connection = (HttpConnection) Connector.open(uriString);

		int httpResponseCode;
		Object response;
		try {
			connection.setRequestMethod(request.getHttpMethod());

			Hashtable headers = request.getHeaders();
			for (Enumeration e = headers.keys(); e.hasMoreElements();) {
				String name = (String) e.nextElement();
				connection.setRequestProperty(name, (String) headers.get(name));
			}

			httpResponseCode = connection.getResponseCode();
			response = Response.parse(connection, action);
		} finally {
			try {
				connection.close();
			} catch (IOException ex) {
			}
		}

		if (response instanceof SQSError) {
			lastRequestId = ((SQSError) response).requestId;
			throw new SQSErrorException((SQSError) response, httpResponseCode);
		}

		// A successful parse is an array whose element 0 is the result and element 1 the request
		// id.
		lastRequestId = (String) ((Object[]) response)[1];
		return ((Object[]) response)[0];
	}

}
