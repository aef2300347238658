/*
 * Routes every reference return of a visited method through a static hook that takes and returns
 * an okhttp3 Call.
 */
package org.example.method;

import static org.objectweb.asm.Opcodes.ARETURN;
import static org.objectweb.asm.Opcodes.INVOKESTATIC;

import org.example.MonitorLog;
import org.objectweb.asm.MethodVisitor;

public class InterceptCallMethodVisitor extends MethodVisitor {

    public InterceptCallMethodVisitor(int api, MethodVisitor methodVisitor) {
        super(api, methodVisitor);
    }

    @Override
    public void visitInsn(int opcode) {
        if (opcode == ARETURN) {
            MonitorLog.pro("okhttp3 newCall scan start");
            // Consumes the Call on the stack and pushes the hook's result, so ARETURN still
            // returns a Call.
            super.visitMethodInsn(INVOKESTATIC, "com/sitech/paas/tracer/http/Okhttp3", "newCall", "(Lokhttp3/Call;)Lokhttp3/Call;", false);
            MonitorLog.pro("okhttp3 newCall scan end");
        }
        super.visitInsn(opcode);
    }
}
