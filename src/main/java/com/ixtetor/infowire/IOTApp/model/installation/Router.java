/*
 * Serializable description of one router device: id, alive and power settings, name, MAC, sensor
 * class, an area id that may be null, and a description.
 */
package com.ixtetor.infowire.IOTApp.model.installation;

import com.ixtetor.infowire.IOTApp.model.enums.SensorClass;

import java.io.Serializable;

public class Router implements Serializable {
    private static final long serialVersionUID = -6296627436135874062L;

    public int id, alive, power;
    public String name, MAC;
    public SensorClass sensorClass;
    public Integer area;
    public String description;
}
