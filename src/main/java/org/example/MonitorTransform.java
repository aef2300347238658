/*
 * An Android build step that copies every compiled class of the project, its subprojects and its
 * external libraries to the output, passing each .class file through MonitorClassVisitor.
 * transform first stores the extension's class names in Constants and clears the output, then
 * copies class folders file by file. A jar that FilterJarUtils rejects is copied whole, and any
 * other jar is opened as a zip file system and copied entry by entry. Being non-incremental, every
 * build redoes all inputs.
 */
package org.example;

import static com.android.build.api.transform.QualifiedContent.Scope.*;

import com.android.build.api.transform.*;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.*;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Stream;

import org.example.constants.Constants;
import org.example.utils.FilterJarUtils;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

public class MonitorTransform extends Transform {

    private final MonitorExtension extension;

    public MonitorTransform(MonitorExtension extension) {
        this.extension = extension;
    }

    @Override
    public String getName() {
        return "monitor";
    }

    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        return Collections.singleton(QualifiedContent.DefaultContentType.CLASSES);
    }

    @Override
    public Set<QualifiedContent.Scope> getScopes() {
        return EnumSet.of(PROJECT, SUB_PROJECTS, EXTERNAL_LIBRARIES);
    }

    @Override
    public boolean isIncremental() {
        return false;
    }

    @Override
    public void transform(TransformInvocation invocation) throws IOException {
        // Stored statically before any class is rewritten, so code reading Constants.classNames
        // during this run sees the list as it stands now, not as it stood at registration.
        Constants.classNames = extension.classNames;
        TransformOutputProvider output = invocation.getOutputProvider();
        // Clears earlier output; without this, Files.copy below would throw
        // FileAlreadyExistsException on a second build.
        output.deleteAll();
        for (TransformInput input : invocation.getInputs()) {
            for (DirectoryInput directory : input.getDirectoryInputs()) {
                copy(directory.getFile().toPath(), output.getContentLocation(directory.getName(), directory.getContentTypes(), directory.getScopes(), Format.DIRECTORY).toPath());
            }
            for (JarInput jar : input.getJarInputs()) {
                File dest = output.getContentLocation(jar.getName(), jar.getContentTypes(), jar.getScopes(), Format.JAR);
                // Both the plain copy and the new zip file system need the parent folder to exist.
                dest.getParentFile().mkdirs();
                if (!FilterJarUtils.canBeVisit(jar.getName())) {
                    Files.copy(jar.getFile().toPath(), dest.toPath());
                    continue;
                }
                // The cast picks the Path and ClassLoader overload, and create=true makes a new
                // jar at dest.
                try (FileSystem in = FileSystems.newFileSystem(jar.getFile().toPath(), (ClassLoader) null);
                     FileSystem out = FileSystems.newFileSystem(URI.create("jar:" + dest.toURI()), Collections.singletonMap("create", "true"))) {
                    copy(in.getPath("/"), out.getPath("/"));
                }
            }
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                // Resolving the string rather than the Path lets source and target lie in
                // different file systems, such as a folder and a jar.
                Path target = to.resolve(from.relativize(path).toString());
                Files.createDirectories(target.getParent());
                byte[] bytes = Files.readAllBytes(path);
                // Only .class entries are rewritten; every other entry is written exactly as read.
                Files.write(target, path.toString().endsWith(".class") ? rewrite(bytes) : bytes);
            }
        }
    }

    /**
     * Passing the reader to the writer lets methods that come back unwrapped be copied without
     * re-encoding. COMPUTE_MAXS recomputes stack and local sizes, which the inserted code using
     * slots 19 to 21 needs.
     */
    private static byte[] rewrite(byte[] bytes) {
        ClassReader reader = new ClassReader(bytes);
        // Frames would need the app's classes; the dexer reads none.
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        reader.accept(new MonitorClassVisitor(Opcodes.ASM9, writer), 0);
        return writer.toByteArray();
    }
}
