package com.symetor.dp.configcenter.cache;

import com.symetor.dp.configcenter.ConfigCenterConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A room holds its components and NGX servers. Every lookup goes through the components, and the
 * first match in list order wins.
 */
public class RoomConfig implements ConfigCenterConstants {
    /** 配置信息:房间标识  */
    private String roomId;
    /** 配置信息:房间状态  */
    private String roomStatus;
    /** 配置信息:组件清单  */
    private List<CompConfig> comps = new ArrayList<>();
    /** 配置信息:NGX服务列表  */
    private List<NgxServerConfig> ngxServers = new ArrayList<>();

    /**
     * 获取组件地址信息
     * @param cpnId 组件ID
     * @param mdId 模块ID
     * @param multiTenancyId 业务租户ID
     * @param roleId 服务角色
     * @param basketId 业务篮子
     * @param rwFlag 读写标志
     * @param dsList 数据源列表
     * @param optionMap 可选项
     * @return String
     */
    public String getCompAddress(String cpnId, String mdId, String multiTenancyId, String roleId,
                                 String basketId, String rwFlag, List<String> dsList,
                                 Map<String, String> optionMap){
        String appAddress = null;
        // Only room status U blocks this search; a null status still searches every component.
        if("U".equalsIgnoreCase(roomStatus)){
            return appAddress;
        }
        for (int i = 0; i < comps.size(); i++) {
            appAddress = comps.get(i).getCompAddress(cpnId, mdId, multiTenancyId, roleId,basketId,rwFlag,
                    dsList,optionMap);
            if (appAddress != null) {
                break;
            }
        }
        return appAddress;
    }
    /**
     * 获取服务角色对应的数据源ID
     * @param compId 部署视图层组件ID
     * @param moduleId 模块ID
     * @param multiTenancyId 业务租户ID
     * @param srvRtRole 服务角色
     * @param spuId 分库规则ID
     * @param basketId 业务篮子
     * @param rwFlag 读写标志
     * @param dsList 数据源列表
     * @param appAddress 应用地址
     * @return String
     */
    public String getDsNumber(String compId, String moduleId, String multiTenancyId, String srvRtRole,
                              String spuId, String basketId, String rwFlag, List<String> dsList,
                              String appAddress){
        String dsNumberStr = null;
        // This lookup checks the component status, not the room status. Only a missing component
        // or one marked U returns null.
        CompConfig comp = getCompById(compId);
        if(comp==null||"U".equalsIgnoreCase(comp.getCompStatus())){
            return dsNumberStr;
        }
        return comp.getDsNumber(moduleId,multiTenancyId,srvRtRole,spuId,basketId,rwFlag,dsList,appAddress);
    }
    /**
     * 获取数据源标识和业务篮子
     * @param compId 部署视图层组件ID
     * @param moduleId 模块ID
     * @param multiTenancyId 业务租户ID
     * @param srvRtRole 服务角色
     * @param basketId 业务篮子
     * @param rwFlag 读写标志
     * @return string
     */
    public String getSpuAndDsAndBskt(String compId, String moduleId, String multiTenancyId, String srvRtRole,
                                     String basketId, String rwFlag){
        String spuDsBsktStr = null;
        CompConfig comp = getCompById(compId);
        // This lookup requires room status A and does not check the component status at this
        // level.
        if(comp!=null&&"A".equalsIgnoreCase(roomStatus)){
            return comp.getSpuAndDsAndBskt(moduleId,multiTenancyId,srvRtRole,basketId,rwFlag);
        }
        return spuDsBsktStr;
    }
    /**
     * 获取Spu、数据源和业务篮子清单
     * @param compId 部署视图层组件ID
     * @param moduleId 模块ID
     * @param multiTenancyId 业务租户ID
     * @param srvRtRole 服务角色
     * @return Map
     */
    public Map<String, Map<String, List<String>>> getSpuAndDsAndBsktList(String compId, String moduleId,
                                                                         String multiTenancyId,String srvRtRole){
        Map<String, Map<String, List<String>>> spuAndDsAndBsktList = null;
        CompConfig comp = getCompById(compId);
        // As above, room status must be A and a missing component gives null.
        if(comp!=null&&"A".equalsIgnoreCase(roomStatus)){
            return comp.getSpuAndDsAndBsktList(moduleId,multiTenancyId,srvRtRole);
        }
        return spuAndDsAndBsktList;
    }
    /**
     * 添加部署视图层组件节点
     * @param comp 部署视图层组件
     */
    public void addComp(CompConfig comp){
        // No duplicate check; getCompById returns the earliest component with a given ID.
        comps.add(comp);
    }
    /**
     * 根据组件ID获取组件配置
     * @param compId 部署视图层组件ID
     * @return CompConfig
     */
    public CompConfig getCompById(String compId) {
        CompConfig compConfig = null;
        for (int i = 0; i < comps.size(); i++) {
            // Returns the first match, ignoring case. A null compId throws when the list is
            // non-empty, while components with a null ID never match.
            if (compId.equalsIgnoreCase(comps.get(i).getCompId())) {
                compConfig = comps.get(i);
                break;
            }
        }
        return compConfig;
    }
    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomStatus() {
        return roomStatus;
    }

    public void setRoomStatus(String roomStatus) {
        this.roomStatus = roomStatus;
    }

    /**
     * Returns the live list, so changes through it alter later lookups.
     */
    public List<CompConfig> getComps() {
        return comps;
    }

    public void setComps(List<CompConfig> comps) {
        this.comps = comps;
    }

    public List<NgxServerConfig> getNgxServers() {
        return ngxServers;
    }

    public void setNgxServers(List<NgxServerConfig> ngxServers) {
        this.ngxServers = ngxServers;
    }
}
