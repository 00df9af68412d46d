package jalvirex.restful.model;

// schedule id model
public class SchedulerIdInfo {
    public String scheduler_id;
}
