/*
 * Serializable record of one sensor check: its time and sensor class, plus battery, rssi,
 * rssiColor, level, counter, cpv and fails readings, all held as strings.
 */
package com.ixtetor.infowire.IOTApp.model.installation;

import com.ixtetor.infowire.IOTApp.model.enums.SensorClass;

import java.io.Serializable;

public class Check implements Serializable {
    private static final long serialVersionUID = 3594311693233248811L;

    public int id;
    public String time;
    public SensorClass sensorClass;
    public String battery;
    public String rssi;
    public String rssiColor;
    public String sensorLevel;
    public String sensorCounter;
    public String cpv;
    public String fails;

}
