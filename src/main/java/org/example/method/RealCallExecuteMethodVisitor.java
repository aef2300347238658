/*
 * Its only change is passing getResponseWithInterceptorChain as the target name to
 * Ok3CallMethodVisitor.
 */
package org.example.method;

import org.objectweb.asm.MethodVisitor;

public class RealCallExecuteMethodVisitor extends Ok3CallMethodVisitor {

    public RealCallExecuteMethodVisitor(int api, MethodVisitor methodVisitor) {
        super(api, methodVisitor, "getResponseWithInterceptorChain");
    }
}
