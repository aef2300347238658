/*
 * Mutable pair of an internal class name and a method name, matched by exact equality in
 * FilterMethodsUtils.
 */
package org.example.data;

public class ClassMethod {

    //类名
    public String className;
    //实现了通信框架，需要拦截的方法名
    public String methodName;

    public ClassMethod(String className, String methodName) {
        this.className = className;
        this.methodName = methodName;
    }
}
