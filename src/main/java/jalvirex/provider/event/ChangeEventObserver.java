/*
 * Lets listeners register, and broadcasts add, remove and update changes to all of them.
 */
package jalvirex.provider.event;

public  interface ChangeEventObserver<T>
{
	/**
	* 添加添加、修改、删除事件监听器
	*/
	void addOnChangedEventListener(ChangeEventListener<T> listener);
	
	/**
	* 触发添加、修改、删除事件
	*/
	void fireChangedEvent(ChangeTypes type,T value);
	
}
