/*
 * Keeps a picture's bytes in a uniquely named file under the app's private data directory and
 * uploads that file as a multipart POST. While remoteId is 0 the picture counts as local, and its
 * bytes, text form and bitmap are read from the file. A successful upload stores the server's
 * positive id and deletes the file. The context comes from SharedObjects, which must be ready
 * before a file is created.
 */
package com.ixtetor.infowire.IOTApp.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixtetor.infowire.IOTApp.SharedObjects;
import com.ixtetor.infowire.IOTApp.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.UUID;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class Picture implements Serializable {
	private static final long serialVersionUID = -8629452437080574692L;
	public String name;
	public String localFileName;
	public String note = "";
	public int remoteId;
	public boolean toScan = false;
	
	public Picture() {
		localFileName = null;
		note = "";
		toScan = false;
	}
	
	/**
	 * Writes the bytes to a new file at once, so localFileName is set after construction.
	 */
	public Picture(byte[] pictureData) {
		note = "";
		toScan = false;
		createFile(pictureData);
	}
	
	/**
	 * The delete result is not checked. The path is cleared either way, so later reads return null
	 * and uploads do nothing.
	 */
	public void removeLocalFile() {
		if (localFileName == null)
			return;
		
		File file = new File(localFileName);
		file.delete();
		localFileName = null;
	}
	
	/**
	 * Reads the whole file into an array sized from its length; a missing file or a read error
	 * returns null.
	 */
	public byte[] getPicImage() {
		if (localFileName == null)
			return null;
		File file = new File(localFileName);
		try {
			FileInputStream fis = new FileInputStream(file);
			byte[] b = new byte[(int) file.length()];
			fis.read(b);
			fis.close();
			return b;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return null;
	}
	
	public String getPictureString() {
		if (getPicImage() != null)
			return Utils.bitmapToTextString(getPicImage());
		else
			return "";
	}
	
	public int id = -1;
	
	/**
	 * Only local pictures give a bitmap; once uploaded, remoteId is non-zero and null is returned.
	 */
	public Bitmap getBitmap() {
		if (remoteId == 0)
			return Utils.bitmapFromByteArray(getPicImage());
		else
			return null;
	}
	
	/**
	 * Reuses an existing path, so calling again overwrites the same file; otherwise a new
	 * pic-<random UUID>.jpg name is made. Write errors are only printed.
	 */
	public void createFile(byte[] bytes) {
		Context cont=SharedObjects.context();
		File dir = cont.getDir("data", Context.MODE_PRIVATE);
		
		if (localFileName == null) {
			String name="pic-"+UUID.randomUUID().toString()+".jpg";
			localFileName=dir.getPath()+"/"+name;
		}
		
		File file = new File(localFileName);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(bytes);
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isLocal() {
		return (remoteId == 0);
	}

	
	/**
	 * Example: a body of 42 sets remoteId to 42 and deletes the file. A body of 0 or -3 resets
	 * remoteId to 0 and throws. Non-numeric text throws NumberFormatException.
	 * BasicResponseHandler throws an HttpResponseException, which is a ClientProtocolException,
	 * for status codes of 300 and above.
	 */
	public void upload(boolean uploadPinCode) throws ClientProtocolException, IOException, NumberFormatException {
		if (localFileName == null)
			return; // No data to upload
		MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

		File file = new File(localFileName);
		// Create image part
		ContentBody fileBody = new FileBody(file, "image/jpeg");
		mpEntity.addPart("images", fileBody);
		
		// add data
		String phone = SharedObjects.getUserPreferences().getPhoneId();
		mpEntity.addPart(phone, new StringBody(phone));
		// The UploadType part is sent only when uploadPinCode is true.
		if (uploadPinCode)
			mpEntity.addPart("UploadType", new StringBody("T"));
			
		HttpPost httpPost = new HttpPost(SharedObjects.getUserPreferences().getObjEnv().urlUploadPics);
		httpPost.setEntity(mpEntity);
		HttpClient httpClient = new DefaultHttpClient();
		String result = httpClient.execute(httpPost, new BasicResponseHandler());
		if (result == null || result.length() <= 0) 
			throw new RuntimeException("Unable to upload image");
		
		remoteId = Integer.valueOf(result);
		
		// A refused upload leaves the picture local, so it is tried again.
		if (remoteId <= 0) {
			remoteId = 0;
			throw new RuntimeException("Bad server response");
		}

		// remove local file
		removeLocalFile();
		
	}
	
	/**
	 * Returns empty text until a positive remote id exists.
	 */
	public String getPictureRemoteId() {
		if (this.remoteId > 0)
			return String.valueOf(this.remoteId);
		return "";
	}
	
}
