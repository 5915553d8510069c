/*
 * A Check that also carries two text fields, moreInfo and parent.
 */
package com.ixtetor.infowire.IOTApp.model.installation;

import java.io.Serializable;

public class Keepalive extends Check implements Serializable {
    private static final long serialVersionUID = 3401977326946971191L;

    public String moreInfo, parent;
}
