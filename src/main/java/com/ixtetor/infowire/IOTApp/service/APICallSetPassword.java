/*
 * Sends a user id and a mobile password and returns the reply's ResultCode and MobToken together
 * in a Result. Both parameters must be Strings, since they are cast.
 */
package com.ixtetor.infowire.IOTApp.service;

import java.util.Map;

import org.w3c.dom.Element;

public class APICallSetPassword extends APICall<APICallSetPassword.Result> {

	public class Result {
		public String resultCode;
		public String mobToken;
	}
	
	@Override
	protected void fillRequestParameters(Map<String, Object> params,
			Element request) {
		Element e = request.getOwnerDocument().createElement("UserId");
		e.setTextContent((String) params.get("userId"));
		request.appendChild(e);
		Element p = request.getOwnerDocument().createElement("MobPassword");
		p.setTextContent((String) params.get("password"));
		request.appendChild(p);
	}

	@Override
	public Result parseResponse(Element result) {
		// Result is an inner class and needs an enclosing APICallSetPassword, so a fresh instance
		// is created here to serve as that enclosing object.
		Result res = new APICallSetPassword().new Result();
		res.resultCode = XE(result, "ResultCode");
		res.mobToken = XE(result, "MobToken");
		return res;
	}

	@Override
	public String getCallName() {
		return "AndroidSetPassword";
	}

}
