package jalvirex.restful.model;

// instance id info model
public class InstanceIdInfo {
    public String instance_id;
}
