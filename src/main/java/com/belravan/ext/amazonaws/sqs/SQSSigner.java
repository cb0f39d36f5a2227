/*
 * Signs a request in place. It adds the key id, method and version parameters, plus a
 * SecurityToken for session credentials. It then joins the method, lowercased host, path and
 * sorted encoded parameters with newlines, computes an HMAC-SHA256 of that string with the secret
 * key, and stores the Base64 result as Signature. Parameters set after sign are not covered, which
 * is why doRequest calls it last.
 */
package com.belravan.ext.amazonaws.sqs;

import com.belravan.ext.amazonaws.Request;
import com.belravan.ext.amazonaws.auth.Credentials;
import com.belravan.ext.amazonaws.auth.SessionCredentials;
import com.belravan.ext.amazonaws.util.Arrays;
import com.belravan.ext.amazonaws.util.Strings;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Base64;

final class SQSSigner {

	public SQSSigner() {
	}

	public void sign(Request request, Credentials credentials) {
		// The endpoint is checked before any parameter is added, so a rejected request is left
		// unchanged.
		if (request.getEndpoint() == null) {
			throw new IllegalArgumentException("Missing host/endpoint");
		}

		request.setParameter("AWSAccessKeyId", credentials.getAccessKeyId());
		request.setParameter("SignatureMethod", "HmacSHA256");
		request.setParameter("SignatureVersion", "2");

		if (credentials instanceof SessionCredentials) {
			request.setParameter("SecurityToken", ((SessionCredentials) credentials).getSessionToken());
		}

		StringBuffer sb = new StringBuffer();

		sb.append(request.getHttpMethod()).append('\n') //
				.append(request.getEndpoint().toLowerCase()).append('\n');

		String resourcePath = request.getResourcePath();
		// A null or blank path is signed as "/".
		if (resourcePath == null || resourcePath.trim().length() == 0) {
			resourcePath = "/";
		}
		sb.append(resourcePath).append('\n');

		Hashtable parameters = request.getParameters();
		if (parameters.size() > 0) {
			// Keys are sorted by String.compareTo, which is case-sensitive: "AWSAccessKeyId" comes
			// before "Action" because 'W' (87) is below 'c' (99).
			String[] params = Arrays.toStringArray(parameters.keys(), parameters.size());
			Arrays.sort(params);

			for (int i = 0; i < params.length; i++) {
				if (i > 0) {
					sb.append('&');
				}
				String key = params[i];
				sb.append(Strings.urlEncode(key, false)).append('=');
				Object val = parameters.get(key);
				if (!val.equals(null)) {
					sb.append(Strings.urlEncode((String) val, false));
				}
			}
		}

		try {
			Mac mac = new HMac(new SHA256Digest());
			mac.init(new KeyParameter(credentials.getSecretKey().getBytes("UTF-8")));
			byte[] raw = sb.toString().getBytes("UTF-8");
			mac.update(raw, 0, raw.length);
			// HMAC over SHA-256 yields 32 bytes, which Base64 turns into 44 characters.
			byte[] out = new byte[mac.getMacSize()];
			mac.doFinal(out, 0);
			String sv = new String(Base64.encode(out), "UTF-8");
			request.setParameter("Signature", sv);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.toString());
		}

	}

}
