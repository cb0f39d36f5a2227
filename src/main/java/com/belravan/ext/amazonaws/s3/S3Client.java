package com.belravan.ext.amazonaws.s3;

import com.belravan.ext.amazonaws.Request;
import com.belravan.ext.amazonaws.RequestFilter;
import com.belravan.ext.amazonaws.auth.Credentials;
import com.belravan.ext.amazonaws.s3.model.S3Object;
import com.belravan.ext.amazonaws.util.Strings;
import com.belravan.ext.util.CaseInsensitiveHashtable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Client for S3 REST API.
 * <p>
 * Instances of this class are NOT multithread-safe: it is expected that application-level serialization depending on the use case.
 * <p>
 * All API method calls can throw an S3Exception. In particular an S3Error entity can be returned wrapped in an S3ErrorException; alternatively an exception will be thrown depending on the response: {@link S3FormatException} or {@link S3ResponseException}.
 * <p>
 * If an {@link java.io.IOException} is thrown, there is the possibility that the HTTP request had completed in server side, but the client cannot be certain of the result.
 */
public final class S3Client
{
    /** Credentials used for signing requests. Can be null. */
    private Credentials credentials;

    /** Endpoint name; either host name or host name plus port. Can be null. */
    private String endpoint;

    /** Communication protocol. HTTP by default. */
    private String protocol = "http";

    /** Reused across calls, always cleaned up by doRequest method. */
    private byte[] reqBuf = new byte[8192];

    /** Headers of the last response, with case-insensitive names. */
    private Hashtable lastResponseHeaders = new CaseInsensitiveHashtable();

    /** True whenever the <code>lastResponseHeaders</code> contains valid values to be read. */
    private boolean headersAreValid;

    /**
     * Constructor that uses the specified credentials for signing all requests.
     * If null, the requests will not be signed at all.
     */
    public S3Client(Credentials val)
    {
        credentials = val;
    }

