/*
 * Queues metric content as files under /metrics/content/ and later uploads them to S3, deleting
 * each file once it is sent. add writes one file per call holding the UTF upload path followed by
 * the raw bytes. clean reads that path back and streams the rest of the file to the cloud service.
 * The single instance is created by init and returned by getInstance, which gives null until init
 * has run. ContentAWSSettings supplies S3 credentials cached in /data_aws.props and refreshed
 * after 59 minutes, plus a bucket chosen from the configured server name.
 */
package com.belravan.transport.io;

import com.belravan.configuration.SystemConfig;
import com.belravan.ext.amazonaws.auth.Credentials;
import com.belravan.ext.amazonaws.auth.SessionCredentials;
import com.belravan.ext.util.Log;
import com.belravan.ext.util.Properties;
import com.belravan.storage.PenletStorage;
import com.belravan.transport.net.AmazonService;
import com.belravan.transport.net.AmazonSettings;
import com.belravan.transport.net.CloudService;
import com.belravan.transport.net.CloudServiceListener;
import com.belravan.transport.net.LSService;
import com.belravan.transport.net.exceptions.ServiceException;
import com.belravan.transport.system.SystemSettings;
import com.belravan.util.InactivityTimer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public class MetricContentQueue extends Queue
{
    /**
     * Set only by init; a second init call replaces it with a new queue and a new service.
     */
    private static MetricContentQueue instance;
    
    private CloudService cloudService;
    
    private PenletStorage localStorage;
    
    private MetricContentQueue(CloudServiceListener event)
    {
        // Credentials and the bucket name for uploads come from the ContentAWSSettings class
        // below.
        cloudService = new AmazonService(new ContentAWSSettings(), false, event);
        
        // Reads local storage from StorageManager, which TransportPenlet.activateApp sets up
        // before calling init.
        localStorage = StorageManager.getLocalStorage();
    }
    
    public static void init(CloudServiceListener event)
    {
        instance = new MetricContentQueue(event);
    }
    
    public static MetricContentQueue getInstance()
    {
        return instance;
    }
    
    /**
     * Expects a DataInputStream holding a UTF file name, a UTF upload path, and then the raw
     * content up to the end of the stream. Returns 1 once the file is written and 0 on any I/O
     * failure.
     */
    public int add(Object o)
    {
        OutputStream os = null;
        
        try
        {
            DataInputStream contentData = (DataInputStream) o;
            
            String fileName = contentData.readUTF();
            
            if (!isPlainFileName(fileName))
            {
                throw new IOException("Invalid metric content file name: " + fileName);
            }
            
            String path = contentData.readUTF();
            
            // Everything left in the stream after the two UTF strings, as sized by available(),
            // becomes the file's content.
            byte[] content = new byte[contentData.available()];
            
            contentData.readFully(content);
            
            // The time suffix keeps repeated names from overwriting each other. The layout written
            // here (UTF path, then content) is what clean reads back.
            os = localStorage.openOutputStream("/metrics/content/" + fileName + "_" + SystemSettings.getTime() + ".dat");
            
            DataOutputStream dos = new DataOutputStream(os);
            
            dos.writeUTF(path);
                
            dos.write(content);
            
            dos.flush();
            
            return 1;
        }
        catch(IOException ex)
        {
            Log.error("MetricContentQueue", "add", "Add error: " + ex);
            ex.printStackTrace();
        }
        finally
        {
            // The output stream is closed on both the success and failure paths; a close error is
            // ignored and does not change the return value.
            if(os!=null)
            {
                try
                {
                    os.close();
                    os = null;
                }
                catch(IOException ex){}
            }
        }
        
        return 0;
    }

    private static boolean isPlainFileName(String fileName)
    {
        // Rejects a name containing either kind of slash, so a name like "a/b" cannot place the
        // file outside /metrics/content/.
        return fileName.indexOf('/') < 0 && fileName.indexOf('\\') < 0;
    }

    /**
     * Uploads queued content files one by one. Returns 1 when all are sent or the folder was just
     * created, -2 when the pen was used within the last minute, and 0 when a send fails or an I/O
     * error occurs. Files sent before a stop are already deleted, so a later call resumes with the
     * rest.
     */
    public int clean()
    {
        try
        {
            //If no existing folder, create a new one
            if(!localStorage.exists("/metrics/content/"))
            {
                // A fresh folder holds no files, so there is nothing to upload and the call counts
                // as done.
                localStorage.createDir("/metrics/content/");
                
                return 1;
            }
            
            // Each listed name is joined to the folder path before it is opened.
            Enumeration metricFileList = localStorage.list("/metrics/content/", "*", false);
            
            while(metricFileList.hasMoreElements())
            {
                //If pen is in used, stop cleaning immediately.
                if(InactivityTimer.getIdleTime()<60*1000)
                {
                    Log.info("MetricContentQueue", "clean", "Cancel cleaning - pen is in used");
                    
                    // Checked before every file, so a long clean stops as soon as idle time drops
                    // under 60 000 ms.
                    return -2;
                }
                
                String fileName = (String) metricFileList.nextElement();
                
                String filePath = "/metrics/content/" + fileName;
                
                // With no catch in this inner block, an IOException from opening or reading a file
                // goes to the outer catch and ends the whole clean with 0, after the finally
                // closes the stream.
                InputStream is = null;
                
                try
                {
                    is = localStorage.openInputStream(filePath);
                    
                    DataInputStream dis = new DataInputStream(is);
                    
                    // DataInputStream does not buffer, so after the path is read the raw stream is
                    // positioned at the content and is sent as is.
                    String path = dis.readUTF();
                    
                    // sendData gets the rest of the raw stream, which is the content that add
                    // wrote after the path.
                    if(cloudService.sendData(path, is))
                    {
                        is.close();
                        
                        is = null;
                        
                        // The stream is closed and nulled first, so the file is not open when
                        // deleted and the finally block skips a second close.
                        localStorage.delete(filePath);
                    }
                    else
                    {
                        //Failed to clean, cancel immediately
                        return 0;
                    }
                }
                finally
                {
                    if(is!=null)
                    {
                        try
                        {
                            is.close();
                            is = null;
                        }
                        catch(IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
            
            Log.info("MetricContentQueue", "clean", "Clean done");
            
            return 1;
        }
        catch(IOException ex)
        {
            Log.error("MetricContentQueue", "clean", "Clean error: " + ex);
            ex.printStackTrace();
        }
        
        return 0;
    }
    
    /**
     * Holds the S3 credentials and bucket name for the content uploads; the queue name and SQS
     * credentials are returned as null.
     */
    private class ContentAWSSettings extends AmazonSettings
    {
        private Properties props;
        
        public ContentAWSSettings()
        {
            try
            {
                props = PropertyFile.load("/data_aws.props");
            }
            catch (IOException e)
            {
                Log.warn("ContentAWSSettings", "<init>", "Can't load '/data_aws.props': " + e);
                props = new Properties();
            }
        }
        
        public Credentials getS3Credentials() throws IOException,ServiceException
        {
            String sModTime = props.getProperty("credMod");
            
            long credModTime;
            try 
            {
                // A missing or non-numeric credMod makes parseLong throw, so credModTime becomes 0
                // and the age check compares the internal time against 0.
                credModTime = Long.parseLong(sModTime);
            }
            catch (NumberFormatException e)
            {
                Log.error("ContentAWSSettings", "getS3Credentials", "Error parsing sModTime: " + e);
                credModTime = 0;
            }
            
            long currentTime = SystemConfig.getInternalTime();
            // Credentials are reused for at most 59 minutes. With credMod at 1 000 000 and the
            // internal time at 4 600 000, the difference of 3 600 000 exceeds 3 540 000, so new
            // credentials are fetched.
            long invalidatedMillis = 59*60*1000;
            if (currentTime-credModTime > invalidatedMillis)
            {
                SessionCredentials creds = LSService.requestDataCredentials();
                props.setProperty("credAccessKeyId", creds.getAccessKeyId());
                props.setProperty("credSecretKey", creds.getSecretKey());
                props.setProperty("credToken", creds.getSessionToken());
                // The time is read again rather than reusing currentTime, so it marks when the new
                // credentials were obtained.
                props.setProperty("credMod", ""+SystemConfig.getInternalTime());
                try
                {
                    // A failed store is only logged: the fresh credentials are still returned and
                    // remain in this object's props for later calls.
                    PropertyFile.store(props, "/data_aws.props");
                }
                catch (IOException e)
                {
                    Log.error("ContentAWSSettings", "getS3Credentials", "Error storing credentials: " + e);
                }

                 
                return creds;
            }
            else
            {
                // Within the 59-minute window the cached strings are returned as stored, without
                // contacting the service.
                String accessKeyId = props.getProperty("credAccessKeyId");
                String secretKey = props.getProperty("credSecretKey");
                String token = props.getProperty("credToken");
                return new SessionCredentials(accessKeyId, secretKey, token);
            }
        }
        
        public Credentials getSQSCredentials() throws IOException
        {
            // SQS is not used here
            return null;
        }

        public String getS3BucketName()
        {
            // The bucket depends on which marker the server name holds, tested in the order -test,
            // -qa, -stage; a name with none of them gets the default bucket.
            String server = SystemConfig.getInstance().getStringValue("net.lsserver");
            
            String s3Bucket;
            if(server.indexOf("-test")>=0)
            {
                s3Bucket = "lspencrashdumpdev";
            }
            else if(server.indexOf("-qa")>=0)
            {
                s3Bucket = "lspencrashdumpqa";
            }
            else if(server.indexOf("-stage")>=0)
            {
                s3Bucket = "lspencrashdumpstage";
            }
            else 
            {
                s3Bucket = "lspencrashdump";
            }
            
            return s3Bucket;  
        }

        public String getQueueName()
        {
            return null;
        }
    }
}
