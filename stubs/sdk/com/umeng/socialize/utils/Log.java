// Stand-in for the Umeng social SDK: its debug-logging switch.
package com.umeng.socialize.utils;

public class Log {
    public static boolean LOG = false;

    private Log() {
    }
}
