/*
 * Plain holder for an NGX server's identifier and status string ("A" active, "U" disabled).
 * RoomConfig keeps a list of these beside its components, but its address and data-source lookups
 * never read them.
 */
package com.symetor.dp.configcenter.cache;

/**
 * NGX服务配置信息
 **/
public class NgxServerConfig {
    /** 配置信息:NGX服务标识 */
    private String ngxServerId;
    /** 配置信息:NGX服务状态(A:生效，U:停用)  */
    private String ngxServerStatus;

    public String getNgxServerId() {
        return ngxServerId;
    }

    public void setNgxServerId(String ngxServerId) {
        this.ngxServerId = ngxServerId;
    }

    public String getNgxServerStatus() {
        return ngxServerStatus;
    }

    public void setNgxServerStatus(String ngxServerStatus) {
        this.ngxServerStatus = ngxServerStatus;
    }
}
