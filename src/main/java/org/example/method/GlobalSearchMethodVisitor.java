package org.example.method;

import static org.objectweb.asm.Opcodes.ALOAD;
import static org.objectweb.asm.Opcodes.ASTORE;
import static org.objectweb.asm.Opcodes.CHECKCAST;
import static org.objectweb.asm.Opcodes.INVOKESTATIC;

import org.example.MonitorLog;
import org.objectweb.asm.MethodVisitor;

/**
 * Rewrites URL.openConnection and the WebView client setters so their values pass through static
 * hooks.
 */
public class GlobalSearchMethodVisitor extends MethodVisitor {

    public GlobalSearchMethodVisitor(int api) {
        super(api);
    }

    public GlobalSearchMethodVisitor(int api, MethodVisitor methodVisitor) {
        super(api, methodVisitor);
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
        //HttpUrlConnection
        if (owner.equals("java/net/URL") && (name.contains("openConnection"))) {
            MonitorLog.pro("HttpUrlConnection scan start");
            // The original openConnection is emitted first, so its result is on the stack for the
            // hook.
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
            //存一个本地变量
            super.visitVarInsn(ASTORE, 11);
            // Slots 11 and 12 are fixed scratch locals shared by every branch below.
            super.visitVarInsn(ALOAD, 11);
            super.visitMethodInsn(INVOKESTATIC,
                    "com/sitech/paas/tracer/http/IHttpUrlConnection", "openUrlConnection", "(Ljava/net/URLConnection;)Ljava/net/URLConnection;", false);
            super.visitVarInsn(ASTORE, 12);
            super.visitVarInsn(ALOAD, 12);
            // The hook returns URLConnection, and this cast narrows it to HttpURLConnection.
            super.visitTypeInsn(CHECKCAST, "java/net/HttpURLConnection");
            MonitorLog.pro("HttpUrlConnection scan end");
        }
        //setWebChromeClient
        else if (owner.equals("android/webkit/WebView") && name.contains("setWebChromeClient")) {
            //setWebChromeClient
            super.visitVarInsn(ASTORE, 11);
            // The client argument on top of the stack is replaced before the original call, so
            // WebView receives the hook's returned client.
            super.visitVarInsn(ALOAD, 11);
            super.visitMethodInsn(INVOKESTATIC, "com/sitech/paas/tracer/http/SitechWebChromeClient", "getWebClient", "(Landroid/webkit/WebChromeClient;)Landroid/webkit/WebChromeClient;", false);
            super.visitVarInsn(ASTORE, 12);
            super.visitVarInsn(ALOAD, 12);
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
        }
        //setWebViewClient
        else if (owner.equals("android/webkit/WebView") && name.equals("setWebViewClient")) {
            // This wraps the same way, but the method name must match exactly here instead of by
            // contains.
            super.visitVarInsn(ASTORE, 11);
            super.visitVarInsn(ALOAD, 11);
            super.visitMethodInsn(INVOKESTATIC, "com/sitech/paas/tracer/http/SitechWebViewClient", "getWebViewClient", "(Landroid/webkit/WebViewClient;)Landroid/webkit/WebViewClient;", false);
            super.visitVarInsn(ASTORE, 12);
            super.visitVarInsn(ALOAD, 12);
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
        } else {
            // All other calls pass through unchanged.
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
        }
    }
}
