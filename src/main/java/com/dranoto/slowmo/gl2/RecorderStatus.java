package com.dranoto.slowmo.gl2;

/**
 * Events of an export, in the order they come: PRE, PROGRESS..., SUCESS or ERROR, POST.
 */
public enum RecorderStatus {
    PRE, POST, PROGRESS, SUCESS, ERROR
}
