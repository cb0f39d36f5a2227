/*
 * Holds one listed bucket's name, creation date and owner Identity, each filled in through its own
 * setter and null until then.
 */
package com.belravan.ext.amazonaws.s3.model;

import java.util.Date;

/**
 * A bucket listed by the service.
 */
public class Bucket
{
    private String name;
    private Date creationDate;
    private Identity owner;

    public void setName(String val)
    {
        name = val;
    }

    public void setCreationDate(Date val)
    {
        creationDate = val;
    }

    public void setOwner(Identity val)
    {
        owner = val;
    }
}
