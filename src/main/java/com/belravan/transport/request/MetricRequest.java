package com.belravan.transport.request;

import com.belravan.ext.util.Log;
import com.belravan.penlet.Penlet;
import com.belravan.transport.io.MetricContentQueue;
import com.belravan.transport.io.MetricQueue;
import com.belravan.transport.io.Queue;
import com.belravan.transport.system.BackgroundThread;
import com.belravan.transport.system.SystemSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The data for a metric request. If there is no content then the user
 * should call the constructor with the metric so that it can be
 * queued and clean the metric queue. If the request has content 
 * the content type and path are written ahead of the data and the
 * path is appended to the metric string.
 *
 *
 */
public class MetricRequest extends RequestHandler {

    /**
     * Shared by all instances, so a cleaner started by one request keeps others from starting one
     * until onCleaned clears the flag.
     */
    private static boolean metricsCleaning = false;
    private static boolean contentsCleaning = false;

    private String metricString;
    private DataInputStream content;
    private Queue metricQueue;
    private Queue contentQueue;

    // Listener for the MetricQueue cleaner.
    // onCleaned is called once the cleaner stops, also when
    // onPreClean returns false.
    private CleanListener metricCleanListener = new CleanListener() {
        // Clearing the flag lets the next cleanMetrics call start a cleaner.
        public void onCleaned() {
            metricsCleaning = false;
        }

        public boolean onPreClean() {
            return SystemSettings.isEnableMetric();
        }
    };

    // Listener for the MetricContentQueue cleaner.
    private CleanListener contentCleanListener = new CleanListener() {
        public void onCleaned() {
            contentsCleaning = false;
        }
        
        public boolean onPreClean() {
            return SystemSettings.isEnableMetric();
        }
    };
    
    public MetricRequest(Penlet penlet, String metric, byte[] data) {
        metricQueue = MetricQueue.getInstance();
        contentQueue = MetricContentQueue.getInstance();

        // A null metric leaves metricString null, or "type=" when there is content; text already
        // containing "type=" is kept as is, otherwise it is prefixed, so "pen" becomes "type=pen".
        if (metric == null && data != null) {
            metricString = "type=";
        } else if (metric != null) {
            if (metric.indexOf("type=") >= 0) {
                metricString = metric;
            } else {
                metricString = "type=" + metric;
            }
        }

        if (data != null) {
            try {
                // The path has the form <serial>/metrics/<type>/<GMT time>.dat.
                String type = getMetricType(metricString);
                String path = SystemSettings.getPenSerial() + "/metrics/" + type + "/"
                        + SystemSettings.getTime() + ".dat";

                // The path is appended so the queued metric string names the content file.
                metricString = metricString + "\npath=" + path;

                // Content layout is the UTF type, then the UTF path, then the raw bytes.
                ByteArrayOutputStream dbas = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(dbas);
                dos.writeUTF(type);
                dos.writeUTF(path);
                dos.write(data);
                dos.flush();

                this.content = new DataInputStream(new
                        ByteArrayInputStream(dbas.toByteArray()));
            } catch (IOException e) {
                // On failure content stays null, but metricString already carries the path.
                Log.error("RequestHandler", "<init>", "I/O error: " + e);
            }
        }
    }

    /**
     * Returns the text after "type=" up to the next newline or the end, so "type=pen\npath=x"
     * gives "pen".
     */
    private String getMetricType(String metricString) {
        String typeStr = "type=";
        int typeIndex = metricString.indexOf(typeStr);
        int endTypeIndex = metricString.indexOf("\n", typeIndex);
        if (endTypeIndex < 0) {
            endTypeIndex = metricString.length();
        }
        return metricString.substring(typeIndex + typeStr.length(), endTypeIndex);
    }

    /**
     * Add the request to the queues and start cleaning them when needed.
     */
    public int performRequest() {
        // Make sure metrics are allowed
        if (!SystemSettings.isEnableMetric()) {
            // Returns -3 when metrics are disabled; nothing is queued or cleaned.
            return -3;
        }

        int result;
        // With nothing to queue, the call only starts a content clean and reports 1.
        if (metricString == null && content == null) {
            cleanContents();
            result = 1;
        } else {
            // add metric and content (if there is any)
            if (content != null) {
                // Content is queued before the metric string.
                contentQueue.add(content);
                cleanContents();
            }

            // A result of -1 or -2 from the metric queue starts a clean and is still returned
            // unchanged.
            result = metricQueue.add(metricString);
            if (result == -1 
            || result == -2) {
                cleanMetrics();
            }
        }
        
        return result;
    }

    /*
     * Start a QueueCleaner with 1 min idle requirement.
     */
    private synchronized void cleanMetrics() {
        if (metricsCleaning == true) {
            return;
        }
        
        metricsCleaning = true;
        // With retry true, the cleaner restarts until clean returns 1; 60000 ms is one minute of
        // required idle time.
        new QueueCleaner(metricQueue, metricCleanListener, true, 
                60000L).start();
       
    }

    /*
     * Attempt to clean out old content files only if there is no other cleaner
     * currently running.  Start a QueueCleaner with 1 min idle requirement.
     */
    private synchronized void cleanContents() {
        if (contentsCleaning == true) {
            return;
        }

        contentsCleaning = true;
        new QueueCleaner(contentQueue, contentCleanListener, true, 
                60000L).start();
    }
}
