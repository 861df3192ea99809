package com.bravotec.paplib.engine;

/**
 * Thrown from Task.reportProgress once the task has been canceled, so that the running work
 * stops at its next progress report.
 */
public class TaskCanceledException extends RuntimeException {
}
