// Stand-in for the Android build: hands a Transform jars and class folders, writes each to OUT_DIR/NAME.
// Usage: TransformHost OUT_DIR CLASS_NAMES NAME=PATH...
package org.example;

import com.android.build.api.transform.*;

import java.io.File;
import java.lang.reflect.*;
import java.nio.file.Files;
import java.util.*;

public class TransformHost {

    public static void main(String[] args) throws Exception {
        MonitorExtension extension = new MonitorExtension();
        extension.classNames = Arrays.asList(args[1].split(","));
        run(new MonitorTransform(extension), new File(args[0]), Arrays.copyOfRange(args, 2, args.length));
    }

    public static void run(Transform transform, File outDir, String... inputs) throws Exception {
        List<Object> jars = new ArrayList<>();
        List<Object> directories = new ArrayList<>();
        for (String input : inputs) {
            String name = input.substring(0, input.indexOf('='));
            File file = new File(input.substring(name.length() + 1));
            // Every input method except getName and getFile returns null here, so content types
            // and scopes are null, unlike real build inputs.
            InvocationHandler content = (proxy, method, args) -> method.getName().equals("getName") ? name : method.getName().equals("getFile") ? file : null;
            (file.isDirectory() ? directories : jars).add(fake(content, file.isDirectory() ? DirectoryInput.class : JarInput.class));
        }
        // One proxy is the invocation, its only input and its output provider.
        transform.transform((TransformInvocation) fake((proxy, method, args) -> {
            switch (method.getName()) {
                case "getInputs": return Collections.singleton(proxy);
                case "getJarInputs": return jars;
                case "getDirectoryInputs": return directories;
                case "getOutputProvider": return proxy;
                // Output goes to OUT_DIR/NAME, ignoring types, scopes and format, unlike the
                // Android build's provider.
                case "getContentLocation": return new File(outDir, (String) args[0]);
                case "deleteAll":
                    if (outDir.exists()) {
                        Files.walk(outDir.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                    }
            }
            return null;
        }, TransformInvocation.class, TransformInput.class, TransformOutputProvider.class));
    }

    private static Object fake(InvocationHandler handler, Class<?>... types) {
        return Proxy.newProxyInstance(TransformHost.class.getClassLoader(), types, handler);
    }
}
