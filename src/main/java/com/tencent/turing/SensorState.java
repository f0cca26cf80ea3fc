/*
 * A mutable result holder with one support flag and an integer of sensor flags.
 */
package com.tencent.turing;

/**
 * Filled by SensorChecker.
 */
public class SensorState {
    public boolean allSensorsSupported;
    public int sensorFlags;
}
