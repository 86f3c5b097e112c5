// Stand-in for the platform framework's business exception: an unchecked exception with a code and a user-facing message.
package com.ai.abc.exception;

/**
 * Business exception. Unchecked, so it can be thrown from any method without a throws clause.
 * {@link #getMessage()} returns the text meant for the user.
 */
public class BaseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** Code used when only a message is given. */
    public static final String DEFAULT_CODE = "1";

    private final String code;

    public BaseException(String message) {
        this(DEFAULT_CODE, message);
    }

    public BaseException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
