/*
 * Serializable description of one coordinator device with its MAC, location, SIM, area and type
 * ids that may be null, and alive and sleep settings; it holds the routers and checkpoints under
 * it in two integer-keyed maps, alongside a separate CPCount field.
 */
package com.ixtetor.infowire.IOTApp.model.installation;

import com.ixtetor.infowire.IOTApp.model.SerializableLocation;
import com.ixtetor.infowire.IOTApp.model.enums.SensorClass;

import java.io.Serializable;
import java.util.HashMap;

public class Coordinator implements Serializable {
    private static final long serialVersionUID = -7650166979250946591L;

    public int id;
    public String name, MAC;
    public SensorClass sensorClass;
    public SerializableLocation location;
    public String description;
    public String sim;
    public Integer area;
    public Integer type;
    public int alive, sleep;
    public int CPCount;

    public HashMap<Integer,Router> routers;
    public HashMap<Integer,Checkpoint> checkpoints;
}
