/*
 * Holds one service's read-side rules: a data policy list and a revoke policy list, each turned
 * into a Strategy by initStrategy with no node value converter. judgeRdStrategy and
 * judgeRevokeRdStrategy return false until initStrategy has run and their switch
 * (dataRdPolicySetted or revokeFlag) is on. Once both hold, each passes the request to its
 * matching Strategy. comConfig and serviceRoleId are only stored here.
 */
package com.symetor.dp.configcenter.multidb;

import com.symetor.dp.configcenter.strategy.Strategy;

import java.util.ArrayList;
import java.util.Map;

public class MultidbServiceRdStrategy {
	private String srvId;
	private String status;	//A/U/D
	private boolean dataRdPolicySetted = false;
	private ArrayList<String> dataRdPolicy = new ArrayList<String>();
	/**
	 * Null until initStrategy runs, unless the setter is used.
	 */
	private Strategy datadRdStrategy;
	
	private MultidbCompConfig comConfig;
	private String serviceRoleId;
	
	//撤销策略
	private boolean revokeFlag = false;
	private ArrayList<String> revokeRdPolicy = new ArrayList<String>();
	private Strategy revokeRdStrategy;
	
	public Strategy getRevokeRdStrategy() {
		return revokeRdStrategy;
	}

	public void setRevokeRdStrategy(Strategy revokeRdStrategy) {
		this.revokeRdStrategy = revokeRdStrategy;
	}

	public boolean getRevokeFlag() {
		return revokeFlag;
	}

	public void setRevokeFlag(boolean revokeFlag) {
		this.revokeFlag = revokeFlag;
	}

	public void initStrategy(){
		if(this.isDataRdPolicySetted()){
			// A null converter is passed, unlike the persistence strategy in MultidbServiceConfig,
			// which passes its nodeValueConverter.
			this.datadRdStrategy = new Strategy(null , this.dataRdPolicy);
		}
		// The revoke strategy is built whenever revokeFlag is true, even if revokeRdPolicy is
		// empty, so the flag must be set before this call.
		if(this.revokeFlag){
			this.revokeRdStrategy = new Strategy(null , this.revokeRdPolicy);
		}
	}
	
	/**
	 * Accepts any Object, whereas the revoke judge takes a request package string.
	 */
	public boolean judgeRdStrategy(Object obj, String redisAddress, String casAddress, Map<String, String> coherMap){
		boolean judgeResult = false;
		if(this.dataRdPolicySetted && this.datadRdStrategy != null){
			judgeResult = this.datadRdStrategy.judgeRequest(obj, redisAddress, casAddress, coherMap);
		}	
		return judgeResult;
	}
	
	public boolean judgeRevokeRdStrategy(String reqPkg, String redisAddress, String casAddress, Map<String, String> coherMap){
		boolean judgeResult = false;
		if(this.revokeFlag && this.revokeRdStrategy != null){
			judgeResult = this.revokeRdStrategy.judgeRequest(reqPkg, redisAddress, casAddress, coherMap);
		}	
		return judgeResult;
	}

	public String getSrvId() {
		return srvId;
	}

	public void setSrvId(String srvId) {
		this.srvId = srvId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isDataRdPolicySetted() {
		return dataRdPolicySetted;
	}

	public void setDataRdPolicySetted(boolean dataRdPolicySetted) {
		this.dataRdPolicySetted = dataRdPolicySetted;
	}

	public ArrayList<String> getDataRdPolicy() {
		return dataRdPolicy;
	}

	public void setDataRdPolicy(ArrayList<String> dataRdPolicy) {
		this.dataRdPolicy = dataRdPolicy;
	}

	public Strategy getDatadRdStrategy() {
		return datadRdStrategy;
	}

	public void setDatadRdStrategy(Strategy datadRdStrategy) {
		this.datadRdStrategy = datadRdStrategy;
	}

	public MultidbCompConfig getComConfig() {
		return comConfig;
	}

	public void setComConfig(MultidbCompConfig comConfig) {
		this.comConfig = comConfig;
	}

	public String getServiceRoleId() {
		return serviceRoleId;
	}

	public void setServiceRoleId(String serviceRoleId) {
		this.serviceRoleId = serviceRoleId;
	}

	public ArrayList<String> getRevokeRdPolicy() {
		return revokeRdPolicy;
	}

	public void setRevokeRdPolicy(ArrayList<String> revokeRdPolicy) {
		this.revokeRdPolicy = revokeRdPolicy;
	}
	
}
