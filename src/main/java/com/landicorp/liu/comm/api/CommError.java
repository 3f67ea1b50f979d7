/*
 * Carries a link failure as a checked exception with three integer codes; the constructor sets
 * only the main code, so the sub-code and detail code stay 0 until their setters run.
 */
package com.landicorp.liu.comm.api;

/**
 * A link failure: its code, sub-code and detail code.
 */
class CommError extends Exception {
    private int errorCode;
    private int subErrorCode;
    private int detailCode;

    CommError(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    void setErrorCode(int code) {
        errorCode = code;
    }

    void setSubErrorCode(int code) {
        subErrorCode = code;
    }

    void setDetailCode(int code) {
        detailCode = code;
    }

    int getErrorCode() {
        return errorCode;
    }

    int getSubErrorCode() {
        return subErrorCode;
    }

    int getDetailCode() {
        return detailCode;
    }
}
