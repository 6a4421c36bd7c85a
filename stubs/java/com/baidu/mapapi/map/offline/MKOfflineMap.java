// Stand-in for the Baidu map SDK's MKOfflineMap in this project. The city catalogue comes from
// offline_cities.json beside this class (ver: the catalogue's version of each city's map). Downloads
// are simulated: one city at a time downloads (status 1) while the others started wait (2); a
// main-looper Handler raises its ratio by 10 every 500 ms, then marks it done (4) and starts the
// next waiting city. Every change is reported to the listener as TYPE_DOWNLOAD_UPDATE and kept in
// offline_maps.json in the files dir of the context given to SDKInitializer, so all MKOfflineMaps
// of that application share one queue, which a new process reads back. A done city whose saved
// version is older than the catalogue's has update = true.
package com.baidu.mapapi.map.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Downloads no map data, unlike the Baidu SDK's MKOfflineMap, which fetches offline maps over the
 * network; in this stub a city's ratio only rises on a main-looper timer, and its state is kept in
 * a JSON file in the app's files dir.
 */
public class MKOfflineMap {
    public static final int TYPE_DOWNLOAD_UPDATE = 0;
    public static final int TYPE_NEW_OFFLINE = 6;
    public static final int TYPE_VER_UPDATE = 4;
    private static final String TAG = "MKOfflineMap";
    private static final int STEP_RATIO = 10;
    private static final long STEP_MS = 500;

    private static ArrayList<MKOLSearchRecord> catalogue;
    private static final Map<Integer, JSONObject> cities = new HashMap<>();
    private static Context owner;
    private static final LinkedHashMap<Integer, MKOLUpdateElement> elements = new LinkedHashMap<>();
    private static MKOfflineMapListener listener;
    private static Handler handler;
    private static final Runnable STEP = MKOfflineMap::step;
    private MKOfflineMapListener mine;

    public void init(MKOfflineMapListener l) {
        Context context = SDKInitializer.getContext();
        if (context == null) {
            throw new IllegalStateException("SDKInitializer.initialize was not called");
        }
        if (catalogue == null) {
            loadCatalogue();
        }
        if (owner != context) {
            load(context);
        }
        listener = l;
        mine = l;
    }

    /** Lets go of this map's listener; the downloads go on and report to the next map's. */
    public void destroy() {
        if (listener == mine) {
            listener = null;
        }
    }

    public ArrayList<MKOLSearchRecord> getOfflineCityList() {
        return new ArrayList<>(catalogue);
    }

