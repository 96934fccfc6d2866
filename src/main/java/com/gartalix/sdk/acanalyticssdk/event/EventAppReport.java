/*
 * Builds and serializes one analytics upload batch. A batch is either created fresh through
 * createBaseEvent from header values or rebuilt from a JSON object by initWithJSONObject. Events
 * then join it through the addEvent overloads, and toJSONObject writes the header fields and the
 * five event arrays into one flat JSON object. The header is an EventBase, so serializing the
 * batch can also give the header a newly generated uniqId.
 */
package com.gartalix.sdk.acanalyticssdk.event;

import com.gartalix.sdk.acanalyticssdk.analytics.LogUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One upload batch: a shared EventBase header plus one list per event type. Only
 * initWithJSONObject and createBaseEvent create the lists. An object from the public constructor has
 * null lists, so every addEvent overload needs initWithJSONObject to have run first.
 */
public class EventAppReport implements IAppEvent {
    public final static String TAG = "EventAppReport";
    private EventBase baseEvent;
    private ArrayList<EventStartup> appStartupLogs;
    private ArrayList<EventPage> appPageLogs;
    private ArrayList<EventCustom> appEventLogs;
    private ArrayList<EventUsage> appUsageLogs;
    private ArrayList<EventError> appErrorLogs;

    public EventAppReport(){}
    /**
     * Reachable only through createBaseEvent; it passes the six header values straight to
     * EventBase and starts all five lists empty, so addEvent works at once.
     */
    private EventAppReport(String appId, String tenantId, String deviceId, String appVersion, String appChannel, String appPlatform)
    {
        baseEvent = new EventBase(appId,  tenantId,  deviceId,  appVersion,  appChannel,  appPlatform);
        appStartupLogs = new ArrayList<>();
        appPageLogs = new ArrayList<>();
        appEventLogs = new ArrayList<>();
        appUsageLogs = new ArrayList<>();
        appErrorLogs = new ArrayList<>();
    }
    public static EventAppReport createBaseEvent(String appId, String tenantId, String deviceId, String appVersion, String appChannel, String appPlatform)
    {
        return new EventAppReport(appId,  tenantId,  deviceId,  appVersion,  appChannel,  appPlatform);
    }

    @Override
    public void initWithJSONObject(JSONObject json) throws Exception
    {
        // The header is read from the same top-level object that holds the arrays, and EventBase
        // throws if a required header key such as appId is missing, before any list is touched.
        baseEvent = new EventBase();
        baseEvent.initWithJSONObject(json);

        // Each list is replaced rather than appended to, so earlier contents are discarded, and a
        // missing key leaves that list empty; an exception inside a later loop leaves the lists
        // before it rebuilt and those after it as they were.
        appStartupLogs = new ArrayList<>();
        if (json.has("appStartupLogs")) {
            JSONArray jsonArray = json.getJSONArray("appStartupLogs");
            for (int i = 0, length = jsonArray.length(); i < length; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                EventStartup event = new EventStartup();
                event.initWithJSONObject(jsonObject);
                // add(i, event) appends here, because i always equals the current size, so the
                // JSON order is kept.
                appStartupLogs.add(i, event);
            }
        }

        appPageLogs = new ArrayList<>();
        if (json.has("appPageLogs")) {
            JSONArray jsonArray = json.getJSONArray("appPageLogs");
            for (int i = 0, length = jsonArray.length(); i < length; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                EventPage event = new EventPage();
                event.initWithJSONObject(jsonObject);
                appPageLogs.add(i, event);
            }
        }

        appEventLogs = new ArrayList<>();
        if (json.has("appEventLogs")) {
            JSONArray jsonArray = json.getJSONArray("appEventLogs");
            for (int i = 0, length = jsonArray.length(); i < length; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                EventCustom event = new EventCustom();
                event.initWithJSONObject(jsonObject);
                appEventLogs.add(i, event);
            }
        }

        appUsageLogs = new ArrayList<>();
        if (json.has("appUsageLogs")) {
            JSONArray jsonArray = json.getJSONArray("appUsageLogs");
            for (int i = 0, length = jsonArray.length(); i < length; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                EventUsage event = new EventUsage();
                event.initWithJSONObject(jsonObject);
                appUsageLogs.add(i, event);
            }
        }

        appErrorLogs = new ArrayList<>();
        if (json.has("appErrorLogs")) {
            JSONArray jsonArray = json.getJSONArray("appErrorLogs");
            for (int i = 0, length = jsonArray.length(); i < length; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                EventError event = new EventError();
                event.initWithJSONObject(jsonObject);
                appErrorLogs.add(i, event);
            }
        }

    }

