/*
 * Shows the details of a barcode passed in the intent and lets the user scan a replacement QR code
 * for it. The scan is parsed, and it is accepted only if it is a Serial-type barcode whose serial
 * is not already among the current visit's barcodes or added barcodes. After the user confirms,
 * any earlier replacement record from the same source or to the same target is dropped, and a new
 * source-to-target record is added to the visit and saved. The app then returns to ActivityMain
 * once the success message is dismissed.
 */
package com.ixtetor.infowire.IOTApp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import br.com.dina.ui.widget.UITableView;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.model.Barcode;
import com.ixtetor.infowire.IOTApp.model.BarcodeData;
import com.ixtetor.infowire.IOTApp.model.NewBarcodeData;
import com.ixtetor.infowire.IOTApp.model.ReplaceBarcodeData;
import com.ixtetor.infowire.IOTApp.model.Visit;
import com.ixtetor.infowire.IOTApp.util.Utils;
import com.ixtetor.infowire.managers.StringTableManager;
import com.google.zxing.client.android.CaptureActivity;

import java.util.ArrayList;

public class ActivityReplaceBarcode extends ActivityWithStandardTitle {

	private UITableView tableView;
	
	private BarcodeData barcodeData;

    private Button btnReplaceBarcode;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState, R.layout.activity_edit_screen);
        // The passed BarcodeData supplies both the rows shown and the source serial of the
        // replacement.
        barcodeData = (BarcodeData) getIntent().getSerializableExtra("BARCODE");
		setTitle(StringTableManager.stringForCode("SC4006"));

        tableView = (UITableView) findViewById(R.id.tableView);
        tableView.clear();
        tableView.addBasicItem(StringTableManager.stringForCode("AD4001"), barcodeData.serial, false);
        tableView.addBasicItem(StringTableManager.stringForCode("AD1005"), barcodeData.name, false);
        tableView.addBasicItem(StringTableManager.stringForCode("AD1006"), barcodeData.site, false);
        tableView.addBasicItem(StringTableManager.stringForCode("AD1007"), barcodeData.area, false);
        tableView.addBasicItem(StringTableManager.stringForCode("AD1008"), barcodeData.type, false);
        tableView.addBasicItem(StringTableManager.stringForCode("AD4006"), barcodeData.description);

        tableView.commit();

		btnReplaceBarcode = (Button) findViewById(R.id.btnSave);

        btnReplaceBarcode.setText(StringTableManager.stringForCode("AD4019"));

        btnReplaceBarcode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Starts the ZXing scanner in QR mode; a display duration of 1 ms returns the
                // result almost at once.
                Intent intent = new Intent(getApplicationContext(), CaptureActivity.class);
                intent.setAction("com.google.zxing.client.android.SCAN");
                intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                intent.putExtra("RESULT_DISPLAY_DURATION_MS", 1L);
                intent.putExtra("PROMPT_MESSAGE", StringTableManager.stringForCode("SC4006"));
                startActivityForResult(intent, 0);
            }
        });

	}
	

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only one activity is started for a result here, so requestCode is not checked; a
		// cancelled scan is ignored.
		if (resultCode == RESULT_OK) {
			String contents = intent.getStringExtra("SCAN_RESULT");
            processBarcode(contents);
		}
	}

    private void processBarcode(final String scanResult) {

        Barcode bc = Barcode.parseRawBarcode(scanResult);
        // Anything that fails to parse or is not a Serial barcode ends with the PM3001 message.
        if(bc != null && bc.type == Barcode.Type.Serial) {

            for(BarcodeData bd : Visit.current().barcodes) {

                // The scanned serial is compared, ignoring case, with every barcode already on the
                // visit; a match stops processing with PM8031.
                if(bc.serial != null && bc.serial.equalsIgnoreCase(bd.serial)) {
                    showSimpleTextForm(StringTableManager.stringForCode("SC4005"), StringTableManager.stringForCode("PM8031"));
                    return;
                }
            }

            // Serial not found among the visit's barcodes.
            for(NewBarcodeData bd : Visit.current().addedBarcodes) {

                // A serial that already belongs to a barcode added during this visit stops
                // processing with PM8018.
                if(bd.SerialId.equals(bc.serial)) {
                    showSimpleTextForm(StringTableManager.stringForCode("SC4005"), StringTableManager.stringForCode("PM8018"));
                    return;
                }
            }

            Utils.confirm(this, StringTableManager.stringForCode("AD4019"), StringTableManager.stringForCode("PM8000"), new Runnable() {

                @Override
                public void run() {

                    // Remove earlier replacement records involving either of these barcodes, if any
                    ArrayList<ReplaceBarcodeData> s = new ArrayList<ReplaceBarcodeData>();
                    // Matches are collected first and removed in a second loop, because removing
                    // from the list during this for-each would throw
                    // ConcurrentModificationException on standard lists.
                    for(ReplaceBarcodeData rd : Visit.current().replacedBarcodes)
                    {
                        // For example, an earlier record A->B is dropped when A is replaced again,
                        // and C->B is dropped when B becomes the target for another source, so
                        // each source and each target appears in at most one record.
                        if(rd.sourceSerialId.equals(barcodeData.serial)
                                || rd.targetSerialId.equals(bc.serial))
                        {
                            s.add(rd);
                        }
                    }
                    for(ReplaceBarcodeData rd : s)
                    {
                        Visit.current().replacedBarcodes.remove(rd);
                    }

                    ReplaceBarcodeData newReplaceBarcodeData = new ReplaceBarcodeData();
                    newReplaceBarcodeData.sourceSerialId = barcodeData.serial;
                    newReplaceBarcodeData.targetSerialId = bc.serial;

                    Visit.current().replacedBarcodes.add(newReplaceBarcodeData);
                    // The visit is saved before the success message, so the record is stored even
                    // if the user never dismisses it.
                    Visit.saveCurrent();

                    showSimpleTextForm(StringTableManager.stringForCode("SC4006"), StringTableManager.stringForCode("PM8026"), new Runnable() {

                        @Override
                        public void run() {

                            Intent intentMainMenu = new Intent(ActivityReplaceBarcode.this, ActivityMain.class);
                            // CLEAR_TOP together with SINGLE_TOP brings back the existing
                            // ActivityMain and finishes the activities above it, this one
                            // included.
                            intentMainMenu.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intentMainMenu);
                        }
                    });
                }
            });

        } else {

            showSimpleTextForm(StringTableManager.stringForCode("PM3001"));
        }
    }
}
