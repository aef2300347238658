/*
 * Wraps each call named hookedName, whatever its owner or descriptor. The start time goes into
 * slots 20 and 21 and the call's result into slot 19; both are passed to Okhttp3.dealResponse, and
 * the result is then loaded again so the code after the call sees the stack it expected. The
 * public constructor hooks proceed, and subclasses pass another name.
 */
package org.example.method;

import static org.objectweb.asm.Opcodes.ALOAD;
import static org.objectweb.asm.Opcodes.ASTORE;
import static org.objectweb.asm.Opcodes.INVOKESTATIC;
import static org.objectweb.asm.Opcodes.LLOAD;
import static org.objectweb.asm.Opcodes.LSTORE;

import org.example.MonitorLog;
import org.objectweb.asm.MethodVisitor;

public class Ok3CallMethodVisitor extends MethodVisitor {
    private final String hookedName;

    public Ok3CallMethodVisitor(int api, MethodVisitor methodVisitor) {
        this(api, methodVisitor, "proceed");
    }

    protected Ok3CallMethodVisitor(int api, MethodVisitor methodVisitor, String hookedName) {
        super(api, methodVisitor);
        this.hookedName = hookedName;
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
        if (name.equals(hookedName)) {
            MonitorLog.pro("okhttp3 " + hookedName + " scan start");
            // The call's arguments are already on the stack, so the time is pushed above them and
            // stored at once, which means it is taken just before the call runs.
            super.visitMethodInsn(INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J", false);
            super.visitVarInsn(LSTORE, 20);
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
            super.visitVarInsn(ASTORE, 19);
            super.visitVarInsn(ALOAD, 19);
            super.visitVarInsn(LLOAD, 20);
            // This descriptor assumes the hooked call returns an okhttp3 Response.
            super.visitMethodInsn(INVOKESTATIC, "com/sitech/paas/tracer/http/Okhttp3", "dealResponse", "(Lokhttp3/Response;J)V", false);
            super.visitVarInsn(ALOAD, 19);
            MonitorLog.pro("okhttp3 " + hookedName + " scan end");
        } else {
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
        }
    }
}
