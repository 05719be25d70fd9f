/*
 * States a DFU operation can report, from Idle through Completed, Aborted or Error.
 */
package com.brirera.xampionapi;

public enum DfuStatus {
        Idle,
        Connecting,
        Connected,
        Disconnecting,
        Disconnected,
        Starting,
        Started,
        Completed,
        Aborted,
        Error;
}
