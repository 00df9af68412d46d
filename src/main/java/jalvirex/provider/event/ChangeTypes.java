package jalvirex.provider.event;

/**
 * Kind of change passed to ChangeEventListener.onChanged.
 */
public enum ChangeTypes
{
	/**
	 * 添加
	 */
	ADD,
	/**
	 * 删除
	 */
	REMOVE,
	/**
	 * 修改
	 */
	UPDATE

};
