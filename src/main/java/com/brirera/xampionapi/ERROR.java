package com.brirera.xampionapi;

/**
 * Code for identifying possible errors in the API
 */
public enum ERROR {
    /**
     * NONE means success, and every other value names a failure cause.
     */
    NONE, INVALID_HANDLE, INVALID_REFERENCE, ARGUMENT_OUT_OF_RANGE, INBUFF_NULL, INVALID_DATA, INVALID_LENGTH, CRC
}
