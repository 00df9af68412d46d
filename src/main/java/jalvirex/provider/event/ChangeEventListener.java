/*
 * Callback that receives each add, remove or update notification along with the value that
 * changed.
 */
package jalvirex.provider.event;

public  interface ChangeEventListener<T>
{
	/**
	* 有添加、修改、删除 事件产生时触发
	*/
	void onChanged(ChangeTypes type,T value);
}
