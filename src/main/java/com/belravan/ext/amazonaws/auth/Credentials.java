package com.belravan.ext.amazonaws.auth;

/**
 * An access key id and the secret key that signs requests made with it.
 */
public class Credentials
{
    private String accessKeyId;
    private String secretKey;


    /**
     * Creates the credentials from an access key id and a secret key.
     */
    public Credentials(String accessKeyId, String secretKey)
    {
        this.accessKeyId = accessKeyId;
        this.secretKey = secretKey;
    }

    public String getAccessKeyId()
    {
        return accessKeyId;
    }

    public String getSecretKey()
    {
        return secretKey;
    }
}
