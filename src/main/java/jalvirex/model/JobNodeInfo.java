/*
 * Describes a node that runs jobs, addressed by a URI string. getKey turns the address into a
 * host/port key, isValidType accepts the two JobNodeTypes values, and isParamsOverAll reports the
 * first missing required field.
 */
package jalvirex.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

import jalvirex.restful.model.CheckInfo;

public class JobNodeInfo implements Serializable {

  private static final long serialVersionUID = -3876962647578773687L;

  public String id;

  public String name;

  public String desc;

  public String cluster;

  public String type;

  public String address;

  @Override
  public String toString() {
    return "[JOB_NODE] id: " + this.id + ", name: " + this.name + ", desc: " + this.desc + ", cluster: " + this.cluster
        + ", type: " + this.type + ", address: " + this.address;
  }

  @JsonIgnore
  public String getKey() throws URISyntaxException {
    URI uri = new URI(this.address);
    return uri.getHost() + "_" + uri.getPort();
  }

  /**
   * Matching ignores case, so "STANDARD" and "Self-Managed" pass, while null or any other value
   * gives false.
   */
  public static boolean isValidType(String type) {
    if (type != null
        && (type.equalsIgnoreCase(JobNodeTypes.STANDARD) || type.equalsIgnoreCase(JobNodeTypes.SELF_MANAGED))) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Fields are tested in the order name, cluster, type, address, and only the first empty one is
   * reported. This method does not call isValidType, so any non-empty type passes here.
   */
  public static CheckInfo isParamsOverAll(JobNodeInfo jobNodeInfo) {
    CheckInfo resulTipInfo = new CheckInfo();
    if (!isNullOrEmpty(jobNodeInfo.name) 
        && !isNullOrEmpty(jobNodeInfo.cluster)
        && !isNullOrEmpty(jobNodeInfo.type)
        && !isNullOrEmpty(jobNodeInfo.address)) {
      resulTipInfo.ok = true;
    } else {
      resulTipInfo.ok = false;
      if (isNullOrEmpty(jobNodeInfo.name)) {
        resulTipInfo.msg = "name is required";
      } else if (isNullOrEmpty(jobNodeInfo.cluster)) {
        resulTipInfo.msg = "cluster is required";
      } else if (isNullOrEmpty(jobNodeInfo.type)) {
        resulTipInfo.msg = "type is required";
      } else if (isNullOrEmpty(jobNodeInfo.address)) {
        resulTipInfo.msg = "address is required";
      }
    }
    return resulTipInfo;
  }

  public static boolean isNullOrEmpty(String input) {
    if (input == null || input.length() <= 0) {
      return true;
    } else {
      return false;
    }
  }
}
