/*
 * Holds one module's configuration and answers address, data-source and SPU queries by handing
 * them to its tenancy entries in list order. Address lookup first compares the module id and then
 * lets each tenancy entry reject tenancy ids outside its own membership list. The data-source and
 * SPU queries skip the module id check. They first pick entries with getMultiTenancyById and then
 * ask each picked entry in turn. Single-value queries return the first non-null answer, while the
 * map query merges every answer.
 */
package com.symetor.dp.configcenter.cache;

import com.symetor.dp.configcenter.ConfigCenterConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 模块配置信息初始化
 **/
public class ModuleConfig implements ConfigCenterConstants {
    /** 配置信息:模块ID */
    private String moduleId;
    /** 配置信息:模块状态 */
    private String moduleStatus;
    /** 配置信息:业务租户列表配置信息 */
    private List<MultiTenancyConfig> multiTenancies = new ArrayList<>();

    /**
     * 获取组件地址信息
     * @param mdId 模块ID
     * @param multiTenancyId 业务租户ID
     * @param roleId 服务角色
     * @param basketId 业务篮子
     * @param rwFlag 读写标志
     * @param dsList 数据源列表
     * @param optionMap 可选项
     * @return String
     */
    public String getCompAddress(
            String mdId,
            String multiTenancyId,
            String roleId,
            String basketId,
            String rwFlag,
            List<String> dsList,
            Map<String, String> optionMap){
        // Null is the result for every no-match exit, including a module that is switched off.
        String appAddress = null;
        // Only "U" in any case disables address lookup, so a null or unknown status still passes
        // here, while the other queries demand status "A".
        if("U".equalsIgnoreCase(moduleStatus)){
            return appAddress;
        }
        // A null module id, or one that differs from moduleId ignoring case, returns null before
        // any tenancy entry is asked.
        if (mdId != null) {
            if (mdId.equalsIgnoreCase(moduleId)) {
                // Entries are not filtered by tenancy id here. Each entry's own getCompAddress
                // refuses ids missing from its membership list, so the first entry that both lists
                // the id and resolves an address wins.
                for (int i = 0; i < multiTenancies.size(); i++) {
                    appAddress = multiTenancies.get(i).getCompAddress(multiTenancyId, roleId, basketId, rwFlag,dsList,optionMap);
                    if (appAddress != null) {
                        break;
                    }
                }
            } else {
                return appAddress;
            }
        } else {
            return appAddress;
        }
        return appAddress;
    }
    /**
     * 获取服务角色对应的数据源ID
     * @param multiTenancyId 业务租户ID
     * @param srvRtRole 服务角色
     * @param spuId 分库规则ID
     * @param basketId 业务篮子
     * @param rwFlag 读写标志
     * @param dsList 数据源列表
     * @param appAddress 应用地址
     * @return String
     */
    public String getDsNumber(String multiTenancyId, String srvRtRole, String spuId,String basketId, String rwFlag,
            List<String> dsList,String appAddress){
        String dsNumberStr = null;
        // Only status "A" in any case passes, so a null status returns null here even though
        // getCompAddress would accept it.
        if(!"A".equalsIgnoreCase(moduleStatus)){
            return dsNumberStr;
        }
        // Entries are chosen by membership list rather than own id. For example, E1 listing [T1,
        // T2] and E2 listing [T2] are both tried for T2, with E1 asked first.
        List<MultiTenancyConfig> multiTenancyList = getMultiTenancyById(multiTenancyId);
        if(multiTenancyList==null||multiTenancyList.size()==0){
            return dsNumberStr;
        }
        MultiTenancyConfig multiTenancy;
        for (int i = 0; i < multiTenancyList.size(); i++) {
            multiTenancy = multiTenancyList.get(i);
            dsNumberStr = multiTenancy.getDsNumber(srvRtRole,spuId,basketId,rwFlag,dsList,appAddress);
            if (dsNumberStr != null) {
                break;
            }
        }
        return dsNumberStr;
    }
    /**
     * 根据业务租户ID获取业务租户
     * @param multiTenancyId 业务租户ID
     * @return MultiTenancyConfig
     */
    public MultiTenancyConfig getById(String multiTenancyId){
        MultiTenancyConfig multiTenancy = null;
        for (int i = 0; i < multiTenancies.size(); i++) {
            // Compares against each entry's own id, not its membership list, and keeps the first
            // match. A null argument never matches, because equalsIgnoreCase(null) is false.
            if(multiTenancies.get(i).getMultiTenancyId().equalsIgnoreCase(multiTenancyId)){
                multiTenancy = multiTenancies.get(i);
                break;
            }
        }
        return multiTenancy;
    }
    /**
     * 根据业务租户Id删除业务租户
     * @param multitenancyId 业务租户ID
     */
    public void deleteMultitenancyById(String multitenancyId){
        // Finds the entry by its own id through getById, so only the first entry with that id is
        // removed and any later duplicate stays in the list.
        MultiTenancyConfig multitenancy = getById(multitenancyId);
        if(multitenancy!=null){
            multiTenancies.remove(multitenancy);
        }
    }
    /**
     * 获取业务租户列表
     * @param multiTenancyId 业务租户ID
     * @return List
     */
    public List<MultiTenancyConfig> getMultiTenancyById(String multiTenancyId){
        // Always returns a list, empty when nothing matches, so the emptiness checks in the query
        // methods are what end those lookups early.
        List<MultiTenancyConfig> multiTenancyConfigList = new ArrayList<>();
        for (int i = 0; i < multiTenancies.size(); i++) {
            // containsTenancyId calls equalsIgnoreCase on the argument, so the id must be non-null
            // whenever an entry's membership list is non-empty.
            if(multiTenancies.get(i).containsTenancyId(multiTenancyId)){
                multiTenancyConfigList.add(multiTenancies.get(i));
            }
        }
        return multiTenancyConfigList;
    }

