/*
 * Applies the same timing and dealResponse wrapper as its parent, around
 * getResponseWithInterceptorChain calls instead of proceed.
 */
package org.example.method;

import org.objectweb.asm.MethodVisitor;

public class RealCallenqueueMethodVisitor extends Ok3CallMethodVisitor {

    public RealCallenqueueMethodVisitor(int api, MethodVisitor methodVisitor) {
        super(api, methodVisitor, "getResponseWithInterceptorChain");
    }
}
