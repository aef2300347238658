package org.example.method;

import org.objectweb.asm.MethodVisitor;

/**
 * In RealCall.execute, the call of getResponseWithInterceptorChain is timed and hooked as
 * Ok3CallMethodVisitor does for proceed.
 */
public class RealCallenqueueMethodVisitor extends Ok3CallMethodVisitor {

    public RealCallenqueueMethodVisitor(int api) {
        this(api, null);
    }

    public RealCallenqueueMethodVisitor(int api, MethodVisitor methodVisitor) {
        super(api, methodVisitor, "getResponseWithInterceptorChain");
    }
}
