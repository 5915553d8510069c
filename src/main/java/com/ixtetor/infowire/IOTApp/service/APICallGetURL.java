/*
 * Fetches the list of server environments and maps each child of the first URLList element to an
 * OBJEnv. Each OBJEnv holds the environment's id, name and the URLs of its services. The class
 * overrides getUrl and useCompression, so this call uses its own lookup endpoint and sends no
 * compression.
 */
package com.ixtetor.infowire.IOTApp.service;

import com.ixtetor.infowire.IOTApp.model.OBJEnv;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class APICallGetURL extends APICall<List<OBJEnv>> {

	@Override
	public List<OBJEnv> parseResponse(Element result) {
		NodeList urls = ((Element) result.getElementsByTagName("URLList").item(0)).getChildNodes();
		List<OBJEnv> environments = new ArrayList<OBJEnv>();
		for (int i=0; i<urls.getLength(); i++){
			Element e = (Element) urls.item(i);
			OBJEnv o = new OBJEnv();
			// Each field takes the named child element's value, and envId is kept as a String.
			o.envId = XE(e, "IntURLId");
			o.name = XE(e, "StrURLName");
			o.urlWap = XE(e, "StrURLWap");
			o.urlUpdate = XE(e, "StrURLUpdate");
			o.urlWS = XE(e, "StrURLWS");
			o.urlUploadPics = XE(e, "StrURLPic");
			o.urlSiteTool = XE(e, "StrURLSiteTool");
			environments.add(o);
		}
		return environments;
	}

	@Override
	public String getCallName() {
		return "GetURL";
	}

	@Override
	public String getUrl() {
		// The endpoint comes from the iotapp.geturl system property, with a built-in default when
		// the property is not set.
		return System.getProperty("iotapp.geturl", "https://www.service.example/infourlws/MobileV4.asmx");
	}
	
	@Override
	protected boolean useCompression(){
		return false;
	}
}