    public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
        return elements.isEmpty() ? null : new ArrayList<>(elements.values());
    }

    public MKOLUpdateElement getUpdateInfo(int cityID) {
        return elements.get(cityID);
    }

    public boolean start(int cityID) {
        MKOLUpdateElement e = elements.get(cityID);
        if (e == null) {
            if (!cities.containsKey(cityID)) {
                return false;
            }
            e = element(cityID);
            elements.put(cityID, e);
        } else if (e.status != 3) {
            return false;
        }
        enqueue(e);
        return true;
    }

    public boolean pause(int cityID) {
        MKOLUpdateElement e = elements.get(cityID);
        if (e == null || (e.status != 1 && e.status != 2)) {
            return false;
        }
        e.status = 3;
        changed(e);
        next();
        return true;
    }

    public boolean update(int cityID) {
        MKOLUpdateElement e = elements.get(cityID);
        if (e == null || e.status != 4 || !e.update) {
            return false;
        }
        e.ratio = 0;
        enqueue(e);
        return true;
    }

    public boolean remove(int cityID) {
        if (elements.remove(cityID) == null) {
            return false;
        }
        save();
        next();
        return true;
    }

    private static void enqueue(MKOLUpdateElement e) {
        e.status = downloading() == null ? 1 : 2;
        changed(e);
        schedule();
    }

    private static MKOLUpdateElement downloading() {
        for (MKOLUpdateElement e : elements.values()) {
            if (e.status == 1) {
                return e;
            }
        }
        return null;
    }

    /** Starts the first waiting city when none downloads. */
    private static void next() {
        if (downloading() == null) {
            for (MKOLUpdateElement e : elements.values()) {
                if (e.status == 2) {
                    enqueue(e);
                    return;
                }
            }
        }
        schedule();
    }

    private static void schedule() {
        handler.removeCallbacks(STEP);
        if (downloading() != null) {
            handler.postDelayed(STEP, STEP_MS);
        }
    }

    private static void step() {
        MKOLUpdateElement e = downloading();
        e.ratio = Math.min(100, e.ratio + STEP_RATIO);
        if (e.ratio == 100) {
            e.status = 4;
            e.update = false;
        }
        changed(e);
        if (e.status == 4 && listener != null) {
            listener.onGetOfflineMapState(TYPE_NEW_OFFLINE, 1);
        }
        next();
    }

    private static void changed(MKOLUpdateElement e) {
        save();
        if (listener != null) {
            listener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, e.cityID);
        }
    }

    private static void loadCatalogue() {
        try {
            JSONArray list = new JSONObject(read(MKOfflineMap.class.getResourceAsStream("offline_cities.json")))
                    .getJSONArray("cities");
            catalogue = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                catalogue.add(record(list.getJSONObject(i)));
            }
        } catch (IOException | JSONException ex) {
            throw new IllegalStateException("offline_cities.json", ex);
        }
    }

    private static MKOLUpdateElement element(int cityID) {
        JSONObject city = cities.get(cityID);
        MKOLUpdateElement e = new MKOLUpdateElement();
        e.cityID = cityID;
        e.cityName = city.optString("name");
        e.geoPt = new LatLng(city.optDouble("lat"), city.optDouble("lng"));
        return e;
    }

    private static MKOLSearchRecord record(JSONObject o) throws JSONException {
        MKOLSearchRecord r = new MKOLSearchRecord();
        r.cityID = o.getInt("id");
        r.cityName = o.getString("name");
        JSONArray children = o.optJSONArray("children");
        if (children == null) {
            r.cityType = 2;
            r.size = o.getInt("size");
            cities.put(r.cityID, o);
        } else {
            r.cityType = 1;
            r.childCities = new ArrayList<>();
            for (int i = 0; i < children.length(); i++) {
                MKOLSearchRecord child = record(children.getJSONObject(i));
                r.childCities.add(child);
                r.size += child.size;
            }
        }
        return r;
    }

    /** Reads the queue of a newly given application; an old one's pending step is dropped. */
    private static void load(Context context) {
        if (handler != null) {
            handler.removeCallbacks(STEP);
        }
        handler = new Handler(Looper.getMainLooper());
        owner = context;
        elements.clear();
        File file = file();
        if (file.exists()) {
            try {
                JSONArray saved = new JSONArray(read(new FileInputStream(file)));
                for (int i = 0; i < saved.length(); i++) {
                    JSONObject o = saved.getJSONObject(i);
                    MKOLUpdateElement e = element(o.getInt("id"));
                    e.status = o.getInt("status");
                    e.ratio = o.getInt("ratio");
                    e.update = o.getBoolean("update") || (e.status == 4 && o.getInt("ver") < cities.get(e.cityID).optInt("ver"));
                    elements.put(e.cityID, e);
                }
            } catch (IOException | JSONException ex) {
                Log.w(TAG, "cannot read " + file, ex);
            }
        }
        schedule();
    }

    private static void save() {
        JSONArray saved = new JSONArray();
        try (FileOutputStream out = new FileOutputStream(file())) {
            for (MKOLUpdateElement e : elements.values()) {
                saved.put(new JSONObject().put("id", e.cityID).put("status", e.status).put("ratio", e.ratio)
                        .put("update", e.update).put("ver", cities.get(e.cityID).optInt("ver")));
            }
            out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException ex) {
            Log.w(TAG, "cannot write " + file(), ex);
        }
    }

    private static File file() {
        return new File(owner.getFilesDir(), "offline_maps.json");
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream s = in) {
            return new String(s.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
