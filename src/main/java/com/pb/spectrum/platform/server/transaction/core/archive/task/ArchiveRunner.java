/*
 * Runs a maintenance archive by handing the work to an injected Archivable and logging any
 * exception instead of passing it on. runTask needs setArchivable to have been called first.
 * prototype creates a new runner that carries this runner's collaborators, so the scheduling code
 * can get further runners that archive the same target.
 */
package com.pb.spectrum.platform.server.transaction.core.archive.task;

import com.pb.spectrum.platform.server.common.archive.Archivable;
import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;
import com.pb.spectrum.platform.server.common.scheduling.task.GeneralTaskRunner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveRunner extends GeneralTaskRunner {
    private static final Logger logger = LoggerFactory.getLogger(ArchiveRunner.class);

    public static enum ArchiveInterval {
        HOUR,
        DAY,
        WEEK,
        MONTH
    }

    private Archivable archivable;
    private GeneralTask.RunnableType type;

    public void setArchivable(Archivable archivable) { this.archivable = archivable; }

    public void setType(GeneralTask.RunnableType type) { this.type = type; }

    public void setTask(GeneralTask task) { }

    public GeneralTask getTask() { return null; }

    public GeneralTask.RunnableType getType() { return type; }

    /**
     * Only Exception is caught, so a failed archive is logged and the method returns normally. An
     * Error still escapes to the caller.
     */
    public void runTask() {
        logger.debug("Running maintenance archive task");
        try {
            archivable.archive();
        }
        catch (Exception e) {
            logger.error("Exception during archive", e);
        }
    }

    /**
     * The copy shares the scheduler manager, task provider, job factory, archivable and type.
     */
    public GeneralTaskRunner prototype() {
        // This is a fresh instance, not a clone, so any field not set below keeps whatever a newly
        // built ArchiveRunner has.
        ArchiveRunner runner = new ArchiveRunner();
        runner.setSchedulerManager(schedulerManager);
        runner.setTaskProvider(taskProvider);
        runner.setJobFactory(jobFactory);
        runner.setArchivable(archivable);
        runner.setType(type);
        return runner;
    }
}
