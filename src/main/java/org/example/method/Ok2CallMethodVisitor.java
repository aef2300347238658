/*
 * Instruments every call named proceed, whatever its owner, in the method it is applied to. It
 * records the time before the call and passes the result and that time to Okhttp2.dealResponse. It
 * then returns the result from the enclosing method at once. All other calls pass through
 * unchanged.
 */
package org.example.method;

import static org.objectweb.asm.Opcodes.ALOAD;
import static org.objectweb.asm.Opcodes.ARETURN;
import static org.objectweb.asm.Opcodes.ASTORE;
import static org.objectweb.asm.Opcodes.INVOKESTATIC;
import static org.objectweb.asm.Opcodes.LLOAD;
import static org.objectweb.asm.Opcodes.LSTORE;

import org.example.MonitorLog;
import org.objectweb.asm.MethodVisitor;

public class Ok2CallMethodVisitor extends MethodVisitor {
    public Ok2CallMethodVisitor(int api) {
        super(api);
    }

    public Ok2CallMethodVisitor(int api, MethodVisitor methodVisitor) {
        super(api, methodVisitor);
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {

        if (name.equals( "proceed")) {
            MonitorLog.pro("okhttp2 scan start");
            // 在调用需要监听的方法之前插入一段代码，用于记录初始时间
            super.visitMethodInsn(INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J", false);
            // currentTimeMillis runs after proceed's operands are pushed, and LSTORE pops only the
            // long, leaving them in place; the long fills slots 20 and 21.
            super.visitVarInsn(LSTORE, 20); // 记录时间戳到本地变量表

            // 插桩需要监听的方法
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);

            // 返回结果存储到本地变量表
            super.visitVarInsn(ASTORE, 19);
            super.visitVarInsn(ALOAD, 19);
            //下面两行按照okhttp2.0的方法签名定义
            super.visitVarInsn(LLOAD, 20);
            super.visitMethodInsn(INVOKESTATIC, "com/sitech/paas/tracer/http/Okhttp2", "dealResponse", "(Lcom/squareup/okhttp/Response;J)V", false);
            // The ARETURN requires that the enclosing method return a reference type that can hold
            // this value. The dealResponse descriptor requires that value to be a
            // com/squareup/okhttp/Response.
            super.visitVarInsn(ALOAD, 19);
            //使用return操作码将方法的执行结果返回给调用者
            super.visitInsn(ARETURN);
            MonitorLog.pro("okhttp2 scan end");
        } else {
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
        }
    }
}
