/*
 * Reason codes for cell-log rows, held as plain constants with no fields or behaviour.
 */
package com.example.myandroid;

/**
 * Why a cell row was written; the name is the CSV "source" column.
 */
enum CellEvent {
    NOREASON, RESUME, PAUSE, DESTROY, TOUCH, BASE, SSI, DATA, CELLINFO, SAVE, EXIT, BLOW, THIGH, VLOW
}
