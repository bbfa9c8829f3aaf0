/*
 * Single-method sink that accepts one log message string per record call.
 */
package com.valrolia.story.tools.billing;

public interface LogHandler {
    void record(String msg);
}
