/*
 * Runs MonitorTransform once through TransformHost over generated app classes and the real okhttp
 * 2 and 3 jars from the test classpath. It then reads the output back with ASM and checks the
 * order of calls in rewritten methods. Most tests read target/out and so depend on the
 * @BeforeClass run.
 */
package org.example;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.objectweb.asm.Opcodes.*;

import com.android.build.api.transform.Transform;
import com.android.build.gradle.AppExtension;

import java.io.File;
import java.net.URL;
import java.nio.file.*;
import java.util.*;

import org.example.constants.Constants;
import org.example.utils.FilterMethodsUtils;
import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.objectweb.asm.*;

public class MonitorTransformTest {

    /**
     * File path of the jar holding okhttp3.Call, used both as an input and as the expected bytes
     * of an untouched copy.
     */
    private static final String okhttp3 = jarOf(okhttp3.Call.class);
    private static final String APP = "file:target/out/app/com/example/app/Main.class";

    @BeforeClass
    public static void runTransform() throws Exception {
        // Main lies under the com/example/app prefix passed to the run and Lib does not; a test
        // below expects Lib to come out unchanged.
        for (String name : new String[]{"com/example/app/Main", "com/other/Lib"}) {
            new File("target/app", name).getParentFile().mkdirs();
            Files.write(Paths.get("target/app", name + ".class"), appClass(name));
        }
        // The arguments are the output folder, the comma-separated class names, then NAME=PATH
        // inputs, and each NAME becomes an output file name. com.example:lib:1 is the okhttp3 jar
        // again under another name, and it is expected to come out byte for byte.
        TransformHost.main(new String[]{"target/out", "com/example/app", "com.squareup.okhttp:okhttp:2.7.5=" + jarOf(com.squareup.okhttp.Call.class),
                "com.squareup.okhttp3:okhttp:3.12.13=" + okhttp3, "com.example:lib:1=" + okhttp3, "app=target/app"});
    }

    @Test
    public void pluginRegistersTransformThatSetsClassNames() throws Exception {
        Project project = ProjectBuilder.builder().build();
        AppExtension android = mock(AppExtension.class);
        project.getExtensions().add(AppExtension.class, "android", android);
        project.getPluginManager().apply("org.example.monitor");
        // Set after the plugin is applied but before the transform runs, so the assertion shows
        // that the list is read at transform time.
        project.getExtensions().getByType(MonitorExtension.class).classNames = Arrays.asList("com/example/web");
        ArgumentCaptor<Transform> transform = ArgumentCaptor.forClass(Transform.class);
        verify(android).registerTransform(transform.capture());
        // No inputs are given, so the run only clears target/out1 and stores the class names.
        TransformHost.run(transform.getValue(), new File("target/out1"));
        assertEquals(Arrays.asList("com/example/web"), Constants.classNames);
    }

    @Test
    public void okhttp2ResponseGoesToHookAndIsReturned() throws Exception {
        // In okhttp 2, the timed proceed result goes to the Okhttp2 hook and is returned straight
        // away.
        assertCalls("jar:file:target/out/com.squareup.okhttp:okhttp:2.7.5!/com/squareup/okhttp/Call.class", "getResponseWithInterceptorChain",
                "System.currentTimeMillis", "Interceptor$Chain.proceed", "Okhttp2.dealResponse", "return");
    }

    @Test
    public void okhttp3ResponseGoesToHookAndMethodGoesOn() throws Exception {
        // In okhttp3 RealCall, the method carries on after the hook with the retry interceptor's
        // cancel check.
        assertCalls("jar:file:target/out/com.squareup.okhttp3:okhttp:3.12.13!/okhttp3/RealCall.class", "getResponseWithInterceptorChain",
                "System.currentTimeMillis", "Interceptor$Chain.proceed", "Okhttp3.dealResponse", "RetryAndFollowUpInterceptor.isCanceled");
    }

    @Test
    public void openConnectionAndWebViewClientsPassThroughHooks() throws Exception {
        // The connection passes through openUrlConnection and is cast back to URLConnection, which
        // is recorded as its type name.
        assertCalls(APP, "run", "URL.openConnection", "IHttpUrlConnection.openUrlConnection", "java/net/URLConnection");
        assertCalls(APP, "run", "SitechWebChromeClient.getWebClient", "WebView.setWebChromeClient");
        assertCalls(APP, "run", "SitechWebViewClient.getWebViewClient", "WebView.setWebViewClient");
    }

