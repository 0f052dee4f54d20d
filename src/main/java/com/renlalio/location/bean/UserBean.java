package com.renlalio.location.bean;

import com.renlalio.location.model.HomeViewModel;

/**
 * 好友信息，字段与后台 friendList 一致
 */
public class UserBean {
    private int user_id;
    private String remark = "";
    private String place_str = "";
    private String latitude = "0";
    private String longitude = "0";
    private String create_time = "";
    /**
     * 是否允许对方查看我的位置与轨迹
     */
    private boolean permission = true;
    /**
     * 对方是否允许我查看
     */
    private boolean fred_permission = true;

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getPlace_str() {
        return place_str;
    }

    public void setPlace_str(String place_str) {
        this.place_str = place_str;
    }

    public String getAddress() {
        return place_str;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public boolean getPermission() {
        return permission;
    }

    public void setPermission(boolean permission) {
        this.permission = permission;
    }

    /**
     * 是否为"我自己"那一行
     */
    public boolean isOneSelf() {
        return this == HomeViewModel.Companion.getMyselfUserBean();
    }

    /**
     * 对方是否允许我查看其轨迹
     */
    public boolean seePermission() {
        return fred_permission;
    }

    /**
     * 我是否允许对方查看
     */
    public boolean friendHavePermission() {
        return permission;
    }

    public int permissionToInt(boolean permission) {
        return permission ? 1 : 0;
    }
}
