// Stand-in for xUtils 2's com.lidroid.xutils.exception.HttpException: why a request failed (an HTTP
// error status, or an I/O error as its cause).
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
