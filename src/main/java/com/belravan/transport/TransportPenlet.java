/*
 * Reads each request's leading UTF type in onRequest and hands the rest to a metric, settings-sync
 * or log-setting request object. It replies with that request's int result packed into four bytes.
 * activateApp builds the services in dependency order: storage, then logging and system settings,
 * then the two queues.
 */
package com.belravan.transport;

import com.belravan.event.RequestListener;
import com.belravan.ext.util.Log;
import com.belravan.penlet.Penlet;
import com.belravan.penlet.PenletStateChangeException;
import com.belravan.transport.debug.Logging;
import com.belravan.transport.io.MetricContentQueue;
import com.belravan.transport.io.MetricQueue;
import com.belravan.transport.io.StorageManager;
import com.belravan.transport.request.MetricRequest;
import com.belravan.transport.request.SettingSyncRequest;
import com.belravan.transport.request.TransportSettingRequest;
import com.belravan.transport.system.SystemSettings;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class TransportPenlet extends Penlet implements RequestListener
{
    public TransportPenlet() 
    {
    }

    public void initApp() throws PenletStateChangeException 
    {
        // Hands the penlet's logger to Log so later Log calls write through it.
        Log.setLogger(logger);
        
        context.setProperty("com.belravan.io.http.dontChunk", Boolean.TRUE);
    }

    public void activateApp(int mode, Object [] initializationData) 
    {
        // Storage is set up first because the content queue built below fetches local storage from
        // StorageManager in its constructor.
        StorageManager.init(this);
        
        Logging.init();
        
        SystemSettings.init(this);
        
        MetricQueue.init(this);
        
        // The metric queue is passed as the content queue's service listener, which is why
        // MetricQueue.init comes first.
        MetricContentQueue.init(MetricQueue.getInstance());
    }

    public void deactivateApp(int options) 
    {
        
    }

    public void destroyApp() 
    {
        
    }

    public byte[] onRequest(byte[] data) 
    {
        try
        {
            // Stays 0 when metrics are disabled or the type is unknown, so those requests still
            // get a four-byte zero reply.
            int code = 0;
            
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
    
            String type = dis.readUTF();
            
            Log.info("TransportPenlet", "onRequest", "type=" + type);
            
            if ("metric".equals(type))
            {
                // check for metric event
                if (SystemSettings.isEnableMetric())
                {
                    String metricName = dis.readUTF();
                    
                    byte[] contentData = null;
                    
                    // Whatever follows the metric name is optional content; with nothing left,
                    // contentData stays null.
                    if(dis.available()>0)
                    {
                        contentData  = new byte[dis.available()];
                        dis.read(contentData);
                        Log.info("TransportPenlet", "onRequest", "Received metric : " + metricName + " , content size : " + contentData.length);
                    }
                    else
                    {
                        Log.info("TransportPenlet", "onRequest", "Received metric : " + metricName);
                    }
                
                    MetricRequest request = new MetricRequest(this, metricName, contentData);
                    
                    code = request.performRequest();
                }
            }
            else if ("syncSettings".equals(type))
            {
                SettingSyncRequest request = new SettingSyncRequest(this);
                    
                code = request.performRequest();
            }
            else if ("@changeLogSettings".equals(type))
            {
                // The stream is passed on already positioned after the type, so the request reads
                // its own payload from there.
                TransportSettingRequest request = new TransportSettingRequest(dis);
                
                code = request.performRequest();
            }
            else
            {
                Log.error("TransportPenlet", "onRequest", "Unsupported type : " + type);
            }
            
            return toBytes(code);
        }
        catch (IOException ioe)
        {
            Log.error("TransportPenlet", "onRequest", "Transport Error: " + ioe);
        }  
        
        // Reached only when an IOException is caught above; the caller then gets null instead of a
        // code.
        return null;
    }
    
    /**
     * Packs the int highest byte first: 1 gives {0,0,0,1} and -2 gives {-1,-1,-1,-2}.
     */
    private static byte[] toBytes(int data) 
    {
        byte[] toReturn = new byte[4];
        toReturn[0] = (byte) (data >> 24);
        toReturn[1] = (byte) (data >> 16);
        toReturn[2] = (byte) (data >> 8);
        toReturn[3] = (byte) data;
        return toReturn;
    }
}
