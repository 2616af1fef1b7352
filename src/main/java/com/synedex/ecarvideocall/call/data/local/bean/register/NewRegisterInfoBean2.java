package com.synedex.ecarvideocall.call.data.local.bean.register;

/**
 * The second form of the register reply kept by AuthSigHelpter; none of its contents are read.
 */
public class NewRegisterInfoBean2 {
}
