/*
 * Pairs a status with an error message and turns them into a plain Exception carrying both.
 */
package jalvirex.model;

public class ErrorInfo {

    public String status;

    public String error;

    public Exception toException() {
        Exception exception = new Exception("status: " + this.status + ", error message: " + this.error);
        return exception;
    }
}
