package jalvirex.restful.model;

// error info model
public class ErrorInfo {
    public String error;
}
