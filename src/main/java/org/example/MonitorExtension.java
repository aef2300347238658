/*
 * Settings of the build script's monitor block; MonitorTransform copies classNames into Constants
 * on each run.
 */
package org.example;

import java.util.ArrayList;
import java.util.List;

public class MonitorExtension {

    public List<String> classNames = new ArrayList<>();
}
