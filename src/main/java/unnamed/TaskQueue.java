/*
 * Keeps tasks in insertion order, each tagged with an int id. Ids are not checked for uniqueness,
 * so several entries may share one. Lookup returns the earliest match, while removal by id drops
 * every match.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

public class TaskQueue {

    private ArrayList entries;

    public TaskQueue() {
        entries = new ArrayList();
    }

    // Removes leading entries until the first one whose task is not complete.
    public void removeFinished() {
        Iterator i = entries.iterator();
        while (i.hasNext()) {
            TaskEntry entry = (TaskEntry) i.next();
            // A null task passed to add makes this line throw NullPointerException.
            if (!entry.task.isComplete()) {
                break;
            }
            i.remove();
        }
    }

    /**
     * Removes all entries with this id, not just the first; an unknown id leaves the list
     * unchanged.
     */
    public void removeById(int id) {
        Iterator i = entries.iterator();
        while (i.hasNext()) {
            TaskEntry entry = (TaskEntry) i.next();
            if (entry.id == id) {
                i.remove();
            }
        }
    }

    public void add(Task task, int id) {
        entries.add(new TaskEntry(this, task, id));
    }

    /**
     * Linear scan returning the earliest-added task with this id, or null if none matches.
     */
    public Task getTask(int id) {
        for (Object object : entries) {
            TaskEntry entry = (TaskEntry) object;
            if (entry.id == id) {
                return entry.task;
            }
        }
        return null;
    }
}