    @Test
    public void untargetedJarsAndClassesComeOutUnchanged() throws Exception {
        assertArrayEquals(Files.readAllBytes(Paths.get(okhttp3)), Files.readAllBytes(Paths.get("target/out/com.example:lib:1")));
        // appClass builds the same bytes each time, so the copy must match a fresh build.
        assertArrayEquals(appClass("com/other/Lib"), Files.readAllBytes(Paths.get("target/out/app/com/other/Lib.class")));
    }

    @Test
    public void entriesOneAndTwoRewriteTheMethodTheyAreGiven() {
        for (int i = 1; i <= 2; i++) {
            List<String> calls = new ArrayList<>();
            // Entry 1 inserts newCall before the return, giving getResponseWithInterceptorChain,
            // Okhttp3.newCall, return. Entry 2 times the call, giving System.currentTimeMillis,
            // getResponseWithInterceptorChain, Okhttp3.dealResponse, return. The recorder skips
            // slots 19 and 20, so the next-to-last entry tells the two apart.
            MethodVisitor mv = FilterMethodsUtils.getMethodVisitor(Constants.methods.get(i).className, Constants.methods.get(i).methodName, ASM9, recorder(calls));
            mv.visitMethodInsn(INVOKEVIRTUAL, "okhttp3/RealCall", "getResponseWithInterceptorChain", "()Lokhttp3/Response;", false);
            mv.visitInsn(ARETURN);
            assertEquals(i == 1 ? "Okhttp3.newCall" : "Okhttp3.dealResponse", calls.get(calls.size() - 2));
        }
    }

    private static String jarOf(Class<?> type) {
        return type.getProtectionDomain().getCodeSource().getLocation().getPath();
    }

    // The method of the class at the URL makes these calls in a row.
    private static void assertCalls(String classUrl, String method, String... inOrder) throws Exception {
        List<String> calls = new ArrayList<>();
        // Only methods with the given name are recorded. All others get null, which ASM skips, and
        // overloads of that name share one list.
        new ClassReader(new URL(classUrl).openStream()).accept(new ClassVisitor(ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                return name.equals(method) ? recorder(calls) : null;
            }
        }, 0);
        // indexOfSubList needs the expected calls to sit next to each other; on failure, the
        // message prints every recorded step.
        assertTrue(calls.toString(), Collections.indexOfSubList(calls, Arrays.asList(inOrder)) >= 0);
    }

    // Records calls as Owner.name, ARETURN as "return", casts by type, and uses of slot 11.
    private static MethodVisitor recorder(List<String> calls) {
        return new MethodVisitor(ASM9) {
            @Override
            public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
                // The owner is cut to its last segment, so okhttp3/RealCall gives RealCall, and
                // nested classes keep their $ part.
                calls.add(owner.substring(owner.lastIndexOf('/') + 1) + "." + name);
            }

            @Override
            public void visitInsn(int opcode) {
                if (opcode == ARETURN) calls.add("return");
            }

            @Override
            public void visitTypeInsn(int opcode, String type) {
                // Casts and other type instructions record the full internal name, such as
                // java/net/URLConnection.
                calls.add(type);
            }

            @Override
            public void visitVarInsn(int opcode, int var) {
                // Other slots, including 19 and 20 used by inserted code, leave no trace.
                if (var == 11) calls.add("11");
            }
        };
    }

    // Its run keeps the WebView in slot 11, opens a URL connection and sets its clients.
    private static byte[] appClass(String name) {
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(V1_8, ACC_PUBLIC, name, null, "java/lang/Object", null);
        // The method is static, so slot 0 holds the URL and slot 1 the WebView.
        MethodVisitor mv = writer.visitMethod(ACC_STATIC, "run", "(Ljava/net/URL;Landroid/webkit/WebView;)V", null, null);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitVarInsn(ASTORE, 11);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/net/URL", "openConnection", "()Ljava/net/URLConnection;", false);
        mv.visitInsn(POP);
        for (String client : new String[]{"WebChromeClient", "WebViewClient"}) {
            mv.visitVarInsn(ALOAD, 11);
            mv.visitInsn(ACONST_NULL);
            mv.visitMethodInsn(INVOKEVIRTUAL, "android/webkit/WebView", "set" + client, "(Landroid/webkit/" + client + ";)V", false);
        }
        mv.visitInsn(RETURN);
        mv.visitMaxs(0, 0);
        return writer.toByteArray();
    }
}
