/*
 * Both methods print the given message to standard output, one line per call.
 */
package org.example;

public class MonitorLog {

    public static void d(String msg) {
        System.out.println(msg);
    }

    public static void pro(String msg) {
        System.out.println(msg);
    }
}
