/*
 * Lists the two node type strings that JobNodeInfo.isValidType accepts, ignoring case.
 */
package jalvirex.model;

public interface JobNodeTypes {

  public static final String STANDARD = "standard";

  public static final String SELF_MANAGED = "self-managed";

}
