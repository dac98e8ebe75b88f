package com.albedor.liveeventapp.android.feature.geofence;

import android.content.Context;
import android.util.Log;

import com.albedor.liveeventapp.android.feature.geofence.model.GeofenceData;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Class for managing the persistent geofence storages.
 */
public class GeofenceStorage {

    private static final String LOG_TAG = GeofenceStorage.class.toString();
    /**
     * Entries are stored as requestId,startTime,endTime and separated by ';'. An id or time
     * containing ',' or ';' would break parsing.
     */
    private static final String STORAGE_FILE_NAME = "geofences.csv";
    private static final String PROPERTY_SEPARATOR = ",";
    private static final String GEOFENCES_SEPARATOR = ";";
    private FileStorageHelper fileStorageHelper;
    private DateHelper dateHelper;

    public GeofenceStorage(Context context) {
        fileStorageHelper = new FileStorageHelper(context, STORAGE_FILE_NAME);
        dateHelper = new DateHelper();
    }

    /**
     * Retrieve the geofence data by the request id.
     * @param geofenceRequestId - the id of the geofence.
     * @return - the geofence data.
     */
    public synchronized GeofenceData getGeofenceData(String geofenceRequestId) {
        Map<String, GeofenceData> storedData = readData();
        // Returns null when the id is unknown or the entry was dropped as expired on an earlier
        // save.
        return storedData.get(geofenceRequestId);
    }

    /**
     * Save geofence data.
     * @param geofenceData - the geofence data.
     */
    public synchronized void saveGeofenceData(GeofenceData geofenceData) {
        Log.d(LOG_TAG, String.format("Saving geofence with requestId [%s] and startTime [%s]",
                geofenceData.getRequestId(), geofenceData.getStartTime()));
        // read previous data from storage
        Map<String, GeofenceData> storedData = readData();
        // Map keys are request ids, so saving an existing id replaces its entry.
        storedData.put(geofenceData.getRequestId(), geofenceData);
        // store the new data to file
        saveData(storedData);
    }

    /**
     * Remove geofence data by id.
     * @param geofenceRequestId - the id of the geofence to be removed.
     */
    public synchronized void removeGeofenceData(String geofenceRequestId) {
        Log.d(LOG_TAG, String.format("Removing geofence with requestId [%s]", geofenceRequestId));
        Map<String, GeofenceData> storedData = readData();
        storedData.remove(geofenceRequestId);
        saveData(storedData);
    }

    /**
     * Stores the geofences.
     * @param storedData - the geofences to be stored in the file.
     */
    private void saveData(Map<String, GeofenceData> storedData) {
        String csvData = convertToCSV(storedData);
        fileStorageHelper.saveData(csvData);
    }

    /**
     * Reads the geofences from the file.
     * @return the mapped geofences.
     */
    private Map<String, GeofenceData> readData() {
        String data = fileStorageHelper.readData();
        return convertToMap(data);
    }

    /**
     * Converts the geofences to CSV format.
     * @param data - the geofences to be stored in the file.
     * @return the flat string containing the geofences data for the properties we care.
     */
    private String convertToCSV(Map<String, GeofenceData> data) {
        StringBuilder sb = new StringBuilder();

        for (GeofenceData geofenceData : data.values()) {
            String requestId = geofenceData.getRequestId();
            String startTime = geofenceData.getStartTime();
            String endTime = geofenceData.getEndTime();

            // when saving data into storage don't care about geofences in the past
            if (!dateHelper.isTimeInThePast(endTime)) {
                String geofenceDataCsv = String.format("%s%s%s%s%s", requestId,
                        PROPERTY_SEPARATOR, startTime, PROPERTY_SEPARATOR, endTime);
                sb.append(String.format("%s%s", geofenceDataCsv, GEOFENCES_SEPARATOR));
            }
        }

        return sb.toString();
    }

    /**
     * Converts the flat geofences data back to map.
     * @param data - the flat string containing the geofences data for the properties we care.
     * @return the mapped geofences.
     */
    private Map<String, GeofenceData> convertToMap(String data) {
        Map<String, GeofenceData> geofenceDataMap = new LinkedHashMap<>();

        if (data != null && !data.isEmpty()) {
            // A trailing ';' leaves no empty final token, because String.split drops trailing
            // empty strings.
            String[] geofencesCsvArr = data.split(GEOFENCES_SEPARATOR);
            for (String geofencesCsv : geofencesCsvArr) {
                // Each entry must have three fields, or index 2 throws
                // ArrayIndexOutOfBoundsException.
                String[] geofenceProperties = geofencesCsv.split(PROPERTY_SEPARATOR);
                GeofenceData geofenceData = new GeofenceData();
                geofenceData.setRequestId(geofenceProperties[0]);
                geofenceData.setStartTime(geofenceProperties[1]);
                geofenceData.setEndTime(geofenceProperties[2]);
                geofenceDataMap.put(geofenceData.getRequestId(), geofenceData);
            }
        }

        return geofenceDataMap;
    }
}
