/*
 * Runs submitted tasks on a cached thread pool and keeps every TaskStatus, never removed, in a
 * synchronized map ordered by insertion. A status starts as RUNNING, and finish moves it once to
 * SUCCESS, FAILED or CANCELED. The first call to arrive wins, so a cancel after completion changes
 * nothing and a completion after a cancel keeps CANCELED. A task receives its status so it can
 * check for cancellation.
 */
package com.mellanix.baize.service.manage;

import com.mellanix.baize.common.concurrent.NameThreadFactory;
import com.mellanix.baize.common.exception.ServiceException;
import com.mellanix.baize.service.manage.dto.TaskStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Background tasks, kept in memory. A task stops itself when it sees its state CANCELED.
 */
@Service
public class TaskService {

  private static final Logger log = LoggerFactory.getLogger(TaskService.class);

  /**
   * LinkedHashMap keeps submission order for getAllTaskStatus; the synchronized wrapper guards
   * single calls only.
   */
  private final Map<String, TaskStatus> tasks = Collections.synchronizedMap(new LinkedHashMap<>());

  /**
   * A cached pool starts a new thread whenever none is idle, so tasks never queue.
   */
  private final ExecutorService executorService = Executors.newCachedThreadPool(new NameThreadFactory("task-%d"));

  public interface Task {

    Object run(TaskStatus status) throws Exception;
  }

  /**
   * Runs the task on its own thread; returns its id.
   */
  public String submit(String name, Task task) {
    TaskStatus status = new TaskStatus();
    status.setId(UUID.randomUUID().toString());
    status.setName(name);
    status.setState(TaskStatus.State.RUNNING);
    // The status is stored before execute, so the returned id resolves in getTaskStatusById even
    // before the task starts.
    tasks.put(status.getId(), status);
    executorService.execute(() -> {
      try {
        Object result = task.run(status);
        finish(status, TaskStatus.State.SUCCESS, result, null);
      } catch (Exception e) {
        log.error("task {} error: ", name, e);
        finish(status, TaskStatus.State.FAILED, null, e.getMessage());
      }
    });
    return status.getId();
  }

  public List<TaskStatus> getAllTaskStatus() {
    // Iterating a synchronizedMap view needs the map's lock; the copy lets callers iterate without
    // holding it.
    synchronized (tasks) {
      return new ArrayList<>(tasks.values());
    }
  }

  public TaskStatus getTaskStatusById(String id) {
    TaskStatus status = tasks.get(id);
    if (status == null) {
      throw new ServiceException(404, "task not found: " + id);
    }
    return status;
  }

  public void cancelTask(String id) {
    // Only marks the state; the task keeps running until its own code sees CANCELED.
    finish(getTaskStatusById(id), TaskStatus.State.CANCELED, null, null);
  }

  /**
   * Only a running task changes its state.
   */
  private void finish(TaskStatus status, TaskStatus.State state, Object result, String message) {
    // Locking the status makes the check and the set atomic between the task thread and a
    // canceller.
    synchronized (status) {
      if (status.getState() == TaskStatus.State.RUNNING) {
        status.setState(state);
        status.setResult(result);
        status.setMessage(message);
      }
    }
  }
}
