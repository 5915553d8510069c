/*
 * Checks two model rules the screens depend on: how Barcode.parseRawBarcode turns scanned text
 * into a typed barcode, and how the active Visit is written to storage and read back. The parsing
 * tests feed raw strings and compare the type, id, serial, template, sensor class and MAC that
 * come out, with null standing for a rejected scan. The visit test sets a visit through
 * SharedObjects, calls SharedObjects.init again as a fresh start would, and compares what
 * Visit.current() returns. It then ends the visit while a save is still held back.
 */
package com.ixtetor.infowire.IOTApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import com.ixtetor.infowire.IOTApp.model.Barcode;
import com.ixtetor.infowire.IOTApp.model.BarcodeData;
import com.ixtetor.infowire.IOTApp.model.Visit;
import com.ixtetor.infowire.IOTApp.model.enums.SensorClass;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Issue 4: the rules the jobs rest on: scanned-code parsing and the stored visit. */
public class ModelRulesTest extends AppTestBase {

    /** "B<int>" is a normal barcode (any case); anything else that is not a known form is rejected. */
    @Test
    public void normalCodesAndRejectedForms() {
        // The prefix letter is accepted in lower case, and a normal code carries only its number,
        // so serial and template stay empty strings rather than null.
        Barcode b = Barcode.parseRawBarcode("b1001");
        assertEquals(Barcode.Type.Normal, b.type);
        assertEquals(1001, b.id);
        assertEquals("", b.serial);
        assertEquals("", b.defaultTemplate);
        // The rejected forms are a non-numeric id, no digits, empty input, an unknown letter, no
        // letter at all, and a Z code without "SHS". The raw string is the assertion message, so a
        // failure names the input.
        for (String raw : new String[] { "B4X", "B", "", "X1001", "1001", "ZP74711" })
            assertNull(raw, Barcode.parseRawBarcode(raw));
    }

    /** "Z<template>SHS<serial>[_pin]": the pin, when given, must be the check code of the part before "_". */
    @Test
    public void serialCodesCheckTheirPin() {
        // pin of "ZP7SHS4711": sum = (sum * 31 + char) mod 10000 over its characters = 1968
        for (String raw : new String[] { "zp7shs4711_1968", "ZP7SHS4711", "ZP7SHS4711_" }) {
            // All three spellings must parse alike: lower case with the correct pin, no pin at
            // all, and an empty pin after "_".
            Barcode b = Barcode.parseRawBarcode(raw);
            assertEquals(raw, Barcode.Type.Serial, b.type);
            // Serial codes carry no numeric id, and -1 marks that.
            assertEquals(-1, b.id);
            assertEquals("P7", b.defaultTemplate);
            assertEquals("4711", b.serial);
        }
        // This pin is one more than the check code, so the check must fail and the parser must
        // return null.
        assertNull(Barcode.parseRawBarcode("ZP7SHS4711_1969"));
        // The template between "Z" and "SHS" may be empty. The call must also return non-null, so
        // 2117 has to pass the pin check for "ZSHS12"; otherwise the field access throws a
        // NullPointerException.
        assertEquals("", Barcode.parseRawBarcode("ZSHS12_2117").defaultTemplate);
    }

    /** C/M checkpoint, R/T router, A/O coordinator: the rest is the MAC, the second letter of each pair a camera. */
    @Test
    public void deviceCodesCarryTheirMac() {
        String[] raws = { "c00124b0001", "M00124b0001", "R00124b0001", "t00124b0001", "A00124b0001", "o00124b0001" };
        Barcode.Type[] types = { Barcode.Type.Checkpoint, Barcode.Type.Checkpoint, Barcode.Type.Router,
                Barcode.Type.Router, Barcode.Type.Coordinator, Barcode.Type.Coordinator };
        for (int i = 0; i < raws.length; i++) {
            Barcode b = Barcode.parseRawBarcode(raws[i]);
            assertEquals(raws[i], types[i], b.type);
            // Even indices hold the first letter of each pair (C, R, A) and expect a sensor. Odd
            // indices (M, T, O) expect a camera.
            assertEquals(i % 2 == 0 ? SensorClass.sensor : SensorClass.camera, b.sensorClass);
            // The MAC is expected upper-cased: "00124b0001" comes back as "00124B0001".
            assertEquals("00124B0001", b.checkpointMAC);
        }
    }

    /** The active visit is saved to storage and loaded again on the app's next start; a removed visit is not, even with a save pending. */
    @Test
    public void visitSurvivesRestartUntilRemoved() throws Exception {
        Visit visit = new Visit();
        visit.visitId = 77;
        visit.visitCode = "V77";
        visit.clientName = "Client 10";
        visit.barcodes = new ArrayList<BarcodeData>();
        BarcodeData data = new BarcodeData();
        data.id = 1001;
        data.serial = "SN1001";
        visit.barcodes.add(data);
        SharedObjects.setActiveVisit(visit);
        settle();

        // Calling init again stands in for the app's next start, so the visit has to come from
        // storage.
        SharedObjects.init(RuntimeEnvironment.getApplication());
        settle();
        Visit loaded = Visit.current();
        // A different instance shows that the visit was read back rather than kept in memory.
        assertNotSame(visit, loaded);
        assertEquals(77, loaded.visitId);
        assertEquals("V77", loaded.visitCode);
        assertEquals("Client 10", loaded.clientName);
        // The lookup uses a freshly parsed "B1001", whose id 1001 matches the stored BarcodeData.
        assertEquals("SN1001", loaded.getBarcodeDataByBarcode(Barcode.parseRawBarcode("B1001")).serial);

        // a save still waiting when the visit is ended does not bring it back
        holdCalls();
        Visit.saveCurrent();
        Visit.removeCurrentVisit();
        releaseCalls();
        assertFalse(Visit.getVisitFile().exists());
        // A second start with no file must leave no current visit.
        SharedObjects.init(RuntimeEnvironment.getApplication());
        settle();
        assertNull(Visit.current());
    }
}
