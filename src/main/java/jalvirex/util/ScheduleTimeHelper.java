package jalvirex.util;

import java.util.Calendar;

import jalvirex.exception.JalvirexException;
import jalvirex.model.TimeStepInfo;

/**
 * 调度时间节点助手类
 * @see TimeStepInfo
 *
 */
public class ScheduleTimeHelper {

    /**
     * 根据当前任务执行时间和下一步步伐，判断是否可以执行下一个任务。
     * @param currentJobTime 当前任务的业务时间节点
     * @param waitTime 当前时间
     * @param nextTimeStep 下一步步伐
     * @return 是否可以执行节点
     * @throws JalvirexException
     */
    public static boolean canRun(Calendar currentJobTime, Calendar waitTime, TimeStepInfo nextTimeStep)
            throws JalvirexException {
    	// A job is runnable when its time plus one step is at or before waitTime, and equal times
    	// count. For example, if the step adds one hour to 10:00 and waitTime is 11:00, then 11:00
    	// ≤ 11:00 gives true.
    	Calendar newJobTime = TimeStepInfo.add(currentJobTime, nextTimeStep);
        if (newJobTime.compareTo(waitTime) <= 0) {
            return true;
        }
        return false;
    }
    
}
