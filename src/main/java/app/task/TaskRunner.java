package app.task;

/**
 * Runs tasks for the client.
 */
public interface TaskRunner
{
  /**
   * Submit a task to be executed.
   *
   * @param task the task
   * @return the result for the task
   */
  public Object submit(Task task);

  /**
   * A unit of work handed to submit; execute yields its result.
   */
  public static interface Task
  {
    /**
     * Process a task.
     *
     * @return the result of the task
     */
    public Object execute();
  }
}
