package com.belravan.ext.amazonaws.s3.model;

/**
 * An owner or grantee: canonical id and display name.
 */
public class Identity
{
    private String id;
    private String displayName;

    public void setId(String val)
    {
        id = val;
    }

    public void setDisplayName(String val)
    {
        displayName = val;
    }
}
