package com.symetor.dp.configcenter.event;

/**
 * Title: ParameterEventType
 * Description: 参数事件类型
 * @ClassName: ParameterEventType
 */

public enum ParameterEventType {

	/** 更新属性事件 */
	UPDATE,
	/** 删除属性事件 */
	DELETE,
	/** 发生参数类型列表变更 */
	CHIDREN_CHANGE
	
}
