// Stand-in for the platform: an error of the platform.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(String message) {
        super(message);
    }
}
