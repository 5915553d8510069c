package com.ixtetor.infowire.managers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ixtetor.infowire.IOTApp.SharedObjects;
import com.ixtetor.infowire.IOTApp.model.ResponseStatus;
import com.ixtetor.infowire.IOTApp.service.APICallGetLanguageStringTable;
import com.ixtetor.infowire.IOTApp.service.APIParameters;
import com.ixtetor.infowire.IOTApp.service.SimpleAPICallReceiver;
import com.ixtetor.infowire.IOTApp.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Maps string codes to display text, loaded from a private copy of an XML table.
 */
public class StringTableManager  {
	
	private File getStringTableFile() {
		File dir = SharedObjects.context().getDir("data", Context.MODE_PRIVATE);
		return new File(dir.getPath() + "/stringtable.xml");		
	}
	
	private void createDefaultFile(File file) throws IOException {
		InputStream in = SharedObjects.context().getResources().getAssets().open("default_string_table.xml");
		OutputStream out = new FileOutputStream(file);
		byte[] buff = new byte[4096];
		int read;
		while ((read = in.read(buff))!=-1){
			out.write(buff,0,read);
		}
		out.close();
		in.close();		
	}
	
	public StringTableManager() throws IOException, SAXException {
		File file = getStringTableFile();
		// On first run the bundled default table is copied into app storage.
		if (!file.exists()) {
			createDefaultFile(file);
		}
		
		try {
			buildStringTable();
		}
		catch (Exception e) { //corrupt XML file?
			createDefaultFile(file);
			buildStringTable();
		}
	}
	
	HashMap<String, String> tableData;
	
	public void buildStringTable() throws IOException, SAXException {
		// A fresh map is built each time, so codes no longer in the file do not survive a reload.
		// It replaces the live table only once the whole file is read, so a failed read keeps it.
		HashMap<String, String> newTableData = new HashMap<String, String>();
		DocumentBuilder builder = Utils.getXMLDocumentBuilder();
		InputStream in = new FileInputStream(getStringTableFile());
		try {
			Document dom = builder.parse(in);
			NodeList items = dom.getElementsByTagName("Item");
			for (int i=0;i<items.getLength();i++){
				Element item = (Element)items.item(i);
				// If a Code appears more than once, the later Item's Text wins.
				newTableData.put(item.getAttribute("Code"), item.getAttribute("Text"));
			}
		} finally {
			in.close();
		}
		tableData = newTableData;
	}
	
	public String stringByCode(String code) {
		// An unknown code comes back unchanged, so callers always get a non-null string for a
		// non-null code.
		return tableData.containsKey(code) ? tableData.get(code) : code;
	}
	
	public static String stringForCode(String code) {
		return SharedObjects.getStringTableManager().stringByCode(code);
	}
	
	/**
	 * check version of string table against application version, and download a new string table from the server if needed 
	 */
	public void refreshAutomaticllyIfNeeded(Context context, final Runnable onCompletion) {
		try {
			String versionStringInPrefs = UserPreferencesManager.current().getLastVersionStringtableSync();
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String version = pInfo.versionName;
						
			// The table is downloaded again only when the app's versionName differs from the one
			// recorded at the last sync.
			if (version.equals(versionStringInPrefs)) {
				Log.v("infowire", "String table is up-to-date");
				onCompletion.run();
			}
			else {
				int languageId = SharedObjects.getUserPreferences().getActiveLanguageId();
				Log.v("infowire", "Updating string table from version:" + versionStringInPrefs + " to version:" + version);
				refresh(context, languageId, onCompletion);				
			}
		} catch (PackageManager.NameNotFoundException e) {
			// Without package info the refresh is skipped, but the caller still continues.
			onCompletion.run();
		}
	}

	/**
	 * refresh the string table from the server 
	 */
	public void refresh(final Context context, final int languageId, final Runnable onCompletion) {
		APIParameters params = new APIParameters();
		params.put("languageId", languageId);
		new APICallGetLanguageStringTable().execute(null, params , new SimpleAPICallReceiver<String>() {
			@Override
			public void gotResponse(ResponseStatus status, String result) {
				File file = getStringTableFile();
				try {
					// The file is replaced before parsing. The version and language are saved only
					// after buildStringTable succeeds, so a failed load leaves the old version in
					// preferences and the next check retries.
					file.delete();
					file.createNewFile();
					OutputStream out = new FileOutputStream(file);
					out.write(result.getBytes());
					out.close();
					buildStringTable();
					
					PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					String version = pInfo.versionName;
					UserPreferencesManager.current().setLastVersionStringtableSync(version);
					Log.v("infowire", "String table is now at version:" + version);
					
					UserPreferencesManager.current().setActiveLanguageId(languageId);
					UserPreferencesManager.current().saveEncrypted();
					
					if (onCompletion != null) onCompletion.run();
				}
				catch (Exception e) {
					// The table in use stays, the version left unsaved makes the next check retry,
					// and the caller goes on with the table it has.
					Log.e("infowire", "String table refresh failed", e);
					if (onCompletion != null) onCompletion.run();
				}
			}

			@Override
			public void gotError(Context ctx, int code, String message) {
				// As a failed load: the table in use stays, and the caller goes on with it.
				if (onCompletion != null) onCompletion.run();
			}
		});
		
	}
	

}
