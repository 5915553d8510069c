/*
 * Named environment settings that hold server addresses; Picture.upload posts to urlUploadPics.
 */
package com.ixtetor.infowire.IOTApp.model;

public class OBJEnv {
	public String urlWS;
	public String urlUpdate;
	public String urlUploadPics;
	public String urlWap;
	public String urlSiteTool;
	public String name;
	public String envId;
}
