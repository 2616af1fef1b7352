/*
 * Bean tree for the register reply: the success flag as text, a nested Terminal holding the
 * identifiers, and a list of ServiceItem entries. Every class reachable from the root implements
 * Serializable with a fixed serialVersionUID, because Java serialisation of the whole object fails
 * as soon as any reachable field is not serialisable.
 */
package com.synedex.ecarvideocall.call.Bean;

import com.synedex.ecarvideocall.call.data.local.bean.register.ServiceItem;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The register reply (3009): whether the terminal is registered, its identifiers and the services it
 * holds. It is kept in preferences in serialised form, so it and its parts are Serializable.
 */
public class RegisterInfoBean implements Serializable {

    /**
     * Fixed at 1 so that a stored copy still deserialises after compatible changes; changing the
     * value makes copies already stored unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String success;
    private Terminal terminal;
    /**
     * Declared as ArrayList, which is Serializable, rather than as List, so the field's own type
     * guarantees that the list can be serialised.
     */
    private ArrayList<ServiceItem> serviceItem;

    public String getSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public Terminal getTerminal() {
        return terminal;
    }

    public void setTerminal(Terminal terminal) {
        this.terminal = terminal;
    }

    public ArrayList<ServiceItem> getServiceItem() {
        return serviceItem;
    }

    public void setServiceItem(ArrayList<ServiceItem> serviceItem) {
        this.serviceItem = serviceItem;
    }

    /** The registered terminal (the car device's SIM and modem) as the rescue platform knows it. */
    public static class Terminal implements Serializable {

        /**
         * The nested class needs its own id because it is serialised as a separate class from
         * RegisterInfoBean.
         */
        private static final long serialVersionUID = 1L;

        private String cid;
        private String iccid;
        private String imei;
        /**
         * Constants.getCallNo uses this as the prefix of every call number; when it is null, the
         * call number is the time alone.
         */
        private String terminalId;
        private String platformsTerminalId;

        public String getCid() {
            return cid;
        }

        public void setCid(String cid) {
            this.cid = cid;
        }

        public String getIccid() {
            return iccid;
        }

        public void setIccid(String iccid) {
            this.iccid = iccid;
        }

        public String getImei() {
            return imei;
        }

        public void setImei(String imei) {
            this.imei = imei;
        }

        public String getTerminalId() {
            return terminalId;
        }

        public void setTerminalId(String terminalId) {
            this.terminalId = terminalId;
        }

        public String getPlatformsTerminalId() {
            return platformsTerminalId;
        }

        public void setPlatformsTerminalId(String platformsTerminalId) {
            this.platformsTerminalId = platformsTerminalId;
        }
    }
}
