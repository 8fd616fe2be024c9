/*
 * Callback contract for parameter events: process gets each delete, update or type-list change;
 * reloadAll follows reconnects.
 */
package com.symetor.dp.configcenter.event;

import java.util.Map;

/**
 * Title: EventListener
 * Description: 配置中心统一参数事件监听器
 * @ClassName: EventListener
 */

public interface EventListener {

	public void process(ParameterEventType eventType, String path,String parameterType,Map<String,String> eventData);
	
	public void reloadAll();
}
