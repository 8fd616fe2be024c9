/*
 * Bean holding the one parameter type that a parameter change event carries, set and read through
 * plain accessors.
 */
package com.symetor.dp.configcenter.event;

/**
 * 参数变更事件, 以json写入/dpparameter/{compId}/type/{parameterType}
 */
public class ParameterEvent {

	private String parameterType;

	public String getParameterType() {
		return parameterType;
	}

	public void setParameterType(String parameterType) {
		this.parameterType = parameterType;
	}
}
