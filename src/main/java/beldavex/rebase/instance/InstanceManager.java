/*
 * Binds the instances folder to one InstanceFactory and forwards both creation calls to it with
 * that folder. The first reports progress to the given notification, the second to the template's
 * own log, as the tests show.
 */
package beldavex.rebase.instance;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import beldavex.rescreen.util.Notification;

/**
 * Owns the instances folder, and creates instances in it through the InstanceFactory.
 */
public class InstanceManager {
    private final Path instancesDir;
    private final InstanceFactory factory = new InstanceFactory();

    public InstanceManager(Path instancesDir) {
        this.instancesDir = instancesDir;
    }

    public CompletableFuture<Instance> createInstance(Instance template, Notification progressNotification) {
        return factory.createInstance(template, instancesDir, progressNotification);
    }

    public CompletableFuture<Instance> createInstanceWithLogger(Instance template) {
        return factory.createInstanceWithLogger(template, instancesDir);
    }
}