    @Override
    public JSONObject toJSONObject() {
        // Header keys from EventBase sit at the top level beside the arrays; baseEvent must be
        // non-null here.
        JSONObject jsonObject = baseEvent.toJSONObject();
        try {
            // A null list leaves its key out, while an empty list writes an empty array.
            if (appStartupLogs != null)
            {
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < appStartupLogs.size(); i++) {
                    EventStartup appStartupLog = appStartupLogs.get(i);
                    jsonArray.put(appStartupLog.toJSONObject());
                }
                jsonObject.put("appStartupLogs", jsonArray);
            }
            if (appPageLogs != null)
            {
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < appPageLogs.size(); i++) {
                    EventPage appPageLog = appPageLogs.get(i);
                    jsonArray.put(appPageLog.toJSONObject());
                }
                jsonObject.put("appPageLogs", jsonArray);
            }
            if (appEventLogs != null)
            {
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < appEventLogs.size(); i++) {
                    EventCustom appEventLog = appEventLogs.get(i);
                    jsonArray.put(appEventLog.toJSONObject());
                }
                jsonObject.put("appEventLogs", jsonArray);
            }
            if (appUsageLogs != null)
            {
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < appUsageLogs.size(); i++) {
                    EventUsage appUsageLog = appUsageLogs.get(i);
                    jsonArray.put(appUsageLog.toJSONObject());
                }
                jsonObject.put("appUsageLogs", jsonArray);
            }
            if (appErrorLogs != null)
            {
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < appErrorLogs.size(); i++) {
                    EventError appErrorLog = appErrorLogs.get(i);
                    jsonArray.put(appErrorLog.toJSONObject());
                }
                jsonObject.put("appErrorLogs", jsonArray);
            }
        }
        catch (Exception e)
        {
            // A failure while building one array is logged, and the partly filled object is still
            // returned without that array or any that follow it.
            LogUtils.oe("EventAppReport toJSONObject", e);
            e.printStackTrace();
        }
        return jsonObject;

    }

    /**
     * Dispatches on the runtime type and takes the first instanceof match in this order; only this
     * overload merges repeated page events, because an argument whose static type is EventPage
     * binds to addEvent(EventPage), which just appends.
     */
    public void addEvent(EventBase event)
    {
        if (event instanceof EventStartup)
        {
            appStartupLogs.add((EventStartup)event);
        }
        else if (event instanceof EventCustom){
            appEventLogs.add((EventCustom)event);
        }
        else if (event instanceof EventPage)
        {
            // Only the newest entry is compared, so A, B, A stays three entries, while A, B, B'
            // with B' equal to B becomes A, B', keeping the latest object in the same position.
            int index = appPageLogs.size() - 1;
            if (index >= 0)
            {
                EventPage lastPageEvent = appPageLogs.get(index);
                EventPage curPageEvent = (EventPage)event;
                // an identical consecutive page event replaces the last one
                if (lastPageEvent.equals(curPageEvent))
                {
                    appPageLogs.remove(index);
                    appPageLogs.add(index, curPageEvent);
                    return;
                }
            }
            appPageLogs.add((EventPage)event);
        }
        else if (event instanceof EventUsage)
        {
            appUsageLogs.add((EventUsage)event);
        }
        else if (event instanceof EventError)
        {
            appErrorLogs.add((EventError)event);
        }
        else
        {
            // Events of any other type are dropped after logging.
            LogUtils.o("event type is unknown");
        }
    }

    public void addEvent(EventStartup event)
    {
        appStartupLogs.add(event);
    }

    public void addEvent(EventCustom event)
    {
        appEventLogs.add(event);
    }

    public void addEvent(EventPage event)
    {
        appPageLogs.add(event);
    }

    public void addEvent(EventUsage event)
    {
        appUsageLogs.add(event);
    }

    public void addEvent(EventError event)
    {
        appErrorLogs.add(event);
    }

    /**
     * Merges another batch only when both headers carry the same appId; the host's appId must be
     * non-null, and the other report's header is otherwise discarded.
     */
    public void addEvent(EventAppReport event)
    {
        String appId = event.getBaseEvent().getAppId();
        if (!getBaseEvent().getAppId().equals(appId)) {
            LogUtils.o("add Event has wrong appId as hostEvent");
            return;
        }

        // Each of the other report's lists is appended after this one's in its own order, with no
        // page merging; the other report must have non-null lists, and the same event objects then
        // belong to both reports.
        appErrorLogs.addAll(event.appErrorLogs);
        appEventLogs.addAll(event.appEventLogs);
        appPageLogs.addAll(event.appPageLogs);
        appStartupLogs.addAll(event.appStartupLogs);
        appUsageLogs.addAll(event.appUsageLogs);
    }

    public EventBase getBaseEvent() {
        return baseEvent;
    }

    /**
     * Replaces the header that toJSONObject serializes and that addEvent(EventAppReport) uses for
     * its appId check.
     */
    public void setBaseEvent(EventBase baseEvent) {
        this.baseEvent = baseEvent;
    }
}
