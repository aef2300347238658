/*
 * Adds the monitor extension and registers a MonitorTransform that reads it on the Android app
 * extension, which must already exist or getByType throws.
 */
package org.example;

import com.android.build.gradle.AppExtension;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class MonitorPlugin implements Plugin<Project> {

    @Override
    public void apply(Project project) {
        MonitorExtension extension = project.getExtensions().create("monitor", MonitorExtension.class);
        project.getExtensions().getByType(AppExtension.class).registerTransform(new MonitorTransform(extension));
    }
}
