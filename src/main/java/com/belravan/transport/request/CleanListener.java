/*
 * Cleaner callbacks: false from onPreClean skips cleaning, and onCleaned reports that the cleaner
 * has finished.
 */
package com.belravan.transport.request;

public interface CleanListener {

    public void onCleaned();
    
    public boolean onPreClean();
}
