package com.ixtetor.infowire.IOTApp.model;

import android.content.Context;
import android.os.AsyncTask;

import com.ixtetor.infowire.IOTApp.SharedObjects;
import com.ixtetor.infowire.IOTApp.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The active visit is held by SharedObjects and serialized whole to visit.dat in the private
 * "data" directory.
 */
public class Visit implements Serializable {

	private static final long serialVersionUID = -914893480460915565L;
	
	// async save task
	class saveTask extends AsyncTask<Visit, Void, Boolean> {

		/** The visit as it stood when the save was asked for; null if it could not be serialized. */
		private byte[] visitBytes;

		@Override
		protected void onPreExecute() {
			// Serialized here, on the thread that changes the visit, so the background write
			// never reads its lists while they change.
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bytes);
				out.writeObject(Visit.this);
				out.close();
				visitBytes = bytes.toByteArray();
			} catch (IOException e) {
			}
		}

		@Override
		protected Boolean doInBackground(Visit... param) {

			// Runs one at a time with purgeCurrentVisit, and a visit that was ended before this
			// runs is not written back.
			synchronized (Visit.class) {
				if (Visit.current() != param[0])
					return true;
				if (visitBytes == null)
					return false;
				try {
					// save it in not-yet-stored file 
					File dataDirectory = SharedObjects.context().getDir("data", Context.MODE_PRIVATE );
					// The visit is written to visit.dat.new first, so a write that throws leaves
					// visit.dat untouched.
					File notStoredVisitFile = new File (dataDirectory.getPath() + "/visit.dat.new");
					FileOutputStream out = new FileOutputStream(notStoredVisitFile);
					out.write(visitBytes);
					out.close();
					
					// all fine, now delete visit.dat.prev and move visit.dat there
					// then, move not-yet-stored file to visit.dat
					File previousStoredVisitFile = new File (dataDirectory.getPath() + "/visit.dat.prev"); 
					// The order matters. The old .prev goes first, the current visit.dat becomes
					// .prev, and then the new file takes its name, so one older copy is always kept.
					previousStoredVisitFile.delete();
					Visit.getVisitFile().renameTo(previousStoredVisitFile);
					notStoredVisitFile.renameTo(Visit.getVisitFile());
					
					
				} catch (IOException e) {
					// saving failed
					return false;
				}
			}
			
			// Only a failed serialization or an IOException from the write reports false.
			return true;
		}
		
	    @Override
	    protected void onPostExecute(Boolean result) {
	    	// onPostExecute runs on the UI thread, so the error form can be shown here.
	    	if (!result) 
	    		// show error
	    		Utils.showSimpleTextForm(SharedObjects.context(), "Error saving visit");
	    }
		
	}
	
	//	this is the single current visit
	
	/** visit id */
	public int visitId;
	
	/** visit # */
	public String visitCode = "";
	
	/** visit start date */
	public Date visitStartDate;
	
	/** visit client id */
	public int clientId;
	
	/** visit client name */
	public String clientName;
	
	/** visit task name */
	public String taskName; 
	
	/** visit scanned barcodes */
	public List<BarcodeData> barcodes;
	
	/** note */
	public String visitNote = "";
	
	/** signature image */
	public Picture signaturePic;

	/** admin messages map */
	public Map<Integer, MessageGroup> messageGroupsMap;
	
	/** visit client checkpoints*/
	public List<ClientCheckpoint> clientCheckpoints;
	
	/** added barcodes */
	public List<NewBarcodeData> addedBarcodes;
	/** replaced barcodes */
	public List<ReplaceBarcodeData> replacedBarcodes;
	
	/** email id */
	public Integer emailId;
	
	/** emails */
	public List<GenericIdPair> emails;
	/** sites */
	public List<Site> sites;
	/** responsibilities */
	public List<GenericIdPair> responsibilities;
	/** measure units */
	public List<GenericIdPair> measureUnits;
	/** templates */
	public List<Template> templates;
	/** areas */
	public List<GenericIdPair> areas;
	/** catalog items */
	public List<CatalogItem> catalogItems;
    /** Signature name */
    public String signatureName = "";
   
	
	public enum VisitSignatureType {
        Optional,
        Mandatory
    }
    
    /** signature is optional/mandatory */
	public VisitSignatureType visitSignatureType;
    /** signature instruction text */
    public String visitSignatureText;

	
