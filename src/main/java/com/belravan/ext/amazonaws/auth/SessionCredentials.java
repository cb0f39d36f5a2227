package com.belravan.ext.amazonaws.auth;

/**
 * Credentials extended with a session token.
 */
public class SessionCredentials extends Credentials
{
    /**
     * Stored as given with no check; it may be null.
     */
    private String sessionToken;


    /**
     * Creates the credentials from an access key, a secret key and a session token.
     */
    public SessionCredentials(String accessKey, String secretKey, String sessionToken)
    {
        super(accessKey, secretKey);
        this.sessionToken = sessionToken;
    }

    /**
     * Returns the session token associated with this credential.
     */
    public String getSessionToken()
    {
        return sessionToken;
    }
}
