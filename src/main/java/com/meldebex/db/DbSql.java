/*
 * Opens the app's SQLite file at Config.DeviceDatabase and creates six tables on first open.
 * GetDatabase keeps one shared instance per process, built with the first Context passed in. SQL
 * and QUERY run raw statements on the writable handle that the DB field opens.
 */
package com.meldebex.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.meldebex.init.Config;

public class DbSql extends SQLiteOpenHelper { 
    /**
     * Set by the first GetDatabase call and never cleared; later Context arguments are ignored.
     */
    private static DbSql CurrentDatabase;
    
    /**
     * This field initializer runs inside the constructor, right after the super call, so building
     * an instance opens the file and, the first time, runs onCreate.
     */
    public SQLiteDatabase DB=getWritableDatabase(); 

    public DbSql(Context context) {
        // Schema version 1. The file name contains Config.VersionCode, so a different version code
        // opens a separate file rather than calling onUpgrade.
        super(context, Config.DeviceDatabase, null, 1);
        Log.d("DbSql.java", "CREAT DB");
    }
    
    public static DbSql GetDatabase(Context context){
        DbSql db;
        if(CurrentDatabase==null){
            db=new DbSql(context);
            CurrentDatabase=db;
        }else{
            db=CurrentDatabase;
        }
        return db;
    }

    @Override 
    public void onCreate(SQLiteDatabase db) { 
        // IF NOT EXISTS makes each statement a no-op for a table that is already present.
        db.execSQL("CREATE TABLE IF NOT EXISTS `city`(id INTEGER PRIMARY KEY, title VARCHAR(200));");
        db.execSQL("CREATE TABLE IF NOT EXISTS `area`(id INTEGER PRIMARY KEY, pid INTEGER, title VARCHAR(200));");
        db.execSQL("CREATE TABLE IF NOT EXISTS `soc`(id INTEGER PRIMARY KEY, pid INTEGER, title VARCHAR(200));");
        db.execSQL("CREATE TABLE IF NOT EXISTS `cats`(id INTEGER PRIMARY KEY, sid INTEGER, unit VARCHAR(50), title VARCHAR(200), intro VARCHAR(200), thumb VARCHAR(200));");
        db.execSQL("CREATE TABLE IF NOT EXISTS `code2d`(id INTEGER PRIMARY KEY, spid VARCHAR(20), type INTEGER, catid INTEGER, title VARCHAR(200), unit VARCHAR(50), status INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS `product`(id INTEGER PRIMARY KEY, sid INTEGER, title VARCHAR(200), pcs INTEGER, intro VARCHAR(500), price VARCHAR(20), thumb VARCHAR(200));");
    } 
  
    @Override 
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { 

    } 
    
    public void SQL(String SQL){
        this.DB.execSQL(SQL);
    }
    
    public Cursor QUERY(String SQL){
        // No selection arguments are bound, so every value must already be in the SQL text, and
        // the caller must close the returned Cursor.
        return this.DB.rawQuery(SQL, null);
    }
    
}
