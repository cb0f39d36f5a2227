package com.belravan.transport.io;

import com.belravan.ext.amazonaws.util.Strings;
import com.belravan.ext.util.Log;
import com.belravan.ext.util.Properties;
import com.belravan.storage.PenletStorage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Tracks a stack of files metric_0.dat to metric_<queueIndex>.dat under /metrics/file/, where the
 * highest index is the active file. Each change to the index or to attempt times is stored at
 * once.
 */
public class MetricFiles
{    
    private PenletStorage localStorage;
    
    private Properties props;
    
    public MetricFiles()
    {
        localStorage = StorageManager.getLocalStorage();
        
        try
        {
            props = PropertyFile.load("/metrics/metricsSettings.props");
        }
        catch (IOException e)
        {
            Log.warn("MetricFiles", "<init>", "Can't load '/metrics/metricsSettings.props': " + e);
            props = new Properties();
        }
    }
    
    private int getCurrentIndex()
    {
        int currentIndex;
        try
        {
            // A missing or unparsable queueIndex both mean index 0.
            String strCurrentIndex = props.getProperty("queueIndex");
            if (strCurrentIndex == null)
            {
                strCurrentIndex = "0";
            }

            currentIndex = Integer.parseInt(strCurrentIndex);

        }
        catch (NumberFormatException e)
        {
            Log.error("MetricFiles", "getCurrentIndex", "Error parsing queue index: " + e);
            e.printStackTrace();
            
            currentIndex = 0;
        }
        
        return currentIndex;
    }
    
    private void increaseIndex()
    {
        int currentIndex = getCurrentIndex();
        
        currentIndex = currentIndex + 1;
        
        props.setProperty("queueIndex", Integer.toString(currentIndex));
        
        storeProps();
    }
    
    private void decreaseIndex()
    {
        int currentIndex = getCurrentIndex();
        
        currentIndex = currentIndex - 1;
        
        props.setProperty("queueIndex", Integer.toString(currentIndex));
        
        storeProps();
    }
    
    private void storeProps()
    {
        try
        {
            PropertyFile.store(props, "/metrics/metricsSettings.props");
        }
        catch(IOException ex)
        {
            Log.error("MetricFiles", "storeProps", "Error saving properties: " + ex);
            ex.printStackTrace();
        }
    }
    
    /**
     * @return current active metric file
     */
    public String getActiveFilePath()
    {
        return "/metrics/file/metric_" + getCurrentIndex() + ".dat";
    }
    
    /**
     * @return first attempt time of current active file
     */
    public String getFirstAttempt()
    {
        // Set on the first request and persisted, so later calls for the same file return that
        // first time.
        String attempt = props.getProperty("firstAttempt_" + getCurrentIndex());
        
        if (attempt == null || attempt.length() == 0)
        {
            attempt = Strings.getISO8601Date();
            props.setProperty("firstAttempt_" + getCurrentIndex(), attempt);
            storeProps();
        }
        
        return attempt;
    }
    
    public OutputStream openMetricOutputStream() throws IOException
    {
        return localStorage.openOutputStream(getActiveFilePath(), true);
    }
    
    public InputStream openMetricInputStream() throws IOException
    {
        return localStorage.openInputStream(getActiveFilePath());
    }
    
    /**
     * @return False if metric file is not exists, or empty.
     * @throws IOException
     */
    public boolean isAvailable() throws IOException
    {
        return getCurrentMetricSize() > 0;
    }
    
    /**
     * @return Current metric file size
     * @throws IOException
     */
    public int getCurrentMetricSize() throws IOException
    {
        // Returns 0 without opening the file when it does not exist.
        InputStream is = null;
        try
        {
            //If current active file does not exist, return 0.
            if (!localStorage.exists(getActiveFilePath()))
            {
                return 0;
            }
            
            is = openMetricInputStream();
            
            return is.available();
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                    is = null;
                }
                catch (IOException e){}
            }
        }
    }
    
    /**
     * Clear first attempt time for current active file
     */
    public void clearFirstAttempt()
    {
        props.remove("firstAttempt_" + getCurrentIndex());
        
        storeProps();
    }
    
    /**
     * @return total number of metric files exists. (Number of metric file waiting to be uploaded)
     */
    public int countFile()
    {
        // With queueIndex 2, files 0, 1 and 2 count as 3. The result is never below 1.
        return getCurrentIndex() + 1;
    }
    
    /**
     * Add new metric file to the queue, Pointer to new metric file.
     */
    public void addFile()
    {
        increaseIndex();
    }
    
    /**
     * Remove current metric file from the list. If there is more file, pointer to previous metric file
     */
    public void removeFile()
    {
        // The attempt time is keyed by index, so it is cleared before the index moves back. At
        // index 0 the index stays put, and the next writes start metric_0.dat again.
        try
        {
            if(localStorage.exists(getActiveFilePath()))
            {
                localStorage.delete(getActiveFilePath());
            }
        }
        //If error removing metric file, ignore it, 
        //next sync may overwrite current metric file
        catch(IOException ex)
        {
            Log.warn("MetricFiles", "removeFile", "Error removing metric file: " + getActiveFilePath());
        }
        
        //Clear first attempt metadata
        clearFirstAttempt();
        
        if(countFile()>1)
        {
            decreaseIndex();
        }
    }
}