    /**
     * 获取Spu、元数据源和业务篮子信息
     * @param multiTenancyId 业务租户ID
     * @param srvRtRole 服务角色
     * @param basketId 业务篮子
     * @param rwFlag 读写标志
     * @return String
     */
    public String getSpuAndDsAndBskt(String multiTenancyId, String srvRtRole, String basketId, String rwFlag){
        String spuDsBsktStr = null;
        if(!"A".equalsIgnoreCase(moduleStatus)){
            return spuDsBsktStr;
        }
        List<MultiTenancyConfig> multiTenancyList = getMultiTenancyById(multiTenancyId);
        if(multiTenancyList==null||multiTenancyList.size()==0){
            return spuDsBsktStr;
        }
        MultiTenancyConfig multiTenancy;
        for(int i = 0; i<multiTenancyList.size(); i++){
            multiTenancy = multiTenancyList.get(i);
            spuDsBsktStr = multiTenancy.getSpuAndDsAndBskt(srvRtRole,basketId,rwFlag);
            if(spuDsBsktStr != null){
                break;
            }
        }
        return spuDsBsktStr;
    }
    /**
     * 获取Spu、数据源和业务篮子清单
     * @param multiTenancyId 业务租户ID
     * @param srvRtRole 服务角色
     * @return Map
     */
    public Map<String, Map<String, List<String>>> getSpuAndDsAndBsktList(String multiTenancyId, String srvRtRole){
        // Stays null unless at least one entry contributes a map, so an empty result comes back as
        // null rather than an empty map.
        Map<String, Map<String, List<String>>> spuAndDsAndBsktList = null;
        if(!"A".equalsIgnoreCase(moduleStatus)){
            return null;
        }
        List<MultiTenancyConfig> multiTenancyList = getMultiTenancyById(multiTenancyId);
        if(multiTenancyList==null||multiTenancyList.size()==0){
            return null;
        }
        MultiTenancyConfig multiTenancy;
        for(int i = 0; i<multiTenancyList.size(); i++){
            multiTenancy = multiTenancyList.get(i);
            Map<String, Map<String, List<String>>> tmpMap = multiTenancy.getSpuAndDsAndBsktList(srvRtRole);
            if (tmpMap != null) {
                if(spuAndDsAndBsktList == null) {
                    spuAndDsAndBsktList=new HashMap<>();
                }
                // Later entries overwrite earlier ones for the same outer key. For example, T1
                // giving {S1: a} and T2 giving {S1: b, S2: c} produce {S1: b, S2: c}.
                spuAndDsAndBsktList.putAll(tmpMap);
            }
        }
        return spuAndDsAndBsktList;
    }
    /**
     * 添加业务租户
     * @param multitenancy 业务租户
     */
    public void addMultitenancy(MultiTenancyConfig multitenancy){
        // Appends to the end, so entries added earlier take priority in every first-match lookup.
        multiTenancies.add(multitenancy);
    }
    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getModuleStatus() {
        return moduleStatus;
    }

    public void setModuleStatus(String moduleStatus) {
        this.moduleStatus = moduleStatus;
    }

    /**
     * Returns the field's own list, so adding or removing through it changes what the lookups
     * iterate.
     */
    public List<MultiTenancyConfig> getMultiTenancies() {
        return multiTenancies;
    }

    public void setMultiTenancies(List<MultiTenancyConfig> multiTenancies) {
        this.multiTenancies = multiTenancies;
    }
}
