/*
 * Keeps one account's cloud data in its own SQLite file and mirrors the device and bond lists in
 * memory. The constructor opens the database, loads devices and bond records, resolves the default
 * device from the t_misc "default_device" key, and writes the resolved serial back. Message,
 * notification and misc calls go straight to the database through queryTable, insertRow, updateRow
 * and deleteRows, which all use the handle opened in the constructor. The default device's imei
 * and iccid are fetched over HTTP into shared preferences by fetchImeiIccid. getDefaultDevice can
 * later copy them onto the device object.
 */
package com.car.cloud;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.car.cloud.BondRecord;
import com.car.cloud.CloudFeedItem;
import com.car.cloud.CloudMessage;
import com.car.cloud.DeviceInfo;
import com.car.control.CarControlApplication;
import com.car.control.share.Attachment;
import com.car.control.util.CommandSender;
import com.car.devicestate.PlayStateNotifier;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudSession {

    /**
     * Shared by getMessage and loadMessages. Readers look columns up by name, so the order here
     * does not matter.
     */
    private static final String[] MESSAGE_COLUMNS = new String[]{"_id", "f_msgindex", "f_from", "f_to",
            "f_content", "f_sendtime", "f_msgtype", "f_download", "f_sentdone"};
    /**
     * Leaves out f_imei and f_iccid, so loadDevices never fills imei or iccid from the table.
     */
    private static final String[] DEVICE_COLUMNS = new String[]{"f_serialnum", "f_bondupdatetime", "f_firmware",
            "f_manufacturer", "f_moduletype", "f_nickname", "f_status", "f_flag"};
    private static final String[] USER_COLUMNS = new String[]{"f_unionid", "f_bondupdatetime",
            "f_nickname", "f_headimageurl", "f_status"};
    private static final String[] NOTIFICATION_COLUMNS = new String[]{"_id", "type", "info", "sn",
            "text", "time", "flag" };
    private static final String[] MISC_COLUMNS = new String[]{"misc_key", "misc_value"};
    private Context context;
    private String account;
    private SQLiteDatabase db;
    /**
     * The live list handed out by getDevices and scanned by updateDeviceState. setDevices replaces
     * it whole.
     */
    private ArrayList<DeviceInfo> devices;
    private ArrayList<BondRecord> bondRecords;
    /**
     * Resolved from devices by the constructor and by setDevices. setDefaultDevice stores whatever
     * object it is given, and null means no device.
     */
    private DeviceInfo defaultDevice = null;

    public CloudSession(Context ctx, String acc) {
        context = ctx;
        account = acc;

        // The file name is the hex MD5 of the account plus a suffix, such as 32 hex characters
        // followed by "_cloudmsg.db", so each account gets its own database. Opening it runs
        // CloudStorageHelper.onCreate or onUpgrade when needed.
        CloudStorageHelper sh = new CloudStorageHelper(context, md5(account) + "_cloudmsg.db");
        db = sh.getWritableDatabase();

        // 加载设备信息和绑定关系
        devices = loadDevices();
        // Both lists must be loaded before the default lookup below, which scans devices.
        bondRecords = loadBondRecords();

        // 读取选中的默认设备
        String defaultSerialNum = getMisc("default_device");
        // Only saved serials longer than 8 characters are searched. A missing row (null) or the ""
        // written when there were no devices goes straight to the first-device fallback.
        if (defaultSerialNum != null && defaultSerialNum.length() > 8) {
            Iterator<DeviceInfo> iter = devices.iterator();
            while (iter.hasNext()) {
                DeviceInfo d = iter.next();
                if (defaultSerialNum.equals(d.serialNum)) {
                    defaultDevice = d;
                    break;
                }
            }
        }

        // 如果当前记录的默认设备无效, 则选中第一个
        if (defaultDevice == null && devices != null && devices.size() > 0) {
            defaultDevice = devices.get(0);
        }

        // 检查当前设备的imei/iccid
        if (defaultDevice != null && (defaultDevice.imei.isEmpty() || defaultDevice.iccid.isEmpty())) {
            // Asynchronous: the result lands in shared preferences, not on this object.
            fetchImeiIccid(defaultDevice.serialNum);
        }

        String newDefaultSerialNum = defaultDevice != null ? defaultDevice.serialNum : "";
        // Writes back the resolved serial, replacing a stale saved one, or "" when there are no
        // devices.
        putMisc("default_device", newDefaultSerialNum);
    }

    public void close() {
        if (db != null) {
            db.close();
        }
    }

    /**
     * When the default device has no iccid, copies imei and iccid from the preferences that
     * fetchImeiIccid writes. This happens only if the stored serial matches. For example, with
     * default serial "A" and a stored currentDeviceSn of "B", nothing is copied and the device is
     * returned as it was.
     */
    public DeviceInfo getDefaultDevice() {
        Log.e("devlog",  "getDefaultDevice=1");
        if (defaultDevice != null && defaultDevice.iccid.isEmpty()) {
            Log.e("devlog",  "getDefaultDevice=2");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String sn = prefs.getString("currentDeviceSn", "");
            if (defaultDevice.serialNum.equals(sn)) {
                defaultDevice.imei = prefs.getString("currentDeviceImei", "");
                defaultDevice.iccid = prefs.getString("currentDeviceIccid", "");
                Log.e("devlog",  "getDefaultDevice=3 iccid=" + defaultDevice.iccid);
            }
        }
        return defaultDevice;
    }

    /**
     * Saves the choice at once. Passing null stores "", which the next constructor treats as no
     * choice and replaces with the first device.
     */
    public void setDefaultDevice(DeviceInfo d) {
        defaultDevice = d;
        String sn = defaultDevice != null ? defaultDevice.serialNum : "";
        putMisc("default_device", sn);

        // 检查当前设备的imei/iccid
        if (d != null && (d.imei.isEmpty() || d.iccid.isEmpty())) {
            fetchImeiIccid(d.serialNum);
        }
    }

    public String getAccount() { return account; }

    public ArrayList<DeviceInfo> getDevices() { return devices; }

    /**
     * Replaces the list and all t_device rows. It then keeps the previous default if its serial is
     * in the new list, and otherwise falls back to the first device.
     */
    public void setDevices(ArrayList<DeviceInfo> d) {
        devices = d;

        // 更新存储
        // The new default is chosen in a local and set once: the bond list arrives on the socket
        // thread while the UI reads the default device.
        DeviceInfo chosen = null;
        deleteAllDevices();
        saveDevices(devices);

        // 设置默认设备
        String defaultSerialNum = getMisc("default_device");
        // With no saved serial, the first device becomes the default, or none if the list is
        // empty.
        if (defaultSerialNum == null || defaultSerialNum.equals("")) {
            if (devices.size() > 0) {
                chosen = devices.get(0);
            }
        } else {
            Iterator<DeviceInfo> iter = devices.iterator();
            while (iter.hasNext()) {
                DeviceInfo tmp = iter.next();
                if (defaultSerialNum.equals(tmp.serialNum)) {
                    chosen = tmp;
                    break;
                }
            }
        }
        // If the saved serial is not in the new list, the first device is used. An empty list
        // leaves the default null.
        if (chosen == null && devices.size() > 0) {
            chosen = devices.get(0);
        }
        defaultDevice = chosen;

        // 检查当前设备的imei/iccid
        if (defaultDevice != null && (defaultDevice.imei.isEmpty() || defaultDevice.iccid.isEmpty())) {
            fetchImeiIccid(defaultDevice.serialNum);
        }

        String newDefaultSerialNum = defaultDevice != null ? defaultDevice.serialNum : "";
        putMisc("default_device", newDefaultSerialNum);
    }

    public ArrayList<BondRecord> getBondRecords() { return bondRecords; }

    /**
     * Replaces every t_user row with the given list, in list order.
     */
    public void setBondRecords(ArrayList<BondRecord> b) {
        // 更新存储
        bondRecords = b;
        deleteAllBondRecords();
        saveBondRecords(bondRecords);
    }

    /**
     * Returns the number of rows changed, which is 0 when no message has that id.
     */
    public int updateSentDone(long id, int sentdone) {
        ContentValues cv = new ContentValues();
        cv.put("f_sentdone", sentdone);
        return updateRow("t_msg", cv, "_id=" + id, null);
    }

    /**
     * Stores the new row id on m and returns it. The id is -1 when the insert fails or there is no
     * database.
     */
    public long insertMessage(CloudMessage m) {
        // 插入一条新纪录
        ContentValues cv = new ContentValues();
        cv.put("f_msgindex", m.msgId);
        cv.put("f_from", m.from);
        cv.put("f_to", m.to);
        cv.put("f_content", m.content);
        cv.put("f_sendtime", m.time);
        cv.put("f_msgtype", m.type);
        cv.put("f_download", m.download);
        cv.put("f_sentdone", m.sentDone);
        m.id = insertRow("t_msg", cv);
        return m.id;
    }

    /**
     * Removes the whole conversation with peer, both sent and received.
     */
    public int deleteMessagesForPeer(String peer) {
        return deleteRows("t_msg", "f_from=? OR f_to=?", new String[]{peer, peer});
    }

    public int updateMessageContent(long id, String newContent) {
        ContentValues cv = new ContentValues();
        cv.put("f_content", newContent);
        return updateRow("t_msg", cv, "_id=" + id, null);
    }

    public int deleteMessage(long id) {
        return deleteRows("t_msg", "_id=" + id, null);
    }

    /**
     * Changes only the in-memory status of the first device with that serial. The t_device row
     * keeps its old status until setDevices saves the list again.
     */
    public void updateDeviceState(String serialnum, int status) {
        Iterator<DeviceInfo> iter = devices.iterator();
        while (iter.hasNext()) {
            DeviceInfo d = iter.next();
            if (d.serialNum.equals(serialnum)) {
                d.status = status;
                break;
            }
        }
    }

    /**
     * Returns null when no row has that id.
     */
    public CloudMessage getMessage(long id) {
        CloudMessage m = null;

        Cursor c = queryTable("t_msg", MESSAGE_COLUMNS,
                "_id=" + id, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                m = readMessage(c);
            }
            c.close();
        }
        return m;
    }

    public int deleteMessagesByType(String msgtype) {
        return deleteRows("t_msg", "f_msgtype=?", new String[]{msgtype});
    }

    /**
     * Returns one page of messages of a type, newest first, optionally limited to one peer as
     * sender or receiver. beforeTime -1 means no upper bound. Otherwise only messages sent
     * strictly before it are returned. For example, beforeTime 1000 and count 20 give the 20
     * newest messages with f_sendtime below 1000.
     */
    public ArrayList<CloudMessage> loadMessages(String owner, long beforeTime, int count, String msgtype) {
        ArrayList<CloudMessage> messages = new ArrayList<>();

        Cursor c;
        if (owner != null) {
            // LIMIT rides on the order-by string because queryTable has no separate limit
            // argument. For example, count 20 becomes "f_sendtime DESC LIMIT 20".
            c = queryTable("t_msg", MESSAGE_COLUMNS,
                    "(f_from=? OR f_to=?) AND f_msgtype=?" + (beforeTime == -1 ? "" : " AND f_sendtime<" + beforeTime),
                    new String[]{owner, owner, msgtype}, "f_sendtime DESC LIMIT " + count);
        }
        else {
            c = queryTable("t_msg", MESSAGE_COLUMNS,
                    "f_msgtype=?" + (beforeTime == -1 ? "" : " AND f_sendtime<" + beforeTime),
                    new String[]{msgtype}, "f_sendtime DESC LIMIT " + count);
        }

        if (c != null) {
            if (c.moveToFirst()) {
                // Column indexes are looked up once per page rather than once per row.
                int _id = c.getColumnIndex("_id");
                int from = c.getColumnIndex("f_from");
                int to = c.getColumnIndex("f_to");
                int msgIndex = c.getColumnIndex("f_msgindex");
                int content = c.getColumnIndex("f_content");
                int sendtime = c.getColumnIndex("f_sendtime");
                int msgtypeIndex = c.getColumnIndex("f_msgtype");
                int download = c.getColumnIndex("f_download");
                int sentdone = c.getColumnIndex("f_sentdone");

                do {
                    CloudMessage m = new CloudMessage();
                    m.id = c.getLong(_id);
                    m.from = c.getString(from);
                    m.to = c.getString(to);
                    m.msgId = c.getLong(msgIndex);
                    m.content = c.getString(content);
                    m.time = c.getLong(sendtime);
                    m.type = c.getString(msgtypeIndex);
                    m.download = c.getString(download);
                    m.sentDone = c.getInt(sentdone);

                    // Forum message content is JSON whose fields fill the extra message fields.
                    // The row's send time is overwritten by the JSON "time", which becomes 0 if
                    // that key is absent.
                    if (m.type.equals("forum")) {
                        try {
                            JSONObject json = new JSONObject(m.content);
                            m.commentId = json.optLong("commentid");
                            m.forumId = json.optLong("forumid");
                            m.postId = json.optLong("postid");
                            m.unionId = json.optString("uid");
                            m.subject = json.optString("subject");
                            m.author = json.optString("author");
                            m.authorImg = json.optString("authorimg");
                            m.authorId = json.optLong("authorid");
                            m.msg = json.optString("msg");
                            m.thumbUrl = json.optString("thumburl");
                            m.at = json.optLong("at");
                            m.atAuthor = json.optString("atauthor");
                            m.time = json.optLong("time");
                            JSONArray atts = json.optJSONArray("atts");
                            if (atts != null) {
                                int i = 0;
                                while (i < atts.length()) {
                                    // getJSONObject throws on an entry that is not an object,
                                    // which ends the loop through the catch below. Attachments
                                    // already added stay on the message.
                                    JSONObject jsonAtt = atts.getJSONObject(i);
                                    Attachment att = Attachment.fromJson(jsonAtt);
                                    if (att != null) {
                                        m.attachments.add(att);
                                    }
                                    ++i;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    messages.add(m);
                } while (c.moveToNext());
            }
            c.close();
        }

        return messages;
    }

    /**
     * Deletes by note.id, which insertNotification or getNotificationsByType set.
     */
    public  int deleteNotification(CloudFeedItem note){
        return deleteRows("t_notification", "_id=" + note.id, null);
    }

    /**
     * Field names differ from the columns: messageId goes to info, serviceName to sn, and forumId
     * to flag. getNotificationsByType reads them back with the same mapping.
     */
    public long insertNotification(CloudFeedItem note) {

        ContentValues cv = new ContentValues();

        cv.put("type", note.type);
        cv.put("info", note.messageId);
        cv.put("sn", note.serviceName);
        cv.put("text", note.text);
        cv.put("time", note.time);
        cv.put("flag", note.forumId);

        note.id = insertRow("t_notification", cv);
        return note.id;
    }

    public int deleteNotificationsByType(int type){
        return deleteRows("t_notification", "type=" + type, null);
    }

    /**
     * Reads every notification and groups them by type. Each list keeps the cursor's row order. An
     * empty table gives an empty map, and types without rows have no key.
     */
    @SuppressLint("UseSparseArrays")
    public Map<Integer, List<CloudFeedItem>> getNotificationsByType(){

        Map<Integer, List<CloudFeedItem>> map = new HashMap<>();

        Cursor c = queryTable("t_notification", NOTIFICATION_COLUMNS, null, null, null);
        if (c != null){
            if (c.moveToFirst()){
                int _id = c.getColumnIndex("_id");
                int _type = c.getColumnIndex("type");
                int _info = c.getColumnIndex("info");
                int _sn = c.getColumnIndex("sn");
                int _text = c.getColumnIndex("text");
                int _time = c.getColumnIndex("time");
                int _flag = c.getColumnIndex("flag");

                do {
                    CloudFeedItem note = new CloudFeedItem();

                    note.id = c.getLong(_id);
                    note.type = c.getInt(_type);
                    note.messageId = c.getLong(_info);
                    note.serviceName = c.getString(_sn);
                    note.text = c.getString(_text);
                    note.time = c.getLong(_time);
                    note.forumId = c.getLong(_flag);

                    List<CloudFeedItem> list = map.get(note.type);
                    if(list == null){
                        list = new ArrayList<>();
                        map.put(note.type, list);
                    }
                    list.add(note);
                }
                while(c.moveToNext());
            }
            c.close();
        }
        return map;
    }

    /**
     * Returns null when the key has no row.
     */
    public String getMisc(String key) {
        String tmp = null;

        Cursor c = queryTable("t_misc", MISC_COLUMNS, "misc_key=?", new String[]{key}, null);
        if (c != null) {
            if (c.moveToFirst()){
                tmp = c.getString(c.getColumnIndex("misc_value"));
            }
            c.close();
        }
        return tmp;
    }

    /**
     * Upsert: first updates the value of an existing key. Only when no row changed does it insert
     * a new row that includes the key. Returns true on an update, or when the insert returns a
     * positive row id.
     */
    public boolean putMisc(String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put("misc_value", value);
        if (updateRow("t_misc", cv, "misc_key=?", new String[]{key}) > 0){
            return true;
        }
        cv.put("misc_key", key);
        return insertRow("t_misc", cv) > 0;
    }

    /**
     * Inserts every device in one transaction and does not clear the table first, so setDevices
     * deletes all rows before calling it. A duplicate serial breaks the primary key, so SQLite's
     * insert returns -1 and that device is skipped. imei and iccid are not written.
     */
    public void saveDevices(ArrayList<DeviceInfo> devices) {
        SQLiteDatabase d = getDatabase();
        if (d == null) {
            return;
        }
        d.beginTransaction();

        Iterator<DeviceInfo> iter = devices.iterator();
        while (iter.hasNext()) {
            DeviceInfo info = iter.next();

            ContentValues cv = new ContentValues();
            cv.put("f_serialnum", info.serialNum);
            cv.put("f_bondupdatetime", info.time);
            cv.put("f_firmware", info.firmware);
            cv.put("f_manufacturer", info.manufacturer);
            cv.put("f_moduletype", info.moduleType);
            cv.put("f_nickname", info.nickname);
            cv.put("f_status", info.status);
            cv.put("f_flag", info.flags);

            d.insert("t_device", null, cv);
        }

        d.setTransactionSuccessful();
        d.endTransaction();
    }

    /**
     * Bulk version of insertMessage: one transaction, and each message gets its new row id.
     */
    public void saveMessages(ArrayList<CloudMessage> msgs) {
        SQLiteDatabase d = getDatabase();
        if (d == null) {
            return;
        }
        d.beginTransaction();

        Iterator<CloudMessage> iter = msgs.iterator();
        while (iter.hasNext()) {
            CloudMessage m = iter.next();

            ContentValues cv = new ContentValues();
            cv.put("f_msgindex", m.msgId);
            cv.put("f_from", m.from);
            cv.put("f_to", m.to);
            cv.put("f_content", m.content);
            cv.put("f_sendtime", m.time);
            cv.put("f_msgtype", m.type);
            cv.put("f_download", m.download);
            cv.put("f_sentdone", m.sentDone);

            m.id = d.insert("t_msg", null, cv);
        }

        d.setTransactionSuccessful();
        d.endTransaction();
    }

    // --------------------------------------------- 内部方法 --------------------------------------
    private String md5(String s) {
        String ret;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = null;
            md.update(s.getBytes());
            digest = md.digest();
            ret = toHex(digest);
        }
        catch (NoSuchAlgorithmException e) {
            ret = String.valueOf(s.hashCode());
        }
        return ret;
    }

    private String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        int len = data.length;
        int i = 0;
        while (i < len) {
            // Masking with 0xFF stops negative bytes from sign-extending. For example, byte -1
            // becomes "ff", and byte 10 becomes "a", which is padded to "0a", so 16 digest bytes
            // give 32 characters.
            String s = Integer.toHexString(0xFF & data[i]);
            if (s.length() == 1) {
                sb.append('0');
            }
            sb.append(s);
            ++i;
        }
        return sb.toString();
    }

    /**
     * Returns null only when there is no database, which is why callers null-check the cursor.
     * orderBy may also carry a LIMIT clause.
     */
    private Cursor queryTable(String table, String[] columns, String selection, String[] params, String orderBy) {
        Cursor c = null;
        SQLiteDatabase d = getDatabase();
        if (d == null) {
            return c;
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table);
        return builder.query(d, columns, selection, params, null, null, orderBy);
    }

    /**
     * Returns -1 without a database, the same value SQLite's insert returns on failure.
     */
    private long insertRow(String table, ContentValues cv) {
        SQLiteDatabase d = getDatabase();
        if (d == null) {
            return -1L;
        }
        return d.insert(table, null, cv);
    }

    private int updateRow(String table, ContentValues cv, String selection, String[] params) {
        SQLiteDatabase d = getDatabase();
        if (d == null) {
            return 0;
        }
        return d.update(table, cv, selection, params);
    }

    private int deleteRows(String table, String selection, String[] params) {
        SQLiteDatabase d = getDatabase();
        if (d == null) {
            return 0;
        }
        return d.delete(table, selection, params);
    }

    /**
     * Same column mapping and forum parsing as the loadMessages loop. The cursor must already be
     * on a row.
     */
    private CloudMessage readMessage(Cursor c) {
        CloudMessage m = new CloudMessage();

        int _id = c.getColumnIndex("_id");
        int from = c.getColumnIndex("f_from");
        int to = c.getColumnIndex("f_to");
        int msgIndex = c.getColumnIndex("f_msgindex");
        int content = c.getColumnIndex("f_content");
        int sendtime = c.getColumnIndex("f_sendtime");
        int msgtype = c.getColumnIndex("f_msgtype");
        int download = c.getColumnIndex("f_download");
        int sentdone = c.getColumnIndex("f_sentdone");

        m.id = c.getLong(_id);
        m.from = c.getString(from);
        m.to = c.getString(to);
        m.msgId = c.getLong(msgIndex);
        m.content = c.getString(content);
        m.time = c.getLong(sendtime);
        m.type = c.getString(msgtype);
        m.download = c.getString(download);
        m.sentDone = c.getInt(sentdone);

        if (m.type.equals("forum")) {
            try {
                JSONObject json = new JSONObject(m.content);
                m.commentId = json.optLong("commentid");
                m.forumId = json.optLong("forumid");
                m.postId = json.optLong("postid");
                m.unionId = json.optString("uid");
                m.subject = json.optString("subject");
                m.author = json.optString("author");
                m.authorImg = json.optString("authorimg");
                m.authorId = json.optLong("authorid");
                m.msg = json.optString("msg");
                m.thumbUrl = json.optString("thumburl");
                m.at = json.optLong("at");
                m.atAuthor = json.optString("atauthor");
                m.time = json.optLong("time");
                JSONArray atts = json.optJSONArray("atts");
                if (atts != null) {
                    int i = 0;
                    while (i < atts.length()) {
                        JSONObject jsonAtt = atts.getJSONObject(i);
                        Attachment att = Attachment.fromJson(jsonAtt);
                        if (att != null) {
                            m.attachments.add(att);
                        }
                        ++i;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return m;
    }

    private SQLiteDatabase getDatabase() { return db; }

    /**
     * Rows come back in ascending f_bondupdatetime order, so the first-device fallback used
     * elsewhere is the first row in that order.
     */
    private ArrayList<DeviceInfo> loadDevices() {
        ArrayList<DeviceInfo> deviceList = new ArrayList<>();

        Cursor c = queryTable("t_device", DEVICE_COLUMNS, null, null, "f_bondupdatetime ASC");
        if (c != null) {
            if (c.moveToFirst()) {
                int serialnum = c.getColumnIndex("f_serialnum");
                int nick = c.getColumnIndex("f_nickname");
                int firmware = c.getColumnIndex("f_firmware");
                int manu = c.getColumnIndex("f_manufacturer");
                int moduletype = c.getColumnIndex("f_moduletype");
                int status = c.getColumnIndex("f_status");
                int bondupdate = c.getColumnIndex("f_bondupdatetime");
                int flag = c.getColumnIndex("f_flag");

                do {
                    DeviceInfo d = new DeviceInfo();
                    d.serialNum = c.getString(serialnum);
                    d.nickname = c.getString(nick);
                    d.firmware = c.getString(firmware);
                    d.manufacturer = c.getString(manu);
                    d.moduleType = c.getString(moduletype);
                    d.status = c.getInt(status);
                    d.time = c.getLong(bondupdate);
                    d.flags = c.getInt(flag);
                    deviceList.add(d);

                } while (c.moveToNext());
            }
            c.close();
        }
        return deviceList;
    }

    private int deleteAllDevices() {
        return deleteRows("t_device", null, null);
    }

    /**
     * f_unionid is read into b.id and f_status into b.state, matching what saveBondRecords writes.
     */
    private ArrayList<BondRecord> loadBondRecords() {
        ArrayList<BondRecord> bondlist = new ArrayList<>();

        Cursor c = queryTable("t_user", USER_COLUMNS, null, null, "f_bondupdatetime ASC");
        if (c != null) {
            if (c.moveToFirst()) {
                int unionid = c.getColumnIndex("f_unionid");
                int nick = c.getColumnIndex("f_nickname");
                int headimg = c.getColumnIndex("f_headimageurl");
                int status = c.getColumnIndex("f_status");
                int updateTime = c.getColumnIndex("f_bondupdatetime");

                do {
                    BondRecord b = new BondRecord();
                    b.id = c.getString(unionid);
                    b.nickname = c.getString(nick);
                    b.headImageUrl = c.getString(headimg);
                    b.state = c.getInt(status);
                    b.time = c.getLong(updateTime);
                    bondlist.add(b);

                } while (c.moveToNext());
            }
            c.close();
        }
        return bondlist;
    }

    /**
     * Inserts in one transaction. The caller clears t_user first, and a duplicate unionid fails
     * its insert and is skipped.
     */
    private void saveBondRecords(ArrayList<BondRecord> list) {
        SQLiteDatabase d = getDatabase();
        if (d == null) {
            return;
        }
        d.beginTransaction();

        Iterator<BondRecord> iter = list.iterator();
        while (iter.hasNext()) {
            BondRecord b = iter.next();

            ContentValues cv = new ContentValues();
            cv.put("f_unionid", b.id);
            cv.put("f_bondupdatetime", b.time);
            cv.put("f_nickname", b.nickname);
            cv.put("f_headimageurl", b.headImageUrl);
            cv.put("f_status", b.state);

            d.insert("t_user", null, cv);
        }

        d.setTransactionSuccessful();
        d.endTransaction();
    }

    private int deleteAllBondRecords() {
        return deleteRows("t_user", null, null);
    }

    /**
     * Static and asynchronous. It requests the device record for the serial and reads "datacard"
     * as the iccid and "imei" as the imei. Both must be non-empty, or nothing is stored. The
     * serial is saved with them so that getDefaultDevice copies the values only onto the matching
     * device.
     */
    public static void fetchImeiIccid(final String sn) {
        String url = "https://api.service.example/datacard/device?sn=" + sn;
        CommandSender.getInstance().httpGet(url, new CommandSender.HttpCallback() {
            @Override
            public void onHttpResponse(String result) {
                Log.i("CarSvc_CloudStorage", "result = " + result);
                // A null result stores nothing and sends no notification.
                if (result == null) {
                    return;
                }

                try {
                    JSONObject json = new JSONObject(result);
                    String iccid = json.optString("datacard");
                    String imei = json.optString("imei");
                    if (iccid.isEmpty() || imei.isEmpty()) {
                        Log.e("CarSvc_CloudStorage", "failed to fetchImeiIccidAsync: " + sn);
                        return;
                    }

                    // 写入SharedPreferences存储
                    Context ctx = CarControlApplication.getInstance();
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("currentDeviceSn", sn);
                    editor.putString("currentDeviceImei", imei);
                    editor.putString("currentDeviceIccid", iccid);
                    // commit writes synchronously, so the values are in preferences before
                    // listeners are notified below.
                    editor.commit();

                    // 在主线程发送通知
                    final Handler handle = new Handler(Looper.getMainLooper());
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            PlayStateNotifier.getInstance().notifyChanged();
                        }
                    };
                    handle.post(r);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
