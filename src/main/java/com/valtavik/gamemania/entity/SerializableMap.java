/*
 * Wraps a HashMap of string pairs in a Serializable type so headers can travel as an Intent extra;
 * callers fill the returned map in place.
 */
package com.valtavik.gamemania.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Request headers handed through an Intent; the sender fills the map.
 */
public class SerializableMap implements Serializable {
    private final HashMap<String, String> map = new HashMap<String, String>();

    public Map<String, String> getMap() {
        return map;
    }
}
