/*
 * Tests a class name by substring against each fragment in Constants.classNames, which must be
 * assigned before the first call.
 */
package org.example.utils;

import org.example.constants.Constants;

public class FilterClassUtils {
    public static boolean isClassShouldBeVisit(String className) {
        for (String name : Constants.classNames) {
            if (className.contains(name)) return true;
        }
        return false;
    }
}
