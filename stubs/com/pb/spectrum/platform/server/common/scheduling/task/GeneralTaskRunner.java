// Stand-in for the platform's base class of scheduled task runners.
package com.pb.spectrum.platform.server.common.scheduling.task;

/**
 * Base of the runners the scheduler starts. The scheduler services are passed in by setter and
 * kept for subclasses, which copy them into their prototypes.
 */
public abstract class GeneralTaskRunner {
    protected Object schedulerManager;
    protected Object taskProvider;
    protected Object jobFactory;

    public void setSchedulerManager(Object schedulerManager) {
        this.schedulerManager = schedulerManager;
    }

    public void setTaskProvider(Object taskProvider) {
        this.taskProvider = taskProvider;
    }

    public void setJobFactory(Object jobFactory) {
        this.jobFactory = jobFactory;
    }

    /**
     * Does one run of the task.
     */
    public abstract void runTask();

    /**
     * Returns a new runner configured like this one.
     */
    public abstract GeneralTaskRunner prototype();
}