    /**
     * Puts an object.
     *
     * @param bucketName     the bucket name
     * @param key            the object key
     * @param data           the content 
     * @param contentLength  the content length, sent as the <code>Content-Length</code> header
     * @param requestFilter  the request filter; can be null
     * @return S3Object      the object built from the response headers
     * @throws IOException if an exception occurs with the connection
     * @throws S3Exception if the service returns an error response
     * @see com.belravan.ext.amazonaws.RequestFilter#filter
     */
    public S3Object putObject(String bucketName, String key, InputStream data, int contentLength, RequestFilter requestFilter) throws IOException, S3Exception
    {
        // The data stream is read to its end and closed by doRequest once sent.
        Request req = createRequest(bucketName, key, "PUT");
        req.setContent(data);
        req.setHeader("Content-Length", Integer.toString(contentLength));
        // With processBlob false the response body is not attached, and the connection is closed
        // before returning.
        return doObject(req, bucketName, key, requestFilter, false); 
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // Private Stuff

    /**
     * Utility to generate an S3Object.
     * <p>
     * Extract headers from HttpConnection returned
     * and create a new S3Object.
     *
     * @param request         the request
     * @param bucketName      the bucket name
     * @param key             the object key
     * @param requestFilter   the request filter
     * @param processBlob     whether to attach the response stream as the object content
     * @return                S3Object
     */
    private S3Object doObject(Request request, String bucketName, String key, RequestFilter requestFilter, boolean processBlob) throws IOException, S3Exception
    {
        // doRequest throws for status 300 and above, except a 404 carrying a delete marker. In
        // that case the S3Object is built from the 404 headers.
        HttpConnection httpConn = doRequest(request, bucketName, requestFilter);
        try {
            S3Object object = new S3Object();
            object.setBucketName(bucketName);
            object.setKey(key);

            // lastResponseHeaders was refilled by the doRequest call just above.
            Enumeration headerFields = lastResponseHeaders.keys();
            while (headerFields.hasMoreElements()) {
                String headerFieldRef = (String) headerFields.nextElement();
                object.setHeader(headerFieldRef, (String) lastResponseHeaders.get(headerFieldRef));
            }
            
            if (processBlob) {
                // The stream is opened before the finally block closes the connection. Under the
                // Generic Connection Framework an already opened stream stays usable after that,
                // and the caller must close it.
                InputStream in = httpConn.openInputStream();
                object.setContent(in);
            }
            
            return object;
        } finally {
            httpConn.close();
        }
    }

    /**
     * Creates a basic S3 request.
     * <p>
     * Determines whether the bucket is mapped as host part of the URL or as start of the resource path. They are
     * mutually exclusive.
     *
     * @param bucketName         the bucket name
     * @param key                the object key
     * @param httpMethod         the HTTP method
     * @return Request           the request
     */
    private Request createRequest(String bucketName, String key, String httpMethod)
    {
        Request request = new Request();
        request.setHttpMethod(httpMethod);

        // Prepare the endpoint
        String endpoint = this.endpoint != null ? this.endpoint : "s3.amazonaws.com";

        // Prepare the resourcePath
        String resourcePath = "/"+ ((key != null) ? key : "");
        // Prepend the bucket name, either in host or resource path depending on vhost compliance
        if (isBucketInHost(bucketName))
            endpoint = bucketName +"."+ endpoint;
        else if (bucketName != null)
            resourcePath = "/"+ bucketName + resourcePath;

        // Set the request properties and return
        request.setResourcePath(resourcePath);
        // Example: bucket "photos" and key "a/b.jpg" give endpoint "photos.s3.amazonaws.com" and
        // path "/a/b.jpg". Bucket "My_Bucket" gives "s3.amazonaws.com" and "/My_Bucket/a/b.jpg". A
        // null key gives path "/".
        request.setEndpoint(endpoint);
        return request;
    }

    /**
     * Indicates whether the specified bucket, if non-null, is a valid vhosted bucket, and must be part of the host name.
     */
    private static boolean isBucketInHost(String bucketName)
    {
        // A null name returns false, so a null bucket is never put in the host.
        return Buckets.isValidDNS(bucketName);
    }

    /**
     * Effectively performs the request.
     * <p>
     * If the request returns an HTTP error code (>= 300) with XML content, the response is parsed for an S3Error
     * and an S3ErrorException is thrown. Otherwise an S3ResponseException is thrown based on the HTTP code.
     *
     * @param req                the request
     * @param bucketName         the bucket name
     * @param requestFilter      the request filter
     * @return HttpConnection    the response
     */
    private HttpConnection doRequest(Request req, String bucketName, RequestFilter requestFilter) throws IOException, S3Exception
    {
        // Stays false if anything below throws before the response headers are read.
        headersAreValid = false; // uncertain state

        // Filter and sign the request
        if (requestFilter != null)
            req = requestFilter.filter(req);

        // Filtering runs before signing, so any header, parameter or path change the filter makes
        // is covered by the signature. The filter may return a new Request, hence the
        // reassignment.
        if (credentials != null)
        {
            S3Signer signer = new S3Signer();
            String resourcePath = req.getResourcePath();
            // The signed path always includes the bucket, e.g. "/photos/a/b.jpg", even though the
            // sent path is "/a/b.jpg" when the bucket is in the host.
            if (isBucketInHost(bucketName))
                resourcePath = "/"+ bucketName + resourcePath;
            signer.sign(req, resourcePath, credentials);
        }

        // Open the HTTP connection and run the request
        String resourcePath = Strings.urlEncode(req.getResourcePath(), true);
        String endpoint = req.getEndpoint();

        // The parameters are included by simple concatenation to the encoded resource path
        StringBuffer parms = new StringBuffer();
        Hashtable paramNames = req.getParameters();
        boolean firstParam = true;
        // Hashtable enumeration order is unspecified, so parameter order in the query may vary.
        // {uploads: null, partNumber: "2"} yields "?uploads&partNumber=2" or
        // "?partNumber=2&uploads".
        for (Enumeration paramKeys = paramNames.keys(); paramKeys.hasMoreElements();)
        {
            if (firstParam)
            {
                parms.append('?');
                firstParam = false;
            }
            else
                parms.append('&');

            String key = (String) paramKeys.nextElement();
            Object val = paramNames.get(key);
            // Names and values are encoded with the false flag, unlike the path above.
            parms.append(Strings.urlEncode(key, false));
            // The null placeholder declared in Request class equals null and is sent without a value
            if (!val.equals(null))
                parms.append('=').append(Strings.urlEncode((String) val, false));
        }
        HttpConnection conn = (HttpConnection) Connector.open(protocol + "://"+ endpoint + resourcePath + parms);
        int responseCode;
        try
        {
            conn.setRequestMethod (req.getHttpMethod());

            // These headers include any the filter and the signer added.
            Enumeration headerKeys = req.getHeaders().keys();
            for (; headerKeys.hasMoreElements();)
            {
                String key = (String) headerKeys.nextElement();
                String val = (String) req.getHeaders().get(key);
                conn.setRequestProperty(key, val);
            }

            // The request stream is written before the filter's content, as the RequestFilter contract
            // states. Both streams are closed in finally, even when writing fails.
            InputStream ris = req.getContent();
            boolean filterHasContent = requestFilter != null && requestFilter.hasContent();
            boolean hasContent = ris != null || filterHasContent; 
            if (hasContent)
            {
                OutputStream os = null;
                try
                {
                    os = conn.openOutputStream();
                    if (ris != null)
                    {
                        // Copies in reqBuf-sized chunks of up to 8192 bytes until read returns -1.
                        for (int n; (n = ris.read(reqBuf)) >= 0;)
                            os.write(reqBuf, 0, n);
                    }
                    if (filterHasContent)
                        requestFilter.sendContent(os);
                    os.flush();
                }
                finally
                {
                    if (ris != null)
                        try { ris.close(); } catch (IOException ignore) {}
                    if (os != null)
                        try { os.close(); } catch (IOException ignore) {}
                }
            }

            // Headers are cleared and refilled on every call, so they always reflect only this
            // response.
            responseCode = conn.getResponseCode();
            lastResponseHeaders.clear();
            Strings.getHeaders(conn, lastResponseHeaders);
            headersAreValid = true;
        }
        catch (IOException e)
        {
            // The connection is closed when the request cannot be sent or its response not read.
            try { conn.close(); } catch (IOException ignore) {}
            throw e;
        }

        // 3xx responses are treated as errors too.
        if (responseCode >= 300)
        {
            // A 404 carrying a delete marker header is returned to the caller instead of being treated as an error.
            if (responseCode == 404 && conn.getHeaderField("x-amz-delete-marker") != null)
                return conn;

            // The connection is closed on every error path. If the XML body's root is not Error,
            // Response.parse throws S3FormatException, which propagates instead.
            try
            {
                final boolean xmlError = "application/xml".equalsIgnoreCase(conn.getHeaderField("Content-Type"));
                if (xmlError)
                {
                    S3Error error = (S3Error) Response.parse(conn, "Error");
                    throw new S3ErrorException(error, responseCode);
                }
                // The headers are passed to the exception, which copies them because
                // lastResponseHeaders is reused by the next request.
                throw new S3ResponseException(responseCode, lastResponseHeaders);
            }
            finally
            {
                try { conn.close(); } catch (IOException ignore) {}
            }
        }
        return conn;
    }
}
