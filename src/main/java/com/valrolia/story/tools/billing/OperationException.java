/*
 * Exception that carries a string error code alongside the message.
 */
package com.valrolia.story.tools.billing;

public class OperationException extends Exception {
    private String code;

    public OperationException(String code, String detailMessage) {
        super(detailMessage);
        this.code = code;
    }

    @Override
    public String getMessage() {
        return super.getMessage() + "";
    }

    public String getCode() {
        // Appending "" makes a null code read as the text "null".
        return code + "";
    }
}
