/*
 * Declares an empty service class with no fields or methods.
 */
package com.valrolia.story.service;

public class LoggerService {
}
