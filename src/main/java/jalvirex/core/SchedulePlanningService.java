/*
 * Manages schedule plans: create takes a SchedulePlanningInfo and returns a String, which get,
 * pause, resume, remove and trigger take as planId, while update takes a whole
 * SchedulePlanningInfo rather than an id.
 */
package jalvirex.core;

import java.util.List;

import jalvirex.exception.JalvirexException;
import jalvirex.model.SchedulePlanningInfo;

/**
 * 作业调度计划服务（客户端对外服务）
 */
public interface SchedulePlanningService {

	String create(SchedulePlanningInfo plan) throws JalvirexException;
	
	SchedulePlanningInfo get(String planId) throws JalvirexException;
	
	List<SchedulePlanningInfo> getAll() throws JalvirexException;
	
	void update(SchedulePlanningInfo plan) throws JalvirexException;
	
	void pause(String planId) throws JalvirexException;
	
	void resume(String planId) throws JalvirexException;
	
	void remove(String planId) throws JalvirexException;
	
	void trigger(String planId) throws JalvirexException;
	
}
