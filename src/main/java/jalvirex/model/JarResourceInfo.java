/*
 * Names a set of jar paths for a cluster, and checks that the name and cluster are filled in.
 */
package jalvirex.model;

import java.util.List;

import jalvirex.restful.model.CheckInfo;

public class JarResourceInfo {
    
  public String name;
  
  public String cluster;
  
  public List<String> paths;

  /**
   * Only name and cluster are checked, never paths. Name is tested first, so when both are missing
   * only "name is required" is reported.
   */
  public static CheckInfo isParamsOverAll(JarResourceInfo jobNodeInfo) {
    CheckInfo restulTipInfo = new CheckInfo();
    if(!isNullOrEmpty(jobNodeInfo.name) && !isNullOrEmpty(jobNodeInfo.cluster)) {
      restulTipInfo.ok = true;
    } else {
      restulTipInfo.ok = false;
      if(isNullOrEmpty(jobNodeInfo.name)) {
        restulTipInfo.msg = "name is required";
      } else if(isNullOrEmpty(jobNodeInfo.cluster)){
        restulTipInfo.msg = "cluster is required";
      }
    }
    return restulTipInfo; 
  }
  
  /**
   * A length of at most zero can only be zero, so this means null or empty.
   */
  public static boolean isNullOrEmpty(String input) {
    if(input == null || input.length() <= 0) {
      return true;
    } else {
      return false;
    }
  }

}
