package jalvirex.restful.model;

// job id info model
public class JobIdInfo {
    public String job_id;
}
