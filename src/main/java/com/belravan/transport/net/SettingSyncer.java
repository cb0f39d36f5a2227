/*
 * Runs a one-shot background sync of settings with a remote service. start() refuses to launch
 * while another instance is syncing, and execute() calls sync() only when settings sync is enabled
 * and the pen is registered. sync() builds a settings XML from each store returned by
 * KvsManager.getSyncKvs(), listing only keys changed since the stored last-sync time, and posts it
 * URL-encoded. It then hands the reply to updateSettings(), which writes back each server value
 * newer than the local one. A fully processed reply stores the current time as the new last-sync
 * time, so the next request covers only later changes.
 */
package com.belravan.transport.net;

import com.belravan.configuration.SystemConfig;
import com.belravan.datatype.ValueMetaData;
import com.belravan.datatype.basic.LongType;
import com.belravan.datatype.basic.TypeFactory;
import com.belravan.datatype.basic.ValueType;
import com.belravan.ext.io.Base64OutputStream;
import com.belravan.ext.util.Log;
import com.belravan.penlet.Penlet;
import com.belravan.penlet.PenletContext;
import com.belravan.storage.Kvs;
import com.belravan.storage.KvsManager;
import com.belravan.storage.SyncKvs;
import com.belravan.transport.io.XMLElement;
import com.belravan.transport.net.exceptions.InvalidSyncResponseException;
import com.belravan.transport.net.exceptions.SyncException;
import com.belravan.transport.net.exceptions.SyncFailureException;
import com.belravan.transport.system.BackgroundThread;
import com.belravan.transport.system.SystemSettings;
import com.belravan.util.PenId;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;

import nanoxml.XMLParseException;

import org.bouncycastle.util.encoders.Base64;

/*
 * Framework for finding deltas and applying them to the sync'ed data using a
 * naive algorithm
 */
public class SettingSyncer extends BackgroundThread {

    /**
     * Device identity sent as attributes of every request; the pen serial is turned into a numeric
     * id and kept as a decimal string.
     */
    private String fwVersion;
    private String penId;
    private PenletContext penletContext;
    /**
     * Used only for the lastSyncTime record; the settings themselves are read and written through
     * the stores from KvsManager.getSyncKvs().
     */
    private Kvs kvs;

    /**
     * Static, so it is shared by all instances: start() sets it and execute() clears it, so a
     * second syncer does not start while one is running.
     */
    private static boolean syncing = false;
    private static final String TAG = "SettingSyncer";

    public SettingSyncer(Penlet app) {
        super();
        penletContext = app.getContext();
        SystemConfig systemConfig = penletContext.getSystemConfiguration();
        fwVersion = systemConfig.getFirmwareVersionNumber();
        penId = Long.toString(PenId.toId(systemConfig.getPenSerial()));
        kvs = penletContext.getKvs();
    }

    // Get Minimum idle time (Override space)
    protected long getMinIdleTime() {
        return 5000;
    }

    public void start() {
        // A start while a sync is running is dropped, not queued.
        if (syncing)
            return;
        syncing = true;
        super.start();
    }

    protected int execute() {
        if (SystemSettings.isEnableSettingsSync() && SystemSettings.isPenRegistered())
            sync();
        // Cleared whether or not sync() ran, so a later start() can begin a new sync; execute()
        // returns 0 in every case.
        syncing = false;
        return 0;
    }

    private String getSyncURL() {
        SystemConfig sConf = SystemConfig.getInstance();
        String netLsServer = sConf.getStringValue("net.lsserver");
        StringBuffer buf = new StringBuffer();
        // The host comes from the net.lsserver config entry; the scheme is plain http and the path
        // is fixed.
        buf.append("http://").append(netLsServer).append(
                "/services/lssettingsservice/processSettings.xml");
        return buf.toString();
    }

    /**
     * @return last sync time in mill seconds
     */
    private long getLastSyncTime() {
        try {
            // The record is a LongType serialized by updateLastSyncTime(); a missing record or a
            // read error yields 0, so the next request includes every key whose timestamp is not
            // negative.
            byte[] bs = kvs.getBytes("lastSyncTime");
            if (bs != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(bs);
                LongType lastSyncTime = new LongType(0);
                lastSyncTime.read(bais);
                bais.close();
                return lastSyncTime.getValue();
            }
            Log.info(TAG, "getLastSyncTime", "lastSyncTime is null");
        } catch (IOException ioe) {
            Log.error(TAG, "getLastSyncTime", "Error get last sync time: " + ioe);
        }
        return 0;
    }

