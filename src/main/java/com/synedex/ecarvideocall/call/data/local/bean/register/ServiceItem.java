/*
 * Part of RegisterInfoBean's serialised service list, so it implements Serializable and carries
 * its own fixed serialVersionUID.
 */
package com.synedex.ecarvideocall.call.data.local.bean.register;

import java.io.Serializable;

/**
 * One service of a registered terminal: its code (for example "RoadRescue"), whether the terminal
 * may use it now (membership), and its service ability (1 one-way live video, 2 two-way live video,
 * 3 one-way track video, 4 two-way operated video).
 */
public class ServiceItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String itemCode;
    /**
     * A boolean defaults to false, so an item that lacks this key counts as not usable.
     */
    private boolean used;
    /**
     * An int defaults to 0, which is none of the listed abilities 1 to 4.
     */
    private int serviceAbility;

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    public int getServiceAbility() {
        return serviceAbility;
    }

    public void setServiceAbility(int serviceAbility) {
        this.serviceAbility = serviceAbility;
    }
}
