/*
 * Keeps one process-wide holder for the application context, the shared managers, the active visit
 * and the installation data, all reached through static getters and setters. The static init must
 * run first, because each static accessor reads the instance field and throws NullPointerException
 * while it is null. That init stores a new object, then builds the string table, preference and
 * GPS managers and the push service, and finally restores the active visit from storage.
 * Installation data stays null until setInstallationData runs.
 */
package com.ixtetor.infowire.IOTApp;

import android.content.Context;

import com.ixtetor.infowire.IOTApp.model.Visit;
import com.ixtetor.infowire.IOTApp.model.installation.InstallationData;
import com.ixtetor.infowire.IOTApp.push.FirebaseService;
import com.ixtetor.infowire.managers.GPSManagerNew;
import com.ixtetor.infowire.managers.StringTableManager;
import com.ixtetor.infowire.managers.UserPreferencesManager;

import java.io.IOException;

import org.xml.sax.SAXException;

public class SharedObjects {

    private static SharedObjects instance;
    private Context applicationContext;
    private StringTableManager stringTableManager;
    private UserPreferencesManager userPreferences;
    private Visit activeVisit;
    private GPSManagerNew gpsManager;

    private InstallationData installationData;

    private FirebaseService firebaseService;

    public static void init(Context applicationContext) throws IOException, SAXException {
        // The field is set before init runs, so if init throws, the stored instance is only partly
        // set up.
        instance = new SharedObjects(applicationContext);
        instance.init();
    }

    /**
     * This is an instance method, so the caller already needs an object, and it returns the static
     * instance rather than this one.
     */
    public SharedObjects instance(){return instance;}

    public SharedObjects(Context appContext) throws IOException, SAXException {
        applicationContext = appContext;
    }

    public void init() throws IOException, SAXException {
        stringTableManager = new StringTableManager();
        userPreferences = new UserPreferencesManager();
        gpsManager = new GPSManagerNew();


        firebaseService = new FirebaseService(applicationContext);

        // This runs last and goes through the static instance. It also calls Visit.saveCurrent, so
        // the loaded visit is saved again right away.
        setActiveVisit(Visit.loadFromStorage());
    }



    public static UserPreferencesManager getUserPreferences() {
        return instance.userPreferences;
    }
    public static StringTableManager getStringTableManager() { return instance.stringTableManager; }
    public static Context context() { return instance.applicationContext;}

    public static Visit getActiveVisit() {
        return instance.activeVisit;
    }

    public static GPSManagerNew getGPSManager() {
        return instance.gpsManager;
    }

    public static void setActiveVisit(Visit visit) {
        instance.activeVisit = visit;
        Visit.saveCurrent();
    }

    public static InstallationData getInstallationData() {return  instance.installationData;}

    public static FirebaseService getPushManager() {return instance.firebaseService;}

    public static void setInstallationData(InstallationData data) {instance.installationData = data;}




}
