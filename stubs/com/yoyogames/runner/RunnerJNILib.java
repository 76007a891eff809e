/*
 * Stand-in for the GameMaker runner's native bridge (the engine host, not rebuilt here). It keeps
 * the ds maps that the extensions fill, and records and prints each async event, so that a run
 * shows what the game would receive.
 */
package com.yoyogames.runner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RunnerJNILib {

    /** Every event raised so far: its map's keys and values, in the order they were added. */
    public static final List<Map<String, String>> events = new ArrayList<>();
    private static final List<Map<String, String>> maps = new ArrayList<>();

    public static synchronized int jCreateDsMap(String[] keys, String[] values, double[] numbers) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; keys != null && i < keys.length; i++)
            map.put(keys[i], values != null && values[i] != null ? values[i] : String.valueOf(numbers[i]));
        maps.add(map);
        return maps.size() - 1;
    }

    public static synchronized void DsMapAddString(int map, String key, String value) {
        maps.get(map).put(key, value);
    }

    public static synchronized void CreateAsynEventWithDSMap(int map, int eventId) {
        events.add(maps.get(map));
        System.out.println("event " + eventId + ": " + maps.get(map));
    }
}
