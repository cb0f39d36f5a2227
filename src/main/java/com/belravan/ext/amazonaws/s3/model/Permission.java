/*
 * Holds one grant: the owner and grantee as Identity objects and the granted permission as text,
 * each set separately.
 */
package com.belravan.ext.amazonaws.s3.model;

/**
 * One grant of an access control list.
 */
public class Permission
{
    private Identity owner;
    private Identity grantee;
    private String value;

    public void setOwner(Identity val)
    {
        owner = val;
    }

    public void setGrantee(Identity val)
    {
        grantee = val;
    }

    public void setValue(String val)
    {
        value = val;
    }
}
