/*
 * Decides which dependency jars get rewritten, by substring match against
 * group:artifact:major-version prefixes.
 */
package org.example.utils;

public class FilterJarUtils {


    /**
     * 这里列出了需要处理的 Jar 包的名称列表，这些 Jar 包中的代码将会被更改
     */
    public static final String[] jarNames = {
            "com.squareup.okhttp:okhttp:2",
            "com.squareup.okhttp3:okhttp:3",
    };

    public static boolean canBeVisit(String jarName) {
        for (int i = 0; i < jarNames.length; i++) {
            // Because this is a substring match, any further version text after the major digit
            // also passes.
            if (jarName.contains(jarNames[i])) {
                return true;
            }
        }
        return false;
    }

}
