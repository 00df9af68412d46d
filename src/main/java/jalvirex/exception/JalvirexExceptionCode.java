package jalvirex.exception;

/**
 * Codes are grouped by hundreds: 1xx scheduler service, 2xx web service, 3xx provider, 4xx node. 0
 * and 999 fall outside these groups.
 */
public class JalvirexExceptionCode {
	
	public static final int OTHER_ERROR = 0;
	
	// Service 1xx
	public static final int SCHEDULER_SERVICE_START_ERROR = 110;		// 调度服务启动异常
	public static final int EXIST_SCHEDULER_PLAN = 111;					// 已经存在调度计划（客户端问题）
	public static final int SCHEDULER_JOB_ERROR = 112;					// 调度作业异常
	public static final int SCHEDULER_JOB_NOT_FOUND = 113;				// 没有找到对应作业，无法暂停（客户端问题）
	public static final int PAUSE_JOB_ERROR = 114;						// 暂停作业异常
	public static final int RESUME_JOB_ERROR = 115;						// 重启作业异常
	public static final int REMOVE_JOB_ERROR = 116;						// 删除作业异常
	public static final int TRIGGER_JOB_ERROR = 117;					// 触发作业异常
	public static final int INVALID_TIME_STEP = 118;					// 无效的作业时间步长
	// WebService 2xx
	public static final int RESOURCE_NOT_FOUND = 210;					// 资源文件不存在
	public static final int REQUEST_PARAMS_INVALID = 211;				// 请求参数错误
	public static final int INTERNAL_SERVER_ERROR = 212;				// 请求内部服务异常
	// Provider 3xx
	public static final int PROVIDER_ERROR = 310;						// 数据提供器异常
	// Node 4xx
	public static final int NOT_AVAILABLE_JOB_NODE = 410;				// 无法获得可工作的作业节点
	
	/**
	 * Separate from OTHER_ERROR (0), which the message-only constructors assign.
	 */
	public static final int UNKNOWN_ERROR = 999;
}
