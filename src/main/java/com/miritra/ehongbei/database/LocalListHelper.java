/*
 * Serves province, city and zone lists from a SQLite database that ships as a raw resource. On
 * first use the resource is copied into the app's data directory and opened from there; later runs
 * open the existing copy. One shared instance holds the open database. close() releases it and
 * clears the instance, so the next getInstance call opens the file again. When opening fails,
 * every query returns null.
 */
package com.miritra.ehongbei.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.miritra.MiritraSDK;
import com.miritra.ehongbei.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class LocalListHelper {
    
    /**
     * Shared by all callers and built with the Context of the first getInstance call after a
     * close.
     */
    private static LocalListHelper localListHelper = null;
    private static final String DB_NAME = "china_province_city_zone.db";
    private static final String T_PROVINCE = "T_Province";
    private static final String T_CITY = "T_City";
    private static final String T_ZONE = "T_Zone";
    
    /**
     * Bytes copied per read; a larger resource is copied in several chunks.
     */
    private final int BUFFER_SIZE = 500000;
    private Context mContext = null;
    private SQLiteDatabase database = null;
    private final String DB_PATH;
    
    private LocalListHelper(Context context) {
        mContext = context;
        // The app's own data directory, "/data/data/p" for package p on a device.
        DB_PATH = mContext.getApplicationInfo().dataDir;
        openDatabase();
    }
    
    public static LocalListHelper getInstance(Context context) {
        if (localListHelper == null) {
            localListHelper = new LocalListHelper(context);
        }
        return localListHelper;
    }

    public void openDatabase(){
        this.database = this.openDatabase(DB_PATH + "/" + DB_NAME);
    }
    
    private SQLiteDatabase openDatabase(String dbfile) {
        SQLiteDatabase database = null;
        try {
            File file = new File(dbfile);
            // Only a missing file is copied, so an existing copy is never overwritten, even by a
            // changed resource.
            if (!file.exists()) {
                InputStream is = this.mContext.getResources().openRawResource(
                        R.raw.china_province_city_zone);
                FileOutputStream fos = new FileOutputStream(dbfile);
                byte[] buffer = new byte[BUFFER_SIZE];
                int count = 0;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((count = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);
                }
                fos.close();
                is.close();
            }
            database = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return database;
    }
    
    public void close(){
        if (database != null)
            database.close();
        localListHelper = null;
    }
    
    // 得到所有省级
    public List<Map<String,String>> getProvince() {
        if (database != null) {
            // All columns and rows of T_Province, unfiltered, with no ordering requested.
            Cursor result = database.query(T_PROVINCE, null, null, null, null, null, null);
            return MiritraSDK.cursorToMap(result);
        }
        return null;
    }

    // 得到某省的所有市级
    public List<Map<String,String>> getCity(String ProID) {
        if (database != null) {
            // ProID is bound as a parameter rather than spliced into the SQL text.
            Cursor result = database.query(T_CITY, null, "ProID=?", 
                    new String[] { ProID }, null, null, null);
            return MiritraSDK.cursorToMap(result);
        }
        return null;
    }
    
    // 得到某市的所有区域
    public List<Map<String,String>> getZone(String CityID) {
        if (database != null) {
            Cursor result = database.query(T_ZONE, null, "CityID=?", 
                    new String[] { CityID }, null, null, null);
            return MiritraSDK.cursorToMap(result);
        }
        return null;
    }

}
