package com.valrolia.story.tools.billing;

/**
 * Holds either a result or the exception that ended the operation.
 */
public class OperationResult<T> {
    private T result;
    private Exception exception;

    public OperationResult(T result) {
        this.result = result;
    }

    public OperationResult(Exception exception) {
        this.exception = exception;
    }

    public T getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }
}