//  global methods

	/** @return Active visit */
    public static Visit current()
    {
    	// This is null when no visit is open. It reads the in-memory visit, not the file.
    	return SharedObjects.getActiveVisit();
    }

    public static boolean hasOpenVisit() {
    	return current() != null;
    }
    
    public CatalogItem getCatalogItemById(int id) {
    	
    	// Returns null when there are no catalog items or no id matches. The first match wins.
    	if (catalogItems == null)
    		return null;
    	
    	for (CatalogItem catalogItem : catalogItems)
    		if (catalogItem.id == id) 
    			return catalogItem;
    	
    	return null;
    	
    }
    
    public BarcodeData getBarcodeDataByBarcode(Barcode barcode) {
    	
    	// An id of -1 means the barcode has no id yet, so it is matched by serial. barcodes must
    	// be non-null.
    	if (barcode.id == -1) {
    		// no ID, match by serial
    		for ( BarcodeData barcodeData : barcodes) {
    			if (barcodeData.serial.equals(barcode.serial))
    				return barcodeData;
    		}
    	}
    	else {
    		// real ID
    		for ( BarcodeData barcodeData : barcodes) {
    			if (barcodeData.id == barcode.id)
    				return barcodeData;
    		}
    	}
    	
    	return null;
    }
    
	/** @return Visit file */
	public static File getVisitFile() {
		File dataDirectory = SharedObjects.context().getDir("data", Context.MODE_PRIVATE );
		File visitFile = new File (dataDirectory.getPath() + "/visit.dat");
		return visitFile;
	}
	
	/** Clears active visit and removes its stored data */
    public static void removeCurrentVisit()
    {
    	// The in-memory visit is cleared before its files are deleted.
    	SharedObjects.setActiveVisit(null);
    	purgeCurrentVisit();
    }
	
	/** Loads visit from storage */
	public static Visit loadFromStorage() {
		// An object of another type stored in the file throws ClassCastException.
		return (Visit) Utils.readObjectFromFile(getVisitFile());
	}
	
	/** Saves visit */
	public void save() {
		(new saveTask()).execute(this);
	}
	
	/** Saves current visit */
	public static void saveCurrent() {
		// With no active visit, saving means deleting the stored files, so an ended visit is not
		// loaded again.
		if (current() != null)
			current().save();
		else
			purgeCurrentVisit();
	}
	
	/** Removes current visit */
	public static synchronized void purgeCurrentVisit() {
		// delete visit.dat, visit.dat.prev file and all images
		File dataDirectory = SharedObjects.context().getDir("data", Context.MODE_PRIVATE );
		// visit.dat.new is left in place. Every file ending in "jpg" in the data directory is
		// deleted, whichever visit made it.
		getVisitFile().delete(); 
		File previousStoredVisitFile = new File (dataDirectory.getPath() + "/visit.dat.prev");
		previousStoredVisitFile.delete();
		for (File file : dataDirectory.listFiles())
			if (file.getName().endsWith("jpg"))
				file.delete();
	}
	
	/** @return List of local pictures for upload */
	public List<Picture> getPicturesForUpload() {
		// Per barcode, in order, this collects the local scan image, the local barcode pictures
		// and the local question answer pictures. barcodes, pictures and questions must all be
		// non-null.
		List<Picture> result = new ArrayList<Picture>();
		for (BarcodeData barcode: barcodes) {
			if (barcode.barcodeScanImage != null &&
					barcode.barcodeScanImage.isLocal())
				result.add(barcode.barcodeScanImage);
			for (Picture scanedPicture: barcode.pictures)
				if (scanedPicture.isLocal())
					result.add(scanedPicture);
			for (Question question: barcode.questions) {
				if (question.answerPicture != null &&
						question.answerPicture.isLocal())
					result.add(question.answerPicture);	
			}
		}

		return result;
	}

	
	/** Return number of local pictures  */
	public int getNumberOfLocalPictures() {
		// This counts exactly what getPicturesForUpload returns, so the two methods must change
		// together.
		int result = 0;
		for (BarcodeData barcode: barcodes) {
			if (barcode.barcodeScanImage != null &&
					barcode.barcodeScanImage.isLocal())
				result++;
			for (Picture scanedPicture: barcode.pictures)
				if (scanedPicture.isLocal())
					result++;
			for (Question question: barcode.questions) {
				if (question.answerPicture != null &&
						question.answerPicture.isLocal())
					result++;	
			}
		}
		
		return result;
	}
	
	/** @return number of unreported alerts */
	public int getAlertsCount() {
		// Counts alerts whose reported flag is false across all checkpoints. clientCheckpoints
		// must be non-null.
		int alerts = 0;
		for (ClientCheckpoint checkpoint : clientCheckpoints) 
			for (Alert alert : checkpoint.alerts)
				if (!alert.reported)
					alerts++;
					
		return alerts;
	}
	
	
}
