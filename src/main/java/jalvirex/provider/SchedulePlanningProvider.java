package jalvirex.provider;

import java.util.List;

import jalvirex.exception.JalvirexException;
import jalvirex.model.SchedulePlanningInfo;

/**
 * 作业定时计划器数据持久化接口
 */
public interface SchedulePlanningProvider {
	/**
	 * 添加作业定时计划器
	 */
	void add(SchedulePlanningInfo schedulePlanning) throws JalvirexException;

	/**
	 * 更新作业定时计划器
	 */
	void update(SchedulePlanningInfo schedulePlanning) throws JalvirexException;
	
	/**
	 * 获得指定ID计划器
	 */
	SchedulePlanningInfo get(String schedulePlanningId) throws JalvirexException;

	/**
	 * 指定ID计划器是否存在
	 */
	boolean exist(String schedulePlanningId) throws JalvirexException;
	
	/**
	 * 删除指定ID计划器
	 */
	void remove(String schedulePlanningId) throws JalvirexException;
	
	/**
	 * 获得所有的计划器
	 */
	List<SchedulePlanningInfo> getAll() throws JalvirexException;

}
