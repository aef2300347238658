/*
 * Shared tables read by the filter utilities: class/method pairs, whose order picks a method
 * visitor, and class-name fragments used for class filtering.
 */
package org.example.constants;

import java.util.Arrays;
import java.util.List;

import org.example.data.ClassMethod;

public class Constants {

    public static final ClassMethod[] methodsArray = new ClassMethod[]{
            new ClassMethod("okhttp3/RealCall", "getResponseWithInterceptorChain"),//okhttp3原生库埋点
            new ClassMethod("okhttp3/OkHttpClient====", "newCall"),//okhttp3 newCall埋点
            new ClassMethod("okhttp3/RealCall===", "execute"),//okhttp3同步执行埋点
            new ClassMethod("com/squareup/okhttp/Call", "getResponseWithInterceptorChain"),//okhttp2.0埋点
    };
    /**
     * This is a fixed-size view backed by methodsArray, so add or remove calls throw.
     */
    public static List<ClassMethod> methods = Arrays.asList(methodsArray);

    public static List<String> classNames;
}
