/*
 * An exception for data access failures that carries a status code. The negative constants mark
 * local failure kinds: I/O, JSON parsing, unsupported encoding, server error and timeout.
 */
package com.weltaria.hotpano.user;

public class DataAccessException extends ApplicationException{

public static final int EXCEPTION_IO = -1;

    public static final int EXCEPTION_JSON = -2;
    
    public static final int EXCEPTION_UNSUPPORT_ENCODE = -3;
    
    public static final int EXCEPTION_SERVER = -4;
    
    public static final int EXCEPTION_TIMEOUT = -5;

    private int statusCode;

    /**
     * Constructors without a code leave statusCode at 0, except the Throwable-only one, which
     * marks the failure as I/O.
     */
    public DataAccessException(String detailMessage) {
        super(detailMessage);
    }

    public DataAccessException(int statusCode, String detailMessage) {
        super(detailMessage);
        this.statusCode = statusCode;
    }

    public DataAccessException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public DataAccessException(Throwable throwable) {
        super(throwable);
        this.statusCode = EXCEPTION_IO;
    }

    public DataAccessException(int statusCode, Throwable throwable) {
        super(throwable);
        this.statusCode = statusCode;
    }

    public DataAccessException(int statusCode, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

}
