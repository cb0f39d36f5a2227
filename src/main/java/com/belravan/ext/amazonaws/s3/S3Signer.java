package com.belravan.ext.amazonaws.s3;

import com.belravan.ext.amazonaws.Request;
import com.belravan.ext.amazonaws.auth.Credentials;
import com.belravan.ext.amazonaws.auth.SessionCredentials;
import com.belravan.ext.amazonaws.util.Arrays;
import com.belravan.ext.amazonaws.util.Strings;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Base64;

/**
 * Signs S3 REST requests (signature version 2, HmacSHA1).
 */
final class S3Signer
{
    /**
     * Sets the Date, the session token for session credentials, and the Authorization header.
     * The string to sign is the method, Content-MD5, Content-Type and Date, each on its own line,
     * then each x-amz- header as "name:value" on its own line, sorted by lower-case name, then the
     * resource path including the bucket.
     */
    public void sign(Request request, String resourcePath, Credentials credentials)
    {
        request.setHeader("Date", Strings.getRFC1123Date());
        if (credentials instanceof SessionCredentials)
            request.setHeader("x-amz-security-token", ((SessionCredentials) credentials).getSessionToken());

        Hashtable headers = request.getHeaders();
        StringBuffer sb = new StringBuffer();
        sb.append(request.getHttpMethod()).append('\n');
        sb.append(headerValue(headers, "Content-MD5")).append('\n');
        sb.append(headerValue(headers, "Content-Type")).append('\n');
        sb.append(headerValue(headers, "Date")).append('\n');

        Vector amzNames = new Vector();
        for (Enumeration names = headers.keys(); names.hasMoreElements();)
        {
            String name = ((String) names.nextElement()).toLowerCase();
            if (name.startsWith("x-amz-"))
                amzNames.addElement(name);
        }
        String[] sorted = Arrays.toStringArray(amzNames.elements(), amzNames.size());
        Arrays.sort(sorted);
        for (int i = 0; i < sorted.length; i++)
            sb.append(sorted[i]).append(':').append(headers.get(sorted[i])).append('\n');
        sb.append(resourcePath);

        try
        {
            Mac mac = new HMac(new SHA1Digest());
            mac.init(new KeyParameter(credentials.getSecretKey().getBytes("UTF-8")));
            byte[] raw = sb.toString().getBytes("UTF-8");
            mac.update(raw, 0, raw.length);
            byte[] out = new byte[mac.getMacSize()];
            mac.doFinal(out, 0);
            String signature = new String(Base64.encode(out), "UTF-8");
            request.setHeader("Authorization", "AWS " + credentials.getAccessKeyId() + ":" + signature);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * An absent header signs as an empty line.
     */
    private static String headerValue(Hashtable headers, String name)
    {
        String value = (String) headers.get(name);
        return (value != null) ? value : "";
    }
}
