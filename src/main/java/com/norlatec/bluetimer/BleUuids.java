/*
 * Holds UUID strings as public constants, plus a static map from known UUID strings to readable
 * names. The static block fills the map once when the class loads, and lookup reads it, falling
 * back to a caller-given name for any UUID it lacks.
 */
package com.norlatec.bluetimer;

import java.util.HashMap;

public class BleUuids {
    /**
     * Keys are full lowercase UUID strings and lookup matches them exactly, so an uppercase form
     * of the same UUID finds no name.
     */
    private static HashMap<String, String> serviceNames = new HashMap<String, String>();

    /*
     * Base communication data types.
     */
    public static String heartRateMeasurementUuid = "00002a37-0000-1000-8000-00805f9b34fb";

    /*
     * Common UUID's
     */
    public static String clientConfigUuid = "00002902-0000-1000-8000-00805f9b34fb";

    public static String serviceUuid = "b1a9f610-d44f-4858-8307-7d8b0714e2cd";

    public static String triggerUuid = "b1a9f611-d44f-4858-8307-7d8b0714e2cd";

    public static String clockUuid = "b1a9f612-d44f-4858-8307-7d8b0714e2cd";

    public static String powerUuid = "b1a9f613-d44f-4858-8307-7d8b0714e2cd";


    // Uart service
    public static String uartServiceUuid = "b1a9f673-d44f-4858-8307-7d8b0714e2cd";
    // Uart upstream
    public static String upstreamUuid = "b1a9f674-d44f-4858-8307-7d8b0714e2cd";
    // Uart downstream
    public static String downstreamUuid = "b1a9f675-d44f-4858-8307-7d8b0714e2cd";

    static {
        // Sample Characteristic
        serviceNames.put("00002a37-0000-1000-8000-00805f9b34fb", "Heart Rate Measurement");

        // Sevices.
        serviceNames.put("0000180d-0000-1000-8000-00805f9b34fb", "Heart Rate Service");
        serviceNames.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");

        serviceNames.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");


        // Uart service and characteristics.
        serviceNames.put(uartServiceUuid, "Norlatec Uart Service");
        // Static initializers run in textual order, so the uart fields above already hold their
        // strings when these entries are added; moving the block above them would add null keys
        // instead.
        serviceNames.put(upstreamUuid, "Norlatec Upstream");
        serviceNames.put(downstreamUuid, "Norlatec Downstream");
    }

    /**
     * The display name for a UUID string, or defaultName when the table has none.
     */
    public static String lookup(String uuid, String defaultName) {
        String name = serviceNames.get(uuid);
        return name == null ? defaultName : name;
    }
}
