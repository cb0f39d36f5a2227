/*
 * Metric records, each a set of newline-separated key=value lines, are turned into XML metric
 * elements and appended to files kept by MetricFiles, then sent file by file as messages through
 * an AmazonService. A single instance is built by init from the pen serial and firmware numbers,
 * and getInstance returns null until init has run. add writes to the active file, starting a new
 * file once the current one reaches 8000 and refusing once 16 files exist. clean sends files only
 * while the pen has been idle long enough, and the listener callbacks call removeFile after a send
 * completes. SQS credentials are cached in a properties file and refreshed once they are older
 * than 59 minutes.
 */
package com.belravan.transport.io;

import com.belravan.configuration.SystemConfig;
import com.belravan.ext.amazonaws.auth.Credentials;
import com.belravan.ext.amazonaws.auth.SessionCredentials;
import com.belravan.ext.amazonaws.sqs.SQSException;
import com.belravan.ext.amazonaws.util.Strings;
import com.belravan.ext.util.Log;
import com.belravan.ext.util.Properties;
import com.belravan.penlet.Penlet;
import com.belravan.transport.net.AmazonService;
import com.belravan.transport.net.AmazonSettings;
import com.belravan.transport.net.CloudService;
import com.belravan.transport.net.CloudServiceListener;
import com.belravan.transport.net.LSService;
import com.belravan.transport.net.exceptions.ServiceException;
import com.belravan.transport.system.SystemSettings;
import com.belravan.util.InactivityTimer;
import com.belravan.util.PenId;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class MetricQueue extends Queue implements CloudServiceListener {
	
	/**
	 * Assigned only by init, and replaced on every later init call.
	 */
	private static MetricQueue instance;

	private long penId;
	private String fwVersion;
	
	private CloudService cloudService;
	
	private MetricFiles metricFiles;
	
	/**
	 * True only while clean is looping over extra files, so that a concurrent clean returns -1 at
	 * once instead of waiting on lock.
	 */
	private boolean cleaning;
	/**
	 * Serializes clean calls, while add and cleanCurrent also synchronize on the instance itself.
	 */
	private final Object lock = new Object();

	private MetricQueue(String penSerial, String fwRevisionNum) {
		this.penId = PenId.toId(penSerial);
		this.fwVersion = fwRevisionNum;
		
		// Passing this registers the queue as the listener, so send outcomes come back through
		// onSentMessage and onSentMessageError.
		cloudService = new AmazonService(new MetricsAWSSettings(), false, this);
		metricFiles = new MetricFiles();
		cleaning = false;
	}
	
	public static void init(Penlet penlet) {
		
		SystemConfig systemConfiguration = penlet.getContext().getSystemConfiguration();
		// For example, version number 2 and revision 7 give the firmware string "2_7".
		instance = new MetricQueue(systemConfiguration.getPenSerial(),     
		                           systemConfiguration.getFirmwareVersionNumber() + "_" +
		                           systemConfiguration.getFirmwareRevision());
	}
	
	public static MetricQueue getInstance() {
		return instance;
	}
	
	/**
	 * Lines separated by "\n" become attributes of one metric element, and the last line needs no
	 * trailing newline. For example, "a=1\nb=2" sets a="1" and b="2". A line without "=" is skipped.
	 */
	private XMLElement parseMetric(String metric) {
		XMLElement xMetric = new XMLElement();
		xMetric.setName("metric");
		
		int pos = 0;
		int pos2 = metric.indexOf("\n", pos);
		// Each pass parses the text between pos and the next newline, and the text after the last
		// newline is parsed after the loop. For "a=1\nb=2", pos2 is 3, so "a=1" is parsed, pos
		// becomes 4 and pos2 -1, and "b=2" is parsed afterwards.
		while (pos2 > 0) {
			Property prop = parseProperty(metric.substring(pos, pos2));
			if (prop != null) {
				xMetric.setAttribute(prop.key, prop.value);
			}
			
			pos = pos2 + 1;
			pos2 = metric.indexOf("\n", pos);
		}
		
		Property prop = parseProperty(metric.substring(pos,  metric.length()));
		if (prop != null) {
			xMetric.setAttribute(prop.key, prop.value);
		}
		
		return xMetric;
	}
	
	private Property parseProperty(String property) {
		
		// The split is at the first "=", so "k=a=b" gives key "k" and value "a=b", and "=x" gives
		// an empty key.
		int pos = property.indexOf("=");
		if (pos < 0) {
			return null;
		}
		
		String key = property.substring(0, pos);
		String value = property.substring(pos + 1);
		
		return new Property(key, value);
	}
	
	private void removeMetricFile() {
		metricFiles.removeFile();
	}
	
	//CloudServiceListener
	public void onSentMessage() {
		removeMetricFile();
		
	}

	public void onSentMessageError(Throwable error) {
		// Only these two error types drop the file, so after any other error the file stays and is
		// sent again on a later clean.
		if (error instanceof SQSException || error instanceof OutOfMemoryError) {
			removeMetricFile();
		}
		
	}

	public void onSentData(String path) {

		
	}

	public void onSentDataError(String path, Throwable error) {
		

	}

	/**
	 * Returns 0 when the item is not a String or the write fails, -2 when 16 or more files exist,
	 * -1 when written while more than one file is waiting, and 1 when written while only one file
	 * exists.
	 */
	public synchronized int add(Object item) {

		if (!(item instanceof String)) {
			return 0;
		}
		
		Writer writer = null;
		String metricStr = (String)item;
		try {
			// Checked before isFull, so a new file is never added once 16 already exist.
			if (isOverflow()) {
				Log.info("MetricQueue", "add", "Overflow!");
				return -2;
			}
			
			if (isFull()) {
				// A full file gets a new file before this metric is written, not after.
				metricFiles.addFile();
			}
			
			int code = 1;
			// Counted after addFile, so the metric that triggers a new file already returns -1.
			if (metricFiles.countFile() > 1) {
				code = -1;
			}
			
			Log.info("MetricQueue", "add", "Add metric to: " + metricFiles.getActiveFilePath());
		
		    XMLElement xMetric = parseMetric(metricStr);
			// These are set after parsing, so a "test" or "time" key in the metric text is
			// overwritten.
			xMetric.setAttribute("test",  SystemSettings.isTestMetric()? "1" : "0");
			xMetric.setAttribute("time", Strings.getISO8601Date());

			// ISO-8859-1 matches the encoding that XMLElement.toString(InputStream) uses when
			// reading the file back into a message.
			writer = new OutputStreamWriter(metricFiles.openMetricOutputStream(), "ISO-8859-1");
			writer.write(xMetric.toString());
			
			writer.flush();
			return code;
		} catch (IOException e) {
			Log.error("MetricQueue", "add", "Add metric error: " + e);
			e.printStackTrace();
			
			return 0;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					;
				}
			}
		}
	}
	
	private boolean isOverflow() {
		return (metricFiles.countFile() >= 16);
	}

	
	/**
	 * Returns -1 when another clean is looping, 0 when an idle check or send fails, and 1 when the
	 * final file succeeds. The loop ends only when countFile drops, which happens through
	 * removeMetricFile.
	 */
	public int clean() {
		if (cleaning) {
			return -1;
		}
		
		synchronized (lock) {
			cleaning = true;
			
			while (metricFiles.countFile() > 1) {
				if (!cleanCurrent()) {
					// cleaning is reset on every exit path, or every later call would return -1.
					cleaning = false;
					return 0;
				}
			}
			
			cleaning = false;
			
			return cleanCurrent()? 1 : 0;
		}
	}
	
	private synchronized boolean cleanCurrent() {
		// The pen must report a getIdleTime of at least 60000, otherwise cleaning stops and clean
		// returns 0.
		if (InactivityTimer.getIdleTime() < 60000) {
			Log.info("MetricQueue", "cleanCurrent", "Cancel cleaning - pen is in used");
			return false;
		}
		
		InputStream metricInputStream = null;
		try {
			// When no file is available, the entry is removed and true is returned, so clean's
			// loop still advances.
			if (metricFiles.isAvailable()) {
				Log.info("MetricQueue", "cleanCurrent", "Sending metric file: " + metricFiles.getActiveFilePath());
				
				metricInputStream = metricFiles.openMetricInputStream();
				
				MetricsMessage message = new MetricsMessage(metricInputStream);
				// The file's first-attempt value is carried into the firstAttemptSend attribute of
				// the envelope.
				message.setFirstAttempt(metricFiles.getFirstAttempt());
				
				// The result of sendMessage becomes the result here, and the finally block closes
				// the stream once it returns.
				return cloudService.sendMessage(message);
			} else {
				if (metricInputStream != null) {
					metricInputStream.close();
				}
				metricInputStream = null;
				
				removeMetricFile();
				return true;
			}

		} catch (IOException e) {
			Log.error("MetricQueue", "cleanCurrent", "Error sending metric file: " + e);
			return false;
		} finally {
			if (metricInputStream != null) {
				try {
					metricInputStream.close();
				} catch (IOException e2) {
					;
				}
			}
		}
	}
	
	public boolean isFull() {
		try {
			// An IOException counts as not full, so add keeps writing to the current file.
			return metricFiles.getCurrentMetricSize() >= 8000;
		} catch (IOException e) {
			Log.error("MetricQueue", "isFull", "Check full error: " + e);
			return false;
		}
	}
	
	private class Property {
		private String key;
		private String value;
		
		public Property(String key, String value) {
			this.key = key;
			this.value = value;
		}
		
		public String toString() {
			return key + "=" + value;
		}
	}
	
	/**
	 * Wraps an open metric file, and its toString puts the raw file contents inside a metrics
	 * element carrying the pen id, firmware string and first-attempt value.
	 */
	private class MetricsMessage {
		private InputStream metricInputStream;
		private String firstAttempt;
		
		public MetricsMessage(InputStream metricInputStream) {
			this.metricInputStream = metricInputStream;
		}
		
		public void setFirstAttempt(String firstAttempt) {
			this.firstAttempt = firstAttempt;
		}
		
		public String toString() {
			
			XMLElement xmetrics = new XMLElement();
			xmetrics.setName("metrics");
			
			xmetrics.setAttribute("version", "1.0");
			xmetrics.setAttribute("device",  "Sky pen");
			xmetrics.setAttribute("unique_id",  penId + "");
			xmetrics.setAttribute("fw_version", fwVersion);
			xmetrics.setAttribute("firstAttemptSend", firstAttempt);
			xmetrics.setAttribute("token", "");
			
			return xmetrics.toString(metricInputStream);
		}
	}
	
	/**
	 * Supplies the queue name "datametrics" and no S3 bucket or S3 credentials, and keeps SQS
	 * credentials in "/metrics_aws.props".
	 */
	private class MetricsAWSSettings extends AmazonSettings {
		private Properties props;
		
		public MetricsAWSSettings() {
			try {
				// A missing file loads as empty, and a load error also falls back to empty, so
				// credMod is absent and the first request fetches new credentials.
				props = PropertyFile.load("/metrics_aws.props");
			} catch (IOException e) {
				Log.error("MetricsAWSSettings", "<init>", "Can't load '/metrics_aws.props': " + e);
				props = new Properties();
			}
		}
		
		public String getQueueName() {
			return "datametrics";
		}

		public String getS3BucketName() {
			return null;
		}

		public Credentials getSQSCredentials() throws IOException, ServiceException {
			String sModTime = props.getProperty("credMod");
			if (sModTime == null) {
				sModTime = "0";
			}
			
			// A missing or unparsable credMod counts as time 0, which makes the cached credentials
			// look as old as the current time.
			long modTime = 0;
			try {
				modTime = Long.parseLong(sModTime);
			} catch (NumberFormatException e) {
				Log.error("MetricsAWSSettings", "getSQSCredentials", "Error parsing sModTime: " + e);
			}
			
			long currentTime = SystemConfig.getInternalTime();
			// The limit is 59*60*1000 = 3,540,000. For example, with credMod 1,000,000 and a
			// current time of 4,600,000, the difference of 3,600,000 exceeds the limit, so new
			// credentials are requested.
			if (currentTime - modTime > 59*60*1000) {
				SessionCredentials credentials = LSService.requestMetricCredentials();
				
				props.setProperty("credAccessKeyId", credentials.getAccessKeyId());
				props.setProperty("credSecretKey", credentials.getSecretKey());
				props.setProperty("credToken", credentials.getSessionToken());
				// The stored time is read again after the request rather than reusing currentTime.
				props.setProperty("credMod", SystemConfig.getInternalTime() + "");
				
				try {
					// A save failure is only logged, and the new credentials are still returned.
					PropertyFile.store(props, "/metrics_aws.props");
				} catch (IOException e) {
					Log.error("MetricsAWSSettings", "getSQSCredentials", "Error saving properties: " + e);
				}
				
				return credentials;
			} else {
				// Within the limit, the values saved by the last refresh are returned without
				// contacting the service.
				String accessKeyId = props.getProperty("credAccessKeyId");
				String secretKey = props.getProperty("credSecretKey");
				String token = props.getProperty("credToken");
				
				return new SessionCredentials(accessKeyId, secretKey, token);
			}
		}

		public Credentials getS3Credentials() throws IOException, ServiceException {
			return null;
		}		
	}
}
