// Stand-in for the host platform's business exception.
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(ErrorCode errorCode) {
        super(null, errorCode);
    }

    public KDBizException(String message) {
        super(null, new ErrorCode("", message));
    }

    public KDBizException(Throwable cause, ErrorCode errorCode) {
        super(cause, errorCode);
    }
}
