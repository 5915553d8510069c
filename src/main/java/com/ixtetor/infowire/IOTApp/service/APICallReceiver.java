package com.ixtetor.infowire.IOTApp.service;

import android.content.Context;

import com.ixtetor.infowire.IOTApp.model.ResponseStatus;

/**
 * Receives a call's progress, an error with its code, or the parsed data with its
 * status.
 */
public interface APICallReceiver<T> {
	public void gotProgress(int progress);
	public void gotError(Context c,int errorCode, String errorMessage);
	public void gotResponse(ResponseStatus status, T data);
}
