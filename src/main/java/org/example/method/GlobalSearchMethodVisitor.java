/*
 * Rewrites a method body so that the URLConnection returned by URL.openConnection, and the client
 * passed to WebView.setWebChromeClient or setWebViewClient, each go through a static tracer hook
 * before use. Every variable instruction passing through raises scratch, so the inserted stores
 * land past the slots seen so far. Calls that do not match pass through unchanged. The MonitorLog
 * lines run while the class is being transformed, not when the rewritten code runs.
 */
package org.example.method;

import static org.objectweb.asm.Opcodes.ALOAD;
import static org.objectweb.asm.Opcodes.ASTORE;
import static org.objectweb.asm.Opcodes.CHECKCAST;
import static org.objectweb.asm.Opcodes.INVOKESTATIC;

import org.example.MonitorLog;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

public class GlobalSearchMethodVisitor extends MethodVisitor {
    // Past all slots used so far, as is the next.
    private int scratch = 11;

    public GlobalSearchMethodVisitor(int api) {
        super(api);
    }

    public GlobalSearchMethodVisitor(int api, MethodVisitor methodVisitor) {
        super(api, methodVisitor);
    }

    public GlobalSearchMethodVisitor(int api, MethodVisitor methodVisitor, String descriptor) {
        this(api, methodVisitor);
        // getArgumentsAndReturnSizes packs the argument slot count, including the receiver slot,
        // above two low bits, so shifting right by 2 keeps the slot count; for
        // (JLjava/lang/String;)V that is 1+2+1 = 4, and scratch stays 11.
        scratch = Math.max(scratch, Type.getArgumentsAndReturnSizes(descriptor) >> 2);
    }

    @Override
    public void visitVarInsn(int opcode, int var) {
        // Adding 2 covers a long or double whose second slot is var + 1; a store to slot 15 moves
        // scratch to 17. The inserted code calls super.visitVarInsn directly, so its own stores to
        // scratch and scratch + 1 never raise it.
        scratch = Math.max(scratch, var + 2);
        super.visitVarInsn(opcode, var);
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
        //HttpUrlConnection
        if (owner.equals("java/net/URL") && (name.contains("openConnection"))) {
            // The contains test matches every URL method whose name includes openConnection,
            // including the overload that takes a Proxy.
            MonitorLog.pro("HttpUrlConnection scan start");
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
            //存一个本地变量
            super.visitVarInsn(ASTORE, scratch);
            // openConnection's result is already on the stack, so the store and reload leave the
            // stack as it was and only occupy the scratch slot.
            super.visitVarInsn(ALOAD, scratch);
            super.visitMethodInsn(INVOKESTATIC,
                    "com/sitech/paas/tracer/http/IHttpUrlConnection", "openUrlConnection", "(Ljava/net/URLConnection;)Ljava/net/URLConnection;", false);
            // From here on, the hook's return value replaces the original connection for the rest
            // of the method.
            super.visitVarInsn(ASTORE, scratch + 1);
            super.visitVarInsn(ALOAD, scratch + 1);
            // The hook returns URLConnection, as openConnection does.
            super.visitTypeInsn(CHECKCAST, "java/net/URLConnection");
            MonitorLog.pro("HttpUrlConnection scan end");
        }
        //setWebChromeClient
        else if (owner.equals("android/webkit/WebView") && name.contains("setWebChromeClient")) {
            //setWebChromeClient
            super.visitVarInsn(ASTORE, scratch);
            // Before this call the client argument sits above the WebView receiver. Storing,
            // reloading and wrapping it leaves the receiver in place, so setWebChromeClient gets
            // the hook's result.
            super.visitVarInsn(ALOAD, scratch);
            super.visitMethodInsn(INVOKESTATIC, "com/sitech/paas/tracer/http/SitechWebChromeClient", "getWebClient", "(Landroid/webkit/WebChromeClient;)Landroid/webkit/WebChromeClient;", false);
            super.visitVarInsn(ASTORE, scratch + 1);
            super.visitVarInsn(ALOAD, scratch + 1);
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
        }
        //setWebViewClient
        else if (owner.equals("android/webkit/WebView") && name.equals("setWebViewClient")) {
            // This is the same swap as the branch above, but it applies to setWebViewClient and
            // matches by exact name rather than by contains.
            super.visitVarInsn(ASTORE, scratch);
            super.visitVarInsn(ALOAD, scratch);
            super.visitMethodInsn(INVOKESTATIC, "com/sitech/paas/tracer/http/SitechWebViewClient", "getWebViewClient", "(Landroid/webkit/WebViewClient;)Landroid/webkit/WebViewClient;", false);
            super.visitVarInsn(ASTORE, scratch + 1);
            super.visitVarInsn(ALOAD, scratch + 1);
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
        } else {
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
        }
    }
}
