/*
 * Holds the header fields shared by every analytics event and converts them to and from a flat
 * JSON object. An instance starts empty, as a copy of another, from six header values, or from
 * JSON through initWithJSONObject; toJSONObject and getBaseJsonObject write the same keys. uniqId
 * is derived from deviceId, triggerTime and a random number: it is generated when it is missing on
 * read or write, and setDeviceId and setTriggerTime generate a new one. One Random is shared by
 * all instances and used under its own lock.
 */
package com.gartalix.sdk.acanalyticssdk.event;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class EventBase implements IAppEvent {
    public final static String TAG = "EventBase";
    private final static Random RANDOM = new Random();

    /*
     字段	类型	是否必填	描述
     appId	string	必填	应用编号
     tenantId	string	非必填（默认“”）	开发者编号
     deviceId	string	必填	设备编号
     appVersion	string	必填	设备软件版本号
     appPlatform	string	必填	Android/iOS
     triggerTime	long	非必填	当前请求的请求时间
     */
    public String eventTypeName = "EventBase";
    protected String appId; //应用编号
    protected String tenantId; //租户编号
    protected String deviceId; //设备编号
    protected String appVersion; //应用版本号
    protected String appChannel; //渠道
    protected String appPlatform; //应用平台 android 或者 ios
    /**
     * The copy constructor treats zero as unset.
     */
    protected long triggerTime;
    /**
     * Short hex id from to16BitMd5; null or empty means it has not been generated yet.
     */
    protected String uniqId;
    protected String userId;
    public EventBase()
    {
    }
    /**
     * The new object's fields start null or zero, so skipping null sources amounts to a plain
     * copy; eventTypeName is not copied and keeps its default.
     */
    public EventBase(EventBase event)
    {
        if (event.appId != null)
            appId = event.appId;
        if (event.tenantId != null)
            tenantId = event.tenantId;
        if (event.deviceId != null)
            deviceId = event.deviceId;
        if (event.appVersion != null)
            appVersion = event.appVersion;
        if (event.appChannel != null)
            appChannel = event.appChannel;
        if (event.appPlatform != null)
            appPlatform = event.appPlatform;
        if (event.triggerTime != 0)
            triggerTime = event.triggerTime;
        if (event.uniqId != null)
            uniqId = event.uniqId;
        if (event.userId != null)
            userId = event.userId;
    }
    public EventBase(String appId, String tenantId, String deviceId, String appVersion, String appChannel, String appPlatform)
    {
        this.appId = appId;
        this.tenantId = tenantId;
        this.deviceId = deviceId;
        this.appVersion = appVersion;
        this.appChannel = appChannel;
        this.appPlatform = appPlatform;
    }

    @Override
    public void initWithJSONObject(JSONObject json) throws Exception
    {
        // getString throws when appId, deviceId, appVersion or appPlatform is absent, so those
        // four are required, while tenantId and userId fall back to an empty string.
        this.appId = json.getString("appId");
        this.tenantId = json.optString("tenantId");
        this.deviceId = json.getString("deviceId");
        this.appVersion = json.getString("appVersion");
        this.appPlatform = json.getString("appPlatform");
        this.userId = json.optString("userId", "");
        // The three optional fields ignore any failure and keep their current values, which are 0
        // and null on a fresh object.
        try {
            this.triggerTime = json.getLong("triggerTime");
        }catch (Exception e){}
        try {
            this.uniqId = json.getString("uniqId");
        }catch (Exception e){}
        try {
            this.appChannel = json.getString("appChannel");
        }catch (Exception e){}

        // Runs last so that the generated id uses the deviceId and triggerTime just read.
        if (isStringEmpty(this.uniqId))
        {
            refreshUniqId();
        }
    }

    public JSONObject getBaseJsonObject(){
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            // org.json's put removes a key whose value is null, so unset String fields are left
            // out rather than written as null; userId goes through getSafeString and is always
            // present.
            jsonObject.put("appId", appId);
            jsonObject.put("tenantId", tenantId);
            jsonObject.put("deviceId", deviceId);
            jsonObject.put("appVersion", appVersion);
            jsonObject.put("appChannel", appChannel);
            jsonObject.put("appPlatform", appPlatform);
            jsonObject.put("triggerTime", triggerTime);
            // Serializing generates the id when it is missing, so this call can change the object.
            if (isStringEmpty(uniqId))
            {
                refreshUniqId();
            }
            jsonObject.put("uniqId", uniqId);
            jsonObject.put("userId", getSafeString(userId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
    @Override
    public JSONObject toJSONObject(){
        return getBaseJsonObject();
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        // A new device invalidates the id, so a fresh one is drawn, and any value set earlier
        // through setUniqId is lost.
        refreshUniqId();
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAppChannel() {
        return appChannel;
    }

    public void setAppChannel(String appChannel) {
        this.appChannel = appChannel;
    }

    public String getAppPlatform() {
        return appPlatform;
    }

    public void setAppPlatform(String appPlatform) {
        this.appPlatform = appPlatform;
    }

    public void setUserId(String userId) {
        this.userId = getSafeString(userId);
    }

    public void setEventTypeName(String eventTypeName) {
        this.eventTypeName = eventTypeName;
    }


    public void setTriggerTime(long triggerTime) {
        this.triggerTime = triggerTime;
        // This refreshes the id just as setDeviceId does, so setUniqId must come after this call
        // if a fixed id is to be kept.
        refreshUniqId();
    }

    public String getEventTypeName() {
        return eventTypeName;
    }

    public long getTriggerTime() {
        return triggerTime;
    }

    public String getUserId() {
        return userId;
    }

    public String getUniqId() {
        return uniqId;
    }

    public void setUniqId(String uniqId) {
        this.uniqId = uniqId;
    }

    private void refreshUniqId()
    {
        // Concatenates left to right as text, e.g. deviceId abc, triggerTime 1000 and random 42
        // give abc100042; the random part makes ids differ even when device and time are the same.
        uniqId = to16BitMd5(getSafeString(deviceId) + triggerTime + getRandomNumber());
    }
    private static int getRandomNumber() {
        // nextInt(Integer.MAX_VALUE) yields a value from 0 up to MAX_VALUE - 1.
        synchronized (RANDOM) {
            return RANDOM.nextInt(Integer.MAX_VALUE);
        }
    }

    private static String to16BitMd5(String content) {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Without MD5 available, the id falls back to a random decimal string.
            return String.valueOf(Math.abs(getRandomNumber()));
        }
        md5.reset();
        md5.update(content.getBytes());
        byte[] messageDigest = md5.digest();
        StringBuilder hexString = new StringBuilder();
        for (byte bb : messageDigest) {
            int temp = (bb & 0xff);
            if (temp < 0x10) {
                hexString.append("0");
            }
            hexString.append(Integer.toHexString(temp));
        }
        // A 16-byte digest gives 32 hex digits, and characters 8 to 23 are kept, e.g.
        // 0123456789abcdef0123456789abcdef becomes 89abcdef01234567.
        if (hexString.length() >= 24) {
            return hexString.substring(8, 24);
        } else {
            return hexString.toString();
        }
    }

    private static String getSafeString(String content)
    {
        return content == null ? "" : content;
    }

    private static boolean isStringEmpty(String string)
    {
        return (string == null || string.length() == 0);
    }
}
