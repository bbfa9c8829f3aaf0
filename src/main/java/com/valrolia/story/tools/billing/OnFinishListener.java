/*
 * Callback receiving the OperationResult of an asynchronous operation, carrying its value or
 * error.
 */
package com.valrolia.story.tools.billing;

public interface OnFinishListener<T> {
    void finish(OperationResult<T> result);
}
