// Stand-in for the host platform's open API client exception.
package kd.bos.openapi.common.exception;

public class OpenApiException extends RuntimeException {

    private String errorCode;

    public OpenApiException(String message) {
        super(message);
    }

    public OpenApiException(String message, String errorCode) {
        super(errorCode + ": " + message);
        this.errorCode = errorCode;
    }

    public OpenApiException(String message, Throwable cause) {
        super(message, cause);
    }

    public String getErrorCode() {
        return errorCode;
    }
}
