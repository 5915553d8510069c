/*
 * Serializable description of one checkpoint device: id, name, MAC, sensor class, area and type
 * ids that may be null, and integer settings such as alive, retry and sleep.
 */
package com.ixtetor.infowire.IOTApp.model.installation;

import com.ixtetor.infowire.IOTApp.model.enums.SensorClass;

import java.io.Serializable;

public class Checkpoint implements Serializable {
    private static final long serialVersionUID = -2883217427743931306L;

    public int id;
    public String name;
    public String MAC;
    public SensorClass sensorClass;
    public String description;
    public Integer area, type;
    public int battery, alive, alerts, reading, retry, quit, sleep;
}
