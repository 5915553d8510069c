/*
 * Requests the image stored for one check, given by the "checkId" filter entry, and turns the
 * Base64 text of the Image element in the reply into a Picture backed by a file.
 */
package com.ixtetor.infowire.IOTApp.service.installation;

import com.ixtetor.infowire.IOTApp.model.Picture;
import com.ixtetor.infowire.IOTApp.service.APICall;
import com.ixtetor.infowire.IOTApp.util.Base64;

import java.util.Map;

import org.w3c.dom.Element;

public class APICallGetCheckImage extends APICall<Picture>{

	public static final String checkId = "checkId";
	
	@Override
	protected void fillRequestParameters(Map<String, Object> filters,
			Element root) {
		appendElementWithValue(root, "CheckId", filters.get("checkId").toString());
	}

	@Override
	public Picture parseResponse(Element root) {
		Picture picture = new Picture();
		Element imageEl = NodeForName(root, "Image");
		// Only the text of the first child node is decoded, so the Image element must hold the
		// Base64 data as its first child.
		byte[] bytes = Base64.decode(imageEl.getChildNodes().item(0).getTextContent());
		picture.createFile(bytes);
		return picture;
	}

	@Override
	public String getCallName() {
		return "GetCheckImage";
	}

}