    private void updateLastSyncTime() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // A write error is only logged and the caller carries on as if the sync completed.
            LongType lastSyncTime = new LongType(System.currentTimeMillis());
            lastSyncTime.write(baos);
            baos.flush();
            kvs.putBytes("lastSyncTime", baos.toByteArray());
            baos.close();
            Log.info(TAG, "updateLastSyncTime", "Updated lastSyncTime to "
                    + lastSyncTime.toString());
        } catch (IOException ioe) {
            Log.error(TAG, "updateLastSyncTime", "Error update last sync time: " + ioe);
        }
    }

    // create XML format for sync data
    private XMLElement getSyncXml() throws IOException {
        long lastSyncTime = getLastSyncTime();
        Log.info(TAG, "getSyncXml", "LastSyncTime:" + lastSyncTime + ", currentTime:"
                + System.currentTimeMillis());

        XMLElement root = new XMLElement();
        root.setName("settings");
        // Seconds since the last sync, e.g. a last sync at 1,000,000 ms and now at 1,065,000 ms
        // gives 65; with no stored time this is the whole current epoch time in seconds.
        root.setAttribute("syncoffset", "" + ((System.currentTimeMillis() - lastSyncTime) / 1000));
        root.setAttribute("devicetype", "Sky pen");
        root.setAttribute("devicerevision", fwVersion);
        root.setAttribute("deviceid", penId);
        // One namespace element is added per sync store, even when none of its keys qualify.
        Enumeration e = KvsManager.getSyncKvs().elements();
        while (e.hasMoreElements()) {
            SyncKvs penletKvs = (SyncKvs) e.nextElement();

            XMLElement penletNode = new XMLElement();
            penletNode.setName("namespace");
            penletNode.setAttribute("name", penletKvs.getNamespace());
            root.addChild(penletNode);

            Enumeration keyEnum = penletKvs.getSyncKeys().elements();
            while (keyEnum.hasMoreElements()) {
                String key = (String) keyEnum.nextElement();
                try {
                    LongType timestamp = new LongType(0);
                    // timestamp is passed in to be filled, and its value is then used as the key's
                    // modification time for both the filter and modificationoffset.
                    ValueType value = penletKvs.get(key, timestamp);
                    if (value == null) {
                        Log.warn(TAG, "getSyncXml", "Not found value for '" + key + "'");
                        continue;
                    }

                    // Keys last changed before the previous sync are left out; a key changed
                    // exactly at lastSyncTime is still sent.
                    if (timestamp.getValue() < lastSyncTime) {
                        continue;
                    }
                    // The serialized value is Base64-encoded so it fits in an XML attribute;
                    // Base64 output is ASCII, so reading it as ISO-8859-1 keeps it byte for byte.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    OutputStream bos64 = new Base64OutputStream(baos);
                    value.write(bos64);
                    bos64.flush();
                    bos64.close();
                    String valueString = new String(baos.toByteArray(), "ISO-8859-1");

                    // The metadata takes the same serialize-then-Base64 path and goes in the meta
                    // attribute.
                    ValueMetaData metaData = penletKvs.loadMetaInfo(key).getValueMeta();
                    ByteArrayOutputStream metaBaos = new ByteArrayOutputStream();
                    OutputStream metaBos64 = new Base64OutputStream(metaBaos);
                    metaData.write(metaBos64);
                    metaBos64.flush();
                    metaBos64.close();
                    String metaString = new String(metaBaos.toByteArray(), "ISO-8859-1");

                    XMLElement attributeNode = new XMLElement();
                    attributeNode.setName("setting");
                    attributeNode.setAttribute("key", key);
                    attributeNode.setAttribute("value", valueString);
                    attributeNode.setAttribute("type", "device");
                    // Age of the local value in whole seconds, e.g. a change 90,500 ms ago gives
                    // 90.
                    attributeNode.setAttribute("modificationoffset", ""
                            + ((System.currentTimeMillis() - timestamp.getValue()) / 1000));
                    attributeNode.setAttribute("meta", metaString);
                    penletNode.addChild(attributeNode);
                } catch (IOException ioe) {
                    // A failing key is logged and skipped; the remaining keys and namespaces are
                    // still sent.
                    Log.error(TAG, "getSyncXml", "Error getting value for '" + key + "': "
                            + ioe);
                }
            }
        }
        return root;
    }

    /**
     * Linear search of the sync stores by namespace name; null when no store matches, which
     * updateSettings() treats as a namespace to skip.
     */
    private SyncKvs getPenletKvs(String namespaceName) throws IOException {
        Enumeration e = KvsManager.getSyncKvs().elements();
        while (e.hasMoreElements()) {
            SyncKvs kvs = (SyncKvs) e.nextElement();
            if (namespaceName.equals(kvs.getNamespace())) {
                return kvs;
            }
        }
        return null;
    }

    private String getErrorDetail(nanoxml.XMLElement errorResp) {
        // Reads errorDetail from the first child of the first child, so the error element must
        // hold at least two nested levels.
        nanoxml.XMLElement errorTag = (nanoxml.XMLElement) errorResp.getChildren().elementAt(0);
        nanoxml.XMLElement errorMsg = (nanoxml.XMLElement) errorTag.getChildren().elementAt(0);
        return (String) errorMsg.getAttribute("errorDetail");
    }

    private void updateSettings(String buf) throws IOException, SyncException {
        ByteArrayInputStream bais = new ByteArrayInputStream(buf.getBytes());
        InputStreamReader isr = new InputStreamReader(bais);
        nanoxml.XMLElement root = new nanoxml.XMLElement();
        root.parseFromReader(isr);

        // The reply must have settings as its root; any other root aborts before anything is
        // written.
        if (!root.getName().equals("settings")) {
            throw new InvalidSyncResponseException("Expect 'settings' tag, " + "actual tag: "
                    + root.getName());
        }

        Enumeration e = root.enumerateChildren();
        while (e.hasMoreElements()) {
            nanoxml.XMLElement namespaceNode = (nanoxml.XMLElement) e.nextElement();
            // A syncResponse child carries a server error, whose detail becomes the exception
            // message; settings already applied from earlier namespaces stay written.
            if (namespaceNode.getName().equals("syncResponse")) {
                throw new SyncFailureException(getErrorDetail(namespaceNode));
            }
            if (!namespaceNode.getName().equals("namespace")) {
                throw new InvalidSyncResponseException("Expect 'namespace'" + "tag , actual tag: "
                        + namespaceNode.getName());
            }
            String namespaceName = namespaceNode.getStringAttribute("name");
            // Namespaces with no name, or with a name no local sync store has, are skipped rather
            // than treated as errors.
            if (namespaceName == null || namespaceName.length() == 0) {
                continue;
            }
            Kvs kvs = getPenletKvs(namespaceName);
            if (kvs == null) {
                continue;
            }
            Enumeration kvsEnum = namespaceNode.enumerateChildren();
            while (kvsEnum.hasMoreElements()) {
                nanoxml.XMLElement setting = (nanoxml.XMLElement) kvsEnum.nextElement();
                if (!setting.getName().equals("setting")) {
                    throw new InvalidSyncResponseException("Expect 'setting' tag, "
                            + "actual tag: " + setting.getName());
                }
                String key = setting.getStringAttribute("key");
                String value = setting.getStringAttribute("value");
                // Seconds since the server-side change.
                long modificationOffset = Long.parseLong(setting
                        .getStringAttribute("modificationoffset"));
                LongType pcTimestamp = new LongType(0);
                try {
                    // If get throws, pcTimestamp stays 0 and the local value looks as old as the
                    // epoch, so the server value wins.
                    kvs.get(key, pcTimestamp);
                } catch (IOException ioe) {
                    Log.warn(TAG, "updateSettings", "Error getting time from " + "KVS: " + ioe);
                }
                // Both sides are ages in seconds and a smaller age is a more recent change: server
                // age 30 against local age 120 applies the server value, while equal ages keep the
                // local one.
                long now = System.currentTimeMillis();
                // apply the server value only if it is newer than the local one
                if (modificationOffset < (now - pcTimestamp.getValue()) / 1000) {
                    // Reverses getSyncXml(): the attribute is taken as ISO-8859-1 bytes,
                    // Base64-decoded, and TypeFactory.read rebuilds the typed value.
                    kvs.put(key, TypeFactory.read(new ByteArrayInputStream(Base64.decode(value
                            .getBytes("ISO-8859-1")))));
                    Log.info(TAG, "updateSettings", "Updated '" + key + "'");
                }
            }
        }

        // Reached only when every namespace was handled without an exception; any throw above
        // skips this, so the next request covers the same time window again.
        updateLastSyncTime();
    }

    private void sync() {
        // With no ready network nothing is sent and the stored last-sync time stays as it was.
        if (!Network.isReady()) {
            return;
        }
        // Declared outside the try so the parse-error handler can log the raw reply.
        StringBuffer response = new StringBuffer();
        try {

            Log.info(TAG, "sync", "SYNC settings start");

            XMLElement root = getSyncXml();

            String url = getSyncURL();
            Log.info(TAG, "sync", "LSSettingServiceUrl=" + url);

            // The whole XML goes in a single form field named xml, so its markup characters are
            // percent-encoded and spaces become +.
            String req = "xml=" + Strings.urlEncode(root.toString());
            Log.info(TAG, "sync", "REQ: " + root.toString());

            // response is passed in to receive the reply body, which is checked just below.
            LSService.doPost(url, req, response);

            // An empty reply counts as a failed sync, so the last-sync time is not advanced.
            if (response.length() == 0) {
                throw new SyncFailureException("Response is empty");
            }

            String respString = response.toString();
            Log.info(TAG, "sync", "RESP: " + respString);

            updateSettings(respString);

            Log.info(TAG, "sync", "Completed");
        } catch (XMLParseException xpe) {
            // These failures are only logged and sync() returns normally, so execute() still
            // clears syncing.
            Log.error(TAG, "sync", "Parse error: " + xpe + " buf=" + response);
            xpe.printStackTrace();
        } catch (IOException ioe) {
            Log.error(TAG, "sync", "I/O error: " + ioe);
            ioe.printStackTrace();
        } catch (SyncException se) {
            Log.error(TAG, "sync", "Sync error: " + se);
        }
    }
}
