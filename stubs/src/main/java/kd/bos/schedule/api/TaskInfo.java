// Stand-in for the host platform's state of a dispatched task: its progress and whether it ended (and how).
package kd.bos.schedule.api;

public class TaskInfo {

    private String id;
    private volatile int progress;
    private volatile boolean taskEnd;
    private volatile String failure;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }

    /** The error a failed task ended with, or null. */
    public String getFailure() {
        return failure;
    }

    public void setFailure(String failure) {
        this.failure = failure;
    }
}
