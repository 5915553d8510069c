// Stand-in for Firebase's com.google.firebase.iid.InstanceIdResult (firebase-iid does not resolve
// here): holds the install's push token.
package com.google.firebase.iid;

/**
 * Firebase's InstanceIdResult also has getId.
 */
public class InstanceIdResult {

	private String token;

	InstanceIdResult(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
