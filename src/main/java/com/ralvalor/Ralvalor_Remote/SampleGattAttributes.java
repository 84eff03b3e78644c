/*
 * A static table from GATT UUID strings to display names, filled once when the class loads; lookup
 * returns the stored name or the caller's default.
 */
package com.ralvalor.Ralvalor_Remote;

import java.util.HashMap;

/**
 * This class maps the Ralvalor GATT attribute UUIDs to readable names.
 */
public class SampleGattAttributes {
    private static HashMap<String, String> attributes = new HashMap();
    public static String RALVALOR_REMOTE_SERVICE = "1b1d9641-b942-4da8-89cc-98e6a58fbd93";
    public static String RALVALOR_REMOTE_DATA = "6af87926-dc79-412e-a3e0-5f85c2d55de2";
    /**
     * The standard client characteristic configuration descriptor UUID; it is not entered in the
     * name table, so lookup returns the default for it.
     */
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    static {
        // Services.
        attributes.put(RALVALOR_REMOTE_SERVICE, "Ralvalor Remote Service");
        // Characteristics.
        attributes.put(RALVALOR_REMOTE_DATA, "Ralvalor Remote Data");
    }

    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
