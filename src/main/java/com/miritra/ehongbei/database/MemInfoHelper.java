/*
 * Keeps member login data (table verification) and member rank rules (table memrankrule) in one
 * SQLite file, mem.db. Each helper is built for one table name; for verification it opens a cursor
 * at once, and getMemVerifValue reads the first row through that cursor. Every call to
 * getWritableDatabase raises CURSORCOUNT. unCount lowers the count if it is above 1, and otherwise
 * closes the database. The replace-style writes delete and insert inside one transaction.
 */
package com.miritra.ehongbei.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miritra.ehongbei.CONFIG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemInfoHelper extends SQLiteOpenHelper {
    
    private SQLiteDatabase db;
    private String thisTable;
    /**
     * Number of outstanding uses of db; getWritableDatabase raises it, and unCount and close lower
     * or reset it.
     */
    private Integer CURSORCOUNT;
    private static final String DB_NAME = "mem.db";     // 数据库名称
    /**
     * Opened only for the verification table and kept until close().
     */
    private Cursor memVerifResult;
    private static final String MEMVERIF_TBL_NAME = "verification";
    private static final String MEMRANKRULE_TBL_NAME = "memrankrule";
    
    /**
     * memid is the primary key, so a second row with the same memid is rejected.
     */
    private static final String MEMVERIF_CREATE_TBL = "create table " + MEMVERIF_TBL_NAME + 
            "(memid integer primary key,devicesign char(59),memtype integer,logintype integer,"
            + "openid text,opentoken text,sign text)";
    private static final String MEMRANKRULE_CREATE_TBL = "create table " + MEMRANKRULE_TBL_NAME + 
            "(`_id` integer primary key,code text,name text,desc text,creditmin integer,creditmax integer)";

    public MemInfoHelper(Context context, String tablename) {
        // CONFIG.SQLITE_VERSION decides whether onCreate or onUpgrade runs when the file is first
        // opened.
        super(context, DB_NAME, null, CONFIG.SQLITE_VERSION);
        thisTable = tablename;
        CURSORCOUNT = 0;
        // Case-insensitive, so "Verification" also opens the cursor; any other name opens nothing
        // here.
        if (MEMVERIF_TBL_NAME.equalsIgnoreCase(tablename)) {
            // 初始化的时候获取Cursor
            memVerifResult = queryMemVerif();
        }
    }
    
    @Override
    public SQLiteDatabase getWritableDatabase() {
        // Counted even when the cached db is returned, so every call needs a matching unCount or a
        // close.
        CURSORCOUNT ++;
        // Reuses the connection stored by onCreate, onUpgrade or an earlier caller; once it is
        // closed, the base class opens a new one.
        if (db != null && db.isOpen()) {
            return db;
        } else {
            return super.getWritableDatabase();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Stored so that later calls reuse this connection.
        this.db = db;
        db.execSQL(MEMVERIF_CREATE_TBL);
        db.execSQL(MEMRANKRULE_CREATE_TBL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        this.db = db;
        // 当数据库版本升级时执行本方法
        if (oldVersion == 1 && newVersion == 2) {
            // 版本更新需要的---修改sql
            db.execSQL(MEMRANKRULE_CREATE_TBL);
        }
    }
    
    // 获取一个查询后的字段值
    public String getMemVerifValue(String column) {
        // The cursor is requeried, so rows written or deleted through this helper are seen.
        // Returns "" for a null column, an empty table, an unknown column name, a missing cursor
        // or a closed database.
        String value = "";
        try {
            if (column != null && memVerifResult.requery() && memVerifResult.moveToFirst())
                value = memVerifResult.getString(memVerifResult.getColumnIndex(column));
            } catch (Exception e) {
                e.printStackTrace();
            }
        return value;
    }
    
    // 添加清空数据库表的方法
    public Boolean deleteMemVerifAll() {
        // Takes one count, which finally releases whether the delete succeeds or throws.
        db = getWritableDatabase();
        try {
            db.delete(MEMVERIF_TBL_NAME, null, null);    // 删除sqlite表中的当前数据
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            unCount();
        }
    }
    
    public void insertMemVerif(ContentValues cv) {
        db = getWritableDatabase();
        db.insert(MEMVERIF_TBL_NAME, null, cv);
        unCount();
    }

    // 先删除、再插入数据
    public void updateOrInsertMemVerif(ContentValues cv) {
        // 开启Sqlite事务：当插入很多数据时，使用事务的机制能大大提高效率
        db = getWritableDatabase();
        // If insert throws, endTransaction also rolls back the delete, so the old row stays.
        db.beginTransaction();
        try {
            db.delete(MEMVERIF_TBL_NAME, null, null);    // 删除sqlite表中的当前数据
            db.insert(MEMVERIF_TBL_NAME, null, cv);      // 将获得的数据插入数据库
            // 设置事务标志为成功，该设置不影响程序执行，当程序运行到此行时，
            // 程序会自动在finally中Commit，如果没有运行到该行，则会回滚事务
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
        // 当多个insert时，如同上面的情况，如果不使用事务，会进行多次数据连接和磁盘存储，耗时耗资源，
        // 使用事务，指定先删除同类型的insert完成后，统一提交
        unCount();
    }
    
    // 先删除、再插入数据
    public void updateOrInsertMemVerif(ContentValues[] cvs) {
        // 开启Sqlite事务：当插入很多数据时，使用事务的机制能大大提高效率
        db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(MEMVERIF_TBL_NAME, null, null);    // 删除sqlite表中的当前数据
            // An empty array commits just the delete and leaves the table empty.
            for (ContentValues cv : cvs) {
                db.insert(MEMVERIF_TBL_NAME, null, cv);
            }
            // 设置事务标志为成功，该设置不影响程序执行，当程序运行到此行时，
            // 程序会自动在finally中Commit，如果没有运行到该行，则会回滚事务
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
        // 当多个insert时，如同上面的情况，如果不使用事务，会进行多次数据连接和磁盘存储，耗时耗资源，
        // 使用事务，指定先删除同类型的insert完成后，统一提交
        unCount();
    }
    
    /**
     * The count taken here is not released, which keeps db open for the returned cursor; the
     * constructor's verification cursor depends on this.
     */
    public Cursor queryMemVerif() {
        db = getWritableDatabase();
        // 参数依次是：表名，列名，where约束条件，where中占位符提供具体的值，指定group by的列，进一步约束分组，指定查询结果的排序方式
        return db.query(MEMVERIF_TBL_NAME, null, null, null, null, null, null);
    }
    
    public void delMemVerif(Integer id) {
        db = getWritableDatabase();
        db.delete(MEMVERIF_TBL_NAME, "memid=?", new String[]{ String.valueOf(id) });
        unCount();
    }
    
    
    /**
     * Returns the first rule row whose range holds score, lower bound inclusive and upper
     * exclusive: with rows 0..100 and 100..200, a score of 100 falls in the second. No match gives
     * an empty map; an exception, such as one from a null score, gives null.
     */
    public Map<String, String> getMemRankMap(Integer score) {
        try {
            Map<String,String> rankMap = new HashMap<String,String>();
            Cursor result = this.queryMemRankRule();
            result.moveToFirst();
            while (!result.isAfterLast()) {
                Integer minscore = result.getInt(result.getColumnIndex("creditmin"));
                Integer maxscore = result.getInt(result.getColumnIndex("creditmax"));
                if (score >= minscore && score < maxscore) {
                    rankMap.put("code", result.getString(result.getColumnIndex("code")));
                    rankMap.put("name", result.getString(result.getColumnIndex("name")));
                    rankMap.put("desc", result.getString(result.getColumnIndex("desc")));
                    rankMap.put("creditmin", minscore.toString());
                    rankMap.put("creditmax", maxscore.toString());
                    break;
                }
                result.moveToNext();
            }
            // On a fresh helper the count is 1 here, so unCount closes the database. A second call
            // finds 2 and only decrements.
            result.close();
            unCount();
            return rankMap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // 获取全部会员等级定义信息
    public List<Map<String, String>> getMemRankRule() {
        // Every rule row, with all values read as strings, the two credit bounds included.
        Cursor result = this.queryMemRankRule();
        List<Map<String,String>> maps = new ArrayList<Map<String,String>>();
        result.moveToFirst();
        while (!result.isAfterLast()) {
            Map<String,String> rankMap = new HashMap<String,String>();
            rankMap.put("code", result.getString(result.getColumnIndex("code")));
            rankMap.put("name", result.getString(result.getColumnIndex("name")));
            rankMap.put("desc", result.getString(result.getColumnIndex("desc")));
            rankMap.put("creditmin", result.getString(result.getColumnIndex("creditmin")));
            rankMap.put("creditmax", result.getString(result.getColumnIndex("creditmax")));
            maps.add(rankMap);
            result.moveToNext();
        }
        result.close();
        unCount();
        return maps;
    }

    
    /**
     * Clears all rank rules, so getMemRankMap matches nothing until rows are inserted again.
     */
    public Boolean deleteAllMemRankRule() {
        db = getWritableDatabase();
        try {
            db.delete(MEMRANKRULE_TBL_NAME, null, null);    // 删除sqlite表中的当前数据
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            unCount();
        }
    }

    public void insertMemRankRule(ContentValues values) {
        db = getWritableDatabase();
        db.insert(MEMRANKRULE_TBL_NAME, null, values);
        unCount();
    }

    public void updateOrInsertMemRankRule(ContentValues values) {
        // 开启Sqlite事务：当插入很多数据时，使用事务的机制能大大提高效率
        db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(MEMRANKRULE_TBL_NAME, null, null);    // 删除sqlite表中的当前数据
            db.insert(MEMRANKRULE_TBL_NAME, null, values);      // 将获得的数据插入数据库
            // 设置事务标志为成功，该设置不影响程序执行，当程序运行到此行时，
            // 程序会自动在finally中Commit，如果没有运行到该行，则会回滚事务
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
        // 当多个insert时，如同上面的情况，如果不使用事务，会进行多次数据连接和磁盘存储，耗时耗资源，
        // 使用事务，指定先删除同类型的insert完成后，统一提交
        unCount();
    }
    
    /**
     * Replaces the whole rule set at once: if any insert throws, the delete is rolled back and the
     * old rules remain.
     */
    public void updateOrInsertMemRankRule(ContentValues[] values) {
        // 开启Sqlite事务：当插入很多数据时，使用事务的机制能大大提高效率
        db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(MEMRANKRULE_TBL_NAME, null, null);    // 删除sqlite表中的当前数据
            for (ContentValues cv : values) {
                db.insert(MEMRANKRULE_TBL_NAME, null, cv);  // 将获得的数据插入数据库
            }
            // 设置事务标志为成功，该设置不影响程序执行，当程序运行到此行时，
            // 程序会自动在finally中Commit，如果没有运行到该行，则会回滚事务
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
        // 当多个insert时，如同上面的情况，如果不使用事务，会进行多次数据连接和磁盘存储，耗时耗资源，
        // 使用事务，指定先删除同类型的insert完成后，统一提交
        unCount();
    }

    public Cursor queryMemRankRule() {
        db = getWritableDatabase();
        return db.query(MEMRANKRULE_TBL_NAME, null, null, null, null, null, null);
    }
    
    @Override
    public void close() {
        // Resets the count so the next getWritableDatabase starts from 1, and closes the
        // verification cursor before the database it reads.
        CURSORCOUNT = 0;
        if (memVerifResult != null)
            memVerifResult.close();
        if (db != null)
            db.close();
    }
    
    /**
     * Example: a verification helper sits at 1 from its cursor; a delete raises the count to 2 and
     * unCount brings it back to 1 without closing. At 1 or less the database is closed and the
     * count is left as it is.
     */
    public synchronized void unCount() {
        if (db != null) {
            if (CURSORCOUNT > 1)
                CURSORCOUNT --;
            else
                db.close();
        }
    }

}
