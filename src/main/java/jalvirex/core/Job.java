package jalvirex.core;

import java.util.Map;

/**
 * 作业抽象类
 */
public abstract class Job {
	
	/**
	 * 准备工作
	 * @param jobParams
	 * @throws Exception
	 */
	public void setup(Map<String, String> jobParams) throws Exception{}
	
	/**
	 * 执行作业
	 * @param jobParams
	 * @throws Exception
	 */
	public abstract void execute(Map<String, String> jobParams) throws Exception;
	
	/**
	 * 清理垃圾
	 * @param jobParams
	 * @throws Exception
	 */
	public void cleanup(Map<String, String> jobParams) throws Exception{}
	
	/**
	 * 强行中断
	 */
	public void interrupt(Map<String, String> jobParams){}
	
}
