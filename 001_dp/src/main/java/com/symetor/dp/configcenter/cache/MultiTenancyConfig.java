/*
 * Holds one tenancy entry: its own id, a status, the tenancy ids it answers for, and an ordered
 * list of SPU configs that do the actual resolution. Each query checks the status and then asks
 * the SPU configs in list order. It returns the first non-null single answer or merges every map
 * answer. Tenancy matching through containsTenancyId uses the membership list, while
 * ModuleConfig.getById uses the entry's own id, so the two can pick different entries. Only the
 * address query checks membership itself, because ModuleConfig's other queries filter entries
 * before calling.
 */
package com.symetor.dp.configcenter.cache;

import com.symetor.dp.configcenter.ConfigCenterConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 业务租户配置信息初始化
 **/
public class MultiTenancyConfig implements ConfigCenterConstants {
    /** 配置信息:业务租户ID */
    private String multiTenancyId;
    /** 配置信息:业务租户状态 */
    private String multiTenancyStatus;
    /** 配置信息:业务租户清单(业务租户包含的多个业务租户) */
    private List<String> multiTenancyList = new ArrayList<>();
    /** 配置信息:SPU列表 */
    private List<SpusConfig> spusList = new ArrayList<>();
    /**
     * 获取组件地址信息
     * @param mutiTenancyId 业务租户ID
     * @param roleId 服务角色
     * @param basketId 业务篮子
     * @param rwFlag 读写标志
     * @param dsList 数据源列表
     * @param optionMap 可选项
     * @return String
     */
    public String getCompAddress(String mutiTenancyId, String roleId, String basketId, String rwFlag,
                                 List<String> dsList,Map<String, String> optionMap){
        String appAddress = null;
        // Only "U" blocks addresses, so a null status passes here, whereas the data-source and SPU
        // queries require "A".
        if("U".equalsIgnoreCase(multiTenancyStatus)){
            return appAddress;
        }
        // Membership is tested here because ModuleConfig.getCompAddress offers the request to
        // every entry without filtering.
        if(!containsTenancyId(mutiTenancyId)){
            return appAddress;
        }
        SpusConfig spusConfig;
        for(int i=0; i < spusList.size(); i++){
            spusConfig = spusList.get(i);
            appAddress = spusConfig.getCompAddress(roleId,basketId,rwFlag,dsList,optionMap);
            if(appAddress != null){
                break;
            }
        }
        return appAddress;
    }
    /**
     * 获取服务角色对应的数据源ID
     * @param srvRtRole 服务角色
     * @param spuId 分库规则ID
     * @param basketId 业务篮子
     * @param rwFlag 读写标志
     * @param dsList 数据源列表
     * @param appAddress 应用地址
     * @return String
     */
    public String getDsNumber(String srvRtRole,String spuId,String basketId, String rwFlag,List<String> dsList,
                              String appAddress){
        String dsNumberStr = null;
        // No membership test here, since ModuleConfig calls this only on entries already chosen by
        // getMultiTenancyById.
        if(!"A".equalsIgnoreCase(multiTenancyStatus)){
            return dsNumberStr;
        }

        SpusConfig spusConfig;
        for(int i=0; i < spusList.size(); i++){
            spusConfig=spusList.get(i);
            // The first SPU config giving a non-null data-source id ends the search, so SPU order
            // decides between overlapping configurations.
            dsNumberStr = spusConfig.getDsNumber(srvRtRole,spuId,basketId,rwFlag,dsList,appAddress);
            if(dsNumberStr != null){
                break;
            }
        }
        return dsNumberStr;
    }
    /**
     * 判断业务租户是否存在
     * @param multiTenancyId 业务租户ID
     * @return boolean
     */
    public boolean containsTenancyId(String multiTenancyId){
        boolean containsTenancy = false;
        // Scans the whole list without stopping at a match. The result is true if any element
        // equals the id ignoring case, and false for an empty list. The own multiTenancyId is not
        // consulted.
        for(int i=0;i < multiTenancyList.size();i++){
            if(multiTenancyId.equalsIgnoreCase(multiTenancyList.get(i))){
                containsTenancy = true;
            }
        }
        return containsTenancy;
    }
    /**
     * 根据SPU ID获取SPU
     * @param spusId SPUID
     * @return SpusConfig
     */
    public SpusConfig getSpusConfig(String spusId){
        SpusConfig spusConfig=null;
        for (int i = 0; i < spusList.size(); i++) {
            // Returns the first SPU whose id equals spusId ignoring case, or null. spusId must be
            // non-null whenever the list is non-empty.
            if (spusId.equalsIgnoreCase(spusList.get(i).getSpusId())) {
                spusConfig = spusList.get(i);
                break;
            }
        }
        return spusConfig;
    }
    /**
     * 根据SPUID删除SPU
     * @param spusId SPUID
     */
    public void deleteSpusById(String spusId){
        SpusConfig spusConfig=null;
        // Repeats the getSpusConfig search, so only the first match is removed and duplicates with
        // the same id remain.
        for (int i = 0; i < spusList.size(); i++) {
            if (spusId.equalsIgnoreCase(spusList.get(i).getSpusId())) {
                spusConfig = spusList.get(i);
                break;
            }
        }
        if(spusConfig!=null){
            spusList.remove(spusConfig);
        }
    }
    /**
     * 获取Spu、元数据源和业务篮子信息
     * @param srvRtRole 服务角色
     * @param basketId 业务篮子
     * @param rwFlag 读写标志
     * @return String
     */
    public String getSpuAndDsAndBskt(String srvRtRole,String basketId,String rwFlag){
        String spuDsBsktStr=null;
        // Requires status "A", matching the module-level check, so a null status yields null.
        if(!"A".equalsIgnoreCase(multiTenancyStatus)){
            return spuDsBsktStr;
        }
        SpusConfig spusConfig;
        for (int i = 0; i < spusList.size(); i++) {
            spusConfig = spusList.get(i);
            spuDsBsktStr = spusConfig.getSpuAndDsAndBskt(srvRtRole,basketId,rwFlag);
            if(spuDsBsktStr != null){
                break;
            }
        }
        return spuDsBsktStr;
    }
    /**
     * 获取Spu、数据源和业务篮子清单
     * @param srvRtRole 服务角色
     * @return Map
     */
    public Map<String, Map<String, List<String>>> getSpuAndDsAndBsktList(String srvRtRole){
        Map<String, Map<String, List<String>>> spuAndDsAndBsktList = null;
        if(!"A".equalsIgnoreCase(multiTenancyStatus)){
            return null;
        }
        for(int i = 0; i < spusList.size(); i++){
            Map<String, Map<String, List<String>>> tmpMap = spusList.get(i).getSpuAndDsAndBsktList(srvRtRole);
            if (tmpMap != null) {
                if(spuAndDsAndBsktList == null) {
                    spuAndDsAndBsktList=new HashMap<>();
                }
                // A later SPU replaces an earlier one's inner map under the same outer key. For
                // example, S1 giving {K: x} and then S2 giving {K: y} leaves y under K.
                spuAndDsAndBsktList.putAll(tmpMap);
            }
        }
        return spuAndDsAndBsktList;
    }
    /**
     * 添加SPU
     * @param spus SPU
     */
    public void addSpus(SpusConfig spus){
        // Appended SPUs rank after existing ones in every first-match search.
        spusList.add(spus);
    }
    public String getMultiTenancyId() {
        return multiTenancyId;
    }

    public void setMultiTenancyId(String multiTenancyId) {
        this.multiTenancyId = multiTenancyId;
    }

    public String getMultiTenancyStatus() {
        return multiTenancyStatus;
    }

    public void setMultiTenancyStatus(String multiTenancyStatus) {
        this.multiTenancyStatus = multiTenancyStatus;
    }

    public List<String> getMultiTenancyList() {
        return multiTenancyList;
    }

    /**
     * Replaces the membership list that containsTenancyId reads, which changes which tenancy ids
     * select this entry.
     */
    public void setMultiTenancyList(List<String> multiTenancyList) {
        this.multiTenancyList = multiTenancyList;
    }

    public List<SpusConfig> getSpusList() {
        return spusList;
    }

    public void setSpusList(List<SpusConfig> spusList) {
        this.spusList = spusList;
    }
}
