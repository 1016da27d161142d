/*
 * Holds the UUID strings of the SPATCH2 GATT service and its read, write and flow-control
 * characteristics, matched against lowercase UUID.toString() text.
 */
package com.lannonor.spatch2_library;

public class BleUuid {
    public static final String SERVICE_SPATCH2 =               "0783b03e-8535-b5a0-7140-a304d2495cb7";
    public static final String CHAR_SPATCH2_READ =             "0783b03e-8535-b5a0-7140-a304d2495cb8";
    public static final String CHAR_SPATCH2_WRITE =            "0783b03e-8535-b5a0-7140-a304d2495cba";
    public static final String CHAR_SPATCH2_FLOW_CTRL =        "0783b03e-8535-b5a0-7140-a304d2495cb9";
}
