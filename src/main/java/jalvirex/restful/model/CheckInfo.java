package jalvirex.restful.model;

// check info model
public class CheckInfo {
    public boolean ok;
    public String msg;
}
