/*
 * Pairs a queued Task with its caller-chosen id and owning queue.
 */
package unnamed;

class TaskEntry {

    final TaskQueue owner;
    public Task task;
    public int id;

    public TaskEntry(TaskQueue owner, Task task, int id) {
        this.owner = owner;
        this.task = task;
        this.id = id;
    }
}
