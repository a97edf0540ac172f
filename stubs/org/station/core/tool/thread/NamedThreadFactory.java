// Stand-in for org.station.core.tool.thread.NamedThreadFactory: that library is served by no registry.
// Only the constructor DefaultDataLoader calls; the work is handed on to commons-lang3's BasicThreadFactory.
package org.station.core.tool.thread;

import java.util.concurrent.ThreadFactory;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

public class NamedThreadFactory implements ThreadFactory {

    private final ThreadFactory factory;

    public NamedThreadFactory(String prefix, boolean daemon) {
        this.factory = new BasicThreadFactory.Builder().namingPattern(prefix + "-%d").daemon(daemon).build();
    }

    @Override
    public Thread newThread(Runnable r) {
        return factory.newThread(r);
    }
}
