/*
 * Holds the fixed server and frequency lists shown by MainActivity's server and frequency menus,
 * where the array order becomes the menu order.
 */
package net.norlanix.kiwi;

/**All the various hard-codings.**/
public final class Predefined {
    
    /**
     * Each entry is host:port/ with a trailing slash, and choosing one stores the string unchanged
     * as the config's server.
     */
    static final String[] Servers = new String[] {
         "203.0.113.10:8073/"
        ,"203.0.113.20:8073/"
        ,"203.0.113.30:8080/"
        ,"receiver-a.example:80/"
        ,"receiver-b.example:8073/"
        ,"receiver-c.example:8073/"
        ,"kiwi.twrafrica.org:8073/"
        ,"receiver-d.example:8073/"
        ,"receiver-e.example:8073/"
        ,"radio.example:8073/"
    }; // Servers
    
    /**
     * Values are in Hz, because the frequency menu divides by 1000 to show kHz, so 7_034_000
     * appears as "7034.000".
     */
    static final long[] Frequencies = new long[] {
         7_034_000,
            60_000, // WWVB time signal
         2_500_000, // WWV 2.5 MHz
         3_330_000,
         5_000_000, // WWV 5 MHz
         7_850_000, // CHU 7.850 MHz
        10_000_000, // WWV 10 MHz
        14_670_000, // CHU 14.67 MHz
        15_000_000, // WWV 15 MHz

           680_000,
           740_000,
           860_000,
         1_900_000,

         3_576_000,
         3_742_000,
         3_817_000,
         3_968_000,

         3_970_000,
         7_076_000,
         7_150_000,
         7_200_000,
         7_263_800,
         7_283_500,

        14_076_000,
        14_300_000,
    };
}
