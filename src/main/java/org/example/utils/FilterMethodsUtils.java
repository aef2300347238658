/*
 * Maps a class name and method name to a method visitor using the pairs in Constants.methods.
 * methodShouldBeIntercepted checks membership by exact equality, while getMethodVisitor picks a
 * visitor from the matching pair's index.
 */
package org.example.utils;

import org.example.constants.Constants;
import org.example.data.ClassMethod;
import org.example.method.InterceptCallMethodVisitor;
import org.example.method.Ok2CallMethodVisitor;
import org.example.method.Ok3CallMethodVisitor;
import org.example.method.RealCallExecuteMethodVisitor;
import org.objectweb.asm.MethodVisitor;

public class FilterMethodsUtils {

    public static boolean methodShouldBeIntercepted(String className, String methodName) {
        for (ClassMethod c : Constants.methods) {
            if (c.className.equals(className) && c.methodName.equals(methodName)) {
                return true;
            }
        }
        return false;
    }

    public static MethodVisitor getMethodVisitor(String className, String methodName, int api, MethodVisitor mv) {
        // The index decides the visitor: 0 gives Ok3CallMethodVisitor, 1
        // InterceptCallMethodVisitor, 2 RealCallExecuteMethodVisitor and 3 Ok2CallMethodVisitor,
        // so reordering methodsArray reassigns the visitors.
        if (className.equals(getClassMethod(0).className) && methodName.equals(getClassMethod(0).methodName)) {
            return new Ok3CallMethodVisitor(api, mv);
        } else if (className.equals(getClassMethod(1).className) && methodName.equals(getClassMethod(1).methodName)) {
            return new InterceptCallMethodVisitor(api, mv);
        } else if (className.equals(getClassMethod(2).className) && methodName.equals(getClassMethod(2).methodName)) {
            return new RealCallExecuteMethodVisitor(api, mv);
        } else if (className.equals(getClassMethod(3).className) && methodName.equals(getClassMethod(3).methodName)) {
            return new Ok2CallMethodVisitor(api, mv);
        }
          else{
             // Any name pair outside the first four entries gets null here.
             return null;
        }
    }

    private static ClassMethod getClassMethod(int index) {
        // This throws IndexOutOfBoundsException if the list has fewer entries than the requested
        // index.
        return Constants.methods.get(index);
    }
}
