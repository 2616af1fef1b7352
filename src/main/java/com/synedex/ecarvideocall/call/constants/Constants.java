/*
 * Holds the ordinary-call flag and builds a number for each call.
 */
package com.synedex.ecarvideocall.call.constants;

import com.synedex.ecarvideocall.call.Bean.RegisterInfoBean;

/**
 * Call constants: isCallBack 0 is an ordinary call (not a call-back the agent asked for), and each
 * call gets a call number made of the terminal id and the time it starts.
 */
public class Constants {

    public static final int NOT_CALL_BACK = 0;

    /**
     * For example, terminal id "ABC" at 1500000000000 ms gives "ABC1500000000000"; with no
     * register info or no terminal id, the result is the milliseconds alone. Two calls in the same
     * millisecond get the same number.
     */
    public static String getCallNo(RegisterInfoBean registerInfo) {
        String terminalId = "";
        if (registerInfo != null && registerInfo.getTerminal() != null
                && registerInfo.getTerminal().getTerminalId() != null) {
            terminalId = registerInfo.getTerminal().getTerminalId();
        }
        return terminalId + System.currentTimeMillis();
    }
}
