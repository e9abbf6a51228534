// Stand-in for the Umeng social SDK: error reported to sign-in listeners.
package com.umeng.socialize.exception;

public class SocializeException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
