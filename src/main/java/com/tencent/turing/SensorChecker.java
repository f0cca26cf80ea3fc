/*
 * Records which motion sensors the device reports into a SensorState: a bitmap of found sensors,
 * and a flag that is true only if all three were found.
 */
package com.tencent.turing;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

public class SensorChecker {
    public static void checkSensors(Context ctx, SensorState state) {
        if (state != null) {
            int supportBitmap = 0x00;
            boolean allSupported = true;
            int[] types = new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY};

            supportBitmap |= 0x01;
            SensorManager manager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
            // Bit i is set when types[i] has a default sensor, so accelerometer, gyroscope and
            // gravity map to bits 0, 1 and 2; with all three present the bitmap is 0x07.
            for (int i = 0; i < types.length; i++) {
                Sensor s = manager.getDefaultSensor(types[i]);
                boolean curSupported = s != null;
                supportBitmap |= (curSupported ? 0x01 : 0x00) << i;
                allSupported = allSupported && curSupported;
            }
            state.allSensorsSupported = allSupported;
            state.sensorFlags = supportBitmap;
        }
    }
}
