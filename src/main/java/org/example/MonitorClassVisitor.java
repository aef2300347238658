/*
 * Chooses, per method, how an ASM class pass instruments code: the class name recorded in visit
 * decides whether a method gets an interception visitor, a global-search visitor, or the unchanged
 * downstream visitor.
 */
package org.example;

import org.example.method.GlobalSearchMethodVisitor;
import org.example.utils.FilterClassUtils;
import org.example.utils.FilterMethodsUtils;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;

public class MonitorClassVisitor extends ClassVisitor {

    private String className;

    public MonitorClassVisitor(int api, ClassVisitor classVisitor) {
        super(api, classVisitor);
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // ASM calls visit before visitMethod, so each method check sees this class's internal
        // name.
        className = name;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
        // Interception wins; a method passing both filters gets no global-search visitor.
        if (FilterMethodsUtils.methodShouldBeIntercepted(className, name)) {
            return FilterMethodsUtils.getMethodVisitor(className, name, api, mv);
        }
        if (FilterClassUtils.isClassShouldBeVisit(className)) {
            return new GlobalSearchMethodVisitor(api, mv, descriptor);
        }
        return mv;
    }
}
