/*
 * Keeps local recipe drafts in a SQLite database with four tables: drafts keyed by member, recipe
 * categories, ingredient rows and step rows, the last two linked to a draft by bakingid and
 * ordered by stepnum. Every public method gets the connection through getWritableDatabase, which
 * raises CURSORCOUNT, and stores it in db. Methods that finish their own work then call unCount,
 * which lowers the count or closes the connection once it reaches 1. Methods that return a Cursor
 * leave the count raised, so the caller closes the cursor and then calls unCount. Deleting or
 * inserting an ingredient or step renumbers the later rows so their stepnum values stay
 * consecutive.
 */
package com.miritra.ehongbei.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.miritra.ehongbei.CONFIG;

public class NewBakingHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "newbaking.db";
	private static final String EDITBAKING_TBL_NAME = "editbaking";
	private static final String BAKINGTYPE_TBL_NAME = "bakingtype";
	private static final String BAKINGMATERIAL_TBL_NAME = "bakingmaterial";
	private static final String BAKINGSTEP_TBL_NAME = "bakingstep";

	/**
	 * Shared connection, reassigned by each method from getWritableDatabase and closed by unCount
	 * or close.
	 */
	private SQLiteDatabase db;
	/**
	 * Counts getWritableDatabase calls not yet balanced by unCount; it starts at 0 and only close
	 * resets it.
	 */
	private Integer CURSORCOUNT = 0;
	/**
	 * `_id` is a plain integer primary key, so insert picks the row id; insertEditBaking returns
	 * it as the draft id that the material and step tables store as bakingid.
	 */
	private static final String EDITBAKING_CREATE_TBL = "create table "
			+ EDITBAKING_TBL_NAME
			+ "(`_id` integer primary key,`bakingtype` integer default '0',`memid` integer,`title` varchar(50),`desc` varchar(300),`productimg` varchar(300))";
	private static final String BAKINGTYPE_CREATE_TBL = "create table "
			+ BAKINGTYPE_TBL_NAME
			+ "(`id` integer primary key,`typename` varchar(30))";
	/**
	 * stepnum here and in the step table holds the 1-based position of the row within its draft.
	 */
	private static final String BAKINGMATERIAL_CREATE_TBL = "create table "
			+ BAKINGMATERIAL_TBL_NAME
			+ "(`_id` integer primary key autoincrement,`bakingid` integer,`stepnum` integer,`name` varchar(30),`dosage` varchar(30))";
	private static final String BAKINGSTEP_CREATE_TBL = "create table "
			+ BAKINGSTEP_TBL_NAME
			+ "(`_id` integer primary key autoincrement,`bakingid` integer,`stepnum` integer,`desc` varchar(150),`img` varchar(300))";

	public NewBakingHelper(Context context) {
		super(context, DB_NAME, null, CONFIG.SQLITE_VERSION);
	}
	

	@Override
	public SQLiteDatabase getWritableDatabase() {
		// The call is counted even when the open connection is reused, so every call must be
		// matched by one unCount.
		CURSORCOUNT++;
		// When no connection is open, the superclass connection is returned without being stored
		// here; callers store it by assigning db.
		if (db == null || !db.isOpen()) {
			return super.getWritableDatabase();
		}
		return db;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Keeps the connection handed to onCreate so later getWritableDatabase calls can reuse it.
		this.db = db;
		db.execSQL(EDITBAKING_CREATE_TBL);
		db.execSQL(BAKINGTYPE_CREATE_TBL);
		db.execSQL(BAKINGMATERIAL_CREATE_TBL);
		db.execSQL(BAKINGSTEP_CREATE_TBL);
	}

	/**
	 * Does nothing, so raising CONFIG.SQLITE_VERSION leaves the tables and their rows as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public void close() {
		// With the count at 0, any later unCount finds it not above 1 and closes the connection.
		CURSORCOUNT = 0;
		if (db != null)
			db.close();
	}

	public synchronized void unCount() {
		if (db != null) {
			// Above 1 only the count drops, e.g. 3 becomes 2; at 1 or below the connection closes
			// and the count is left unchanged.
			if (CURSORCOUNT > 1)
				CURSORCOUNT--;
			else
				db.close();
		}
	}
	
	//清空数据
	public void clearBakingData() {
		// Empties drafts, materials and steps but leaves the category table untouched.
		db = getWritableDatabase();
		db.delete(EDITBAKING_TBL_NAME, null, null);
		db.delete(BAKINGMATERIAL_TBL_NAME, null, null);
		db.delete(BAKINGSTEP_TBL_NAME, null, null);
		unCount();
	}

	//获取草稿id，如果没有则创建新草稿
	public Integer getLastEditBakingId(Integer memid) {
		// The last row the cursor reaches is taken as the current draft; with no draft for this
		// member, a new row holding only memid is inserted and its id returned.
		Cursor cur = getEditBakingList(memid);
		Integer bakingid = 0;
		if (cur.moveToLast()) {
			bakingid = cur.getInt(cur.getColumnIndex("_id"));
		} else {
			ContentValues cv = new ContentValues();
			cv.put("memid", memid);
			bakingid = insertEditBaking(cv);
		}
		cur.close();
		// Balances the count left raised by getEditBakingList; insertEditBaking balances its own.
		unCount();
		return bakingid;
	}
	
	//获取草稿list
	public Cursor getEditBakingList(Integer memid) {
		db = getWritableDatabase();
		return db.query(EDITBAKING_TBL_NAME, null, "memid=?", new String[] {String.valueOf(memid)}, null, null, null);
	}
	
	//获取草稿数据
	public Cursor getEditBakingWithBakingid(Integer bakingid) {
		db = getWritableDatabase();
		return db.query(EDITBAKING_TBL_NAME, null, "_id=?",
				new String[] { String.valueOf(bakingid) }, null, null, null);
	}

	//草稿是否存在
	public boolean isEditBakingId(Integer bakingid) {
		db = getWritableDatabase();
		Cursor cur = db.query(EDITBAKING_TBL_NAME, null, "_id=?",
				new String[] { String.valueOf(bakingid) }, null, null, null);
		boolean isBaking = cur.getCount() > 0;
		cur.close();
		unCount();
		return isBaking;
	}

	//增加草稿
	public Integer insertEditBaking(ContentValues cv) {
		db = getWritableDatabase();
		// insert returns -1 on failure, and that comes back as the id; the long row id is narrowed
		// to int.
		long tmpbakingid = db.insert(EDITBAKING_TBL_NAME, null, cv);
		unCount();
		return (int) tmpbakingid;
	}

	//修改草稿
	public void updateEditBakingWithBakingid(Integer bakingid, ContentValues cv) {
		db = getWritableDatabase();
		db.update(EDITBAKING_TBL_NAME, cv, "_id=?",
				new String[] { String.valueOf(bakingid) });
		unCount();
	}


	//删除草稿
	public void delEditBakingWithBakingid(Integer bakingid) {
		db = getWritableDatabase();
		db.delete(EDITBAKING_TBL_NAME, "_id=?",
				new String[] { String.valueOf(bakingid) });
		// Also removes the draft's materials and steps; each of these calls raises and lowers the
		// count itself.
		delBakingMaterialWithBakingid(bakingid);
		delBakingStepWithBakingid(bakingid);
		unCount();
	}

	//获取菜谱分类list
	public Cursor getBakingType() {
		db = getWritableDatabase();
		return db.query(BAKINGTYPE_TBL_NAME, null, null, null, null, null,
				null);
	}

	//插入分类
	public void insertBakingType(ContentValues[] cvs) {
		db = getWritableDatabase();
		// All inserts commit together; if one throws, endTransaction runs without
		// setTransactionSuccessful and the whole batch rolls back.
		db.beginTransaction();
		try {
			for (ContentValues cv : cvs) {
				db.insert(BAKINGTYPE_TBL_NAME, null, cv);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		unCount();
	}

	//清除分类
	public void delBakingType() {
		db = getWritableDatabase();
		db.delete(BAKINGTYPE_TBL_NAME, null, null);
		unCount();
	}

	//primaryid-获取用料单
	public Cursor getBakingMaterialWithId(Integer id) {
		db = getWritableDatabase();
		return db.query(BAKINGMATERIAL_TBL_NAME, null, "_id=?",
				new String[] { String.valueOf(id) }, null, null, "stepnum asc");
	}

	//bakingid-获取用料单
	public Cursor getBakingMaterialWithBakingid(Integer bakingid) {
		db = getWritableDatabase();
		return db.query(BAKINGMATERIAL_TBL_NAME, null, "bakingid=?",
				new String[] { String.valueOf(bakingid) }, null, null,
				"stepnum asc");
	}

	//批量更新用料单
	public void updateBakingMaterials(ContentValues[] cvs) {
		db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (ContentValues cv : cvs) {
				// Each entry must carry _id to select its row; the update also writes every other
				// key the entry holds.
				Integer _id = cv.getAsInteger("_id");
				db.update(BAKINGMATERIAL_TBL_NAME, cv, "_id=?",
						new String[] { String.valueOf(_id) });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		unCount();
	}

	//更新用料单
	public void updateBakingMaterial(ContentValues cv) {
		db = getWritableDatabase();
		Integer _id = cv.getAsInteger("_id");
		db.update(BAKINGMATERIAL_TBL_NAME, cv, "_id=?",
				new String[] { String.valueOf(_id) });
		unCount();
	}

	//bakingid删除用料单
	public void delBakingMaterialWithBakingid(Integer bakingid) {
		db = getWritableDatabase();
		db.delete(BAKINGMATERIAL_TBL_NAME, "bakingid=?",
				new String[] { String.valueOf(bakingid) });
		unCount();
	}

	//stepnum删除用料单
	public void delBakingMaterialWithStep(Integer bakingid, Integer stepnum) {
		// Removes the material at stepnum and moves every later material up one place. The cursor
		// is read before the delete, and the array size count - stepnum assumes positions run
		// 1..count: 5 rows and stepnum 2 give 3 entries, turning positions 3, 4, 5 into 2, 3, 4.
		db = getWritableDatabase();
		Cursor cur = getBakingMaterialWithBakingid(bakingid);
		Integer count = cur.getCount();
		Integer changecount = count - stepnum;
		db.delete(BAKINGMATERIAL_TBL_NAME, "bakingid=? and stepnum=?",
				new String[] { String.valueOf(bakingid),
						String.valueOf(stepnum) });
		ContentValues[] cv = new ContentValues[changecount];
		cur.moveToFirst();
		Integer index = 0;
		while (!cur.isAfterLast()) {
			Integer tmpstep = cur
					.getInt(cur.getColumnIndex("stepnum"));
			if (tmpstep > stepnum) {
				cv[index] = new ContentValues();
				cv[index].put(
						"_id",
						cur.getInt(cur.getColumnIndex("_id")));
				cv[index]
						.put("stepnum",
								cur.getInt(cur.getColumnIndex("stepnum"))
										- 1);
				index++;
			}
			cur.moveToNext();
		}
		cur.close();
		// This unCount balances getBakingMaterialWithBakingid; the one after updateBakingMaterials
		// balances this method's own getWritableDatabase.
		unCount();
		updateBakingMaterials(cv);
		unCount();
	}

	//primaryid - 删除用料单
	public void delBakingMaterialWithId(Integer id) {
		// Looks up the row's draft and position, then deletes the draft's materials at that
		// position and renumbers later ones as delBakingMaterialWithStep does; an unknown id
		// deletes nothing.
		db = getWritableDatabase();
		Cursor cur = getBakingMaterialWithId(id);
		Integer stepnum = null;
		Integer bakingid = null;
		if (cur.moveToFirst()) {
			bakingid = cur.getInt(cur.getColumnIndex("bakingid"));
			stepnum = cur.getInt(cur.getColumnIndex("stepnum"));
		}
		if (bakingid != null && stepnum != null) {
			Cursor stepcur = getBakingMaterialWithBakingid(bakingid);
			Integer count = stepcur.getCount();
			Integer changecount = count - stepnum;
			db.delete(BAKINGMATERIAL_TBL_NAME, "bakingid=? and stepnum=?",
					new String[] { String.valueOf(bakingid),
							String.valueOf(stepnum) });
			ContentValues[] cv = new ContentValues[changecount];
			stepcur.moveToFirst();
			Integer index = 0;
			// 后面的用料序号前移一位
			while (!stepcur.isAfterLast()) {
				Integer tmpstep = stepcur
						.getInt(stepcur.getColumnIndex("stepnum"));
				if (tmpstep > stepnum) {
					cv[index] = new ContentValues();
					cv[index].put(
							"_id",
							stepcur.getInt(stepcur.getColumnIndex("_id")));
					cv[index]
							.put("stepnum",
									stepcur.getInt(stepcur.getColumnIndex("stepnum"))
											- 1);
					index++;
				}
				stepcur.moveToNext();
			}
			unCount();
			updateBakingMaterials(cv);
		}
		// With the unCount inside the branch, these balance each getWritableDatabase made directly
		// or through the query helpers: three when the row is found, two when it is not.
		unCount();
		unCount();
	}

	//插入用料单
	public void insertBakingMaterial(ContentValues cv) {
		db = getWritableDatabase();
		Integer bakingid = cv.getAsInteger("bakingid");
		// The max aggregate returns one row even when the draft has no materials, so moveToFirst
		// succeeds. The new material takes max + 1, e.g. 3 gives stepnum 4, and a failed read
		// falls back to 0, giving 1.
		Cursor cur = db.query(BAKINGMATERIAL_TBL_NAME,
				new String[] { "max(`stepnum`) as maxstepnum" }, "bakingid=?",
				new String[] { bakingid.toString() }, null, null, null);
		if (cur.moveToFirst()) {
			Integer maxstepnum;
			try {
				maxstepnum = cur.getInt(cur.getColumnIndex("maxstepnum"));
			} catch (Exception e) {
				maxstepnum = 0;
			}
			cv.put("stepnum", maxstepnum + 1);
			db.insert(BAKINGMATERIAL_TBL_NAME, null, cv);
		}
		unCount();
	}

	//bakingid 获取步骤
	public Cursor getBakingStepWithBakingId(Integer bakingid) {
		db = getWritableDatabase();
		// No order is given, so rows come back in storage order, not sorted by stepnum.
		return db.query(BAKINGSTEP_TBL_NAME, null, "bakingid=?",
				new String[] { bakingid.toString() }, null, null, null);
	}

	// bakingid 获取最大的stepnum
	public Integer getBakingStepMaxstep(Integer bakingid) {
		Integer maxstepnum = 0;
		db = getWritableDatabase();
		// Any query error is printed and 0 is returned, which makes the next appended step number
		// 1.
		try {
			Cursor cur = db.rawQuery(
					"SELECT max(stepnum) as maxstepnum FROM "
							+ BAKINGSTEP_TBL_NAME + " WHERE bakingid = "
							+ bakingid, null);
			if (cur.moveToFirst())
				maxstepnum = cur.getInt(cur.getColumnIndex("maxstepnum"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		unCount();
		return maxstepnum;
	}

	public Cursor getBakingStepWithStepid(int stepid) {
		db = getWritableDatabase();
		return db.query(BAKINGSTEP_TBL_NAME, null, "_id=?",
				new String[] { String.valueOf(stepid) }, null, null, null);
	}

	// bakingid 不能为null
	public int addBakingStep(ContentValues cv) {
		// Appends after the current last step; getBakingStepMaxstep balances its own count, so one
		// unCount here is enough.
		db = getWritableDatabase();
		Integer bakingid = cv.getAsInteger("bakingid");
		cv.put("stepnum", getBakingStepMaxstep(bakingid) + 1);
		long tmpstepid = db.insert(BAKINGSTEP_TBL_NAME, null, cv);
		unCount();
		return (int) tmpstepid;
	}

	// 带stepnum插入
	public int insertBakingStep(ContentValues cv) {
		// Inserts a step at the position given in cv's stepnum, shifting that step and all later
		// ones one place down first. With 4 steps and stepnum 2, changecount is 3, positions 2, 3,
		// 4 become 3, 4, 5, and the new row takes 2.
		Integer bakingid = cv.getAsInteger("bakingid");
		Integer stepnum = cv.getAsInteger("stepnum");
		db = getWritableDatabase();
		// The shifting and the insert commit together, with updateBakingSteps opening a nested
		// transaction inside this one; on any exception the error is printed, nothing is committed
		// and -1 is returned.
		db.beginTransaction();
		long rows = -1;
		try {
			Cursor cur = getBakingStepWithBakingId(bakingid);
			// Adding 1 counts the new row, so the array size assumes positions 1..count without
			// gaps.
			Integer count = cur.getCount() + 1;
			Integer changecount = count - stepnum;
			Log.v("HONGBEIDASHI", "changecount" + changecount);
			ContentValues[] cvs = new ContentValues[changecount];
			Integer index = 0;
			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				Integer tmpstep = cur.getInt(cur.getColumnIndex("stepnum"));
				if (tmpstep >= stepnum) {
					cvs[index] = new ContentValues();
					cvs[index].put("_id",
							cur.getInt(cur.getColumnIndex("_id")));
					cvs[index]
							.put("stepnum",
									cur.getInt(cur.getColumnIndex("stepnum")) + 1);
					index++;
				}
				cur.moveToNext();
			}
			// Balances the count raised by getBakingStepWithBakingId.
			unCount();
			updateBakingSteps(cvs);
			rows = db.insert(BAKINGSTEP_TBL_NAME, null, cv);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		unCount();
		return (int) rows;
	}

	/**
	 * Each entry is matched by its _id, and the batch commits or rolls back as a whole.
	 */
	public void updateBakingSteps(ContentValues[] cvs) {
		db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (ContentValues cv : cvs) {
				Integer _id = cv.getAsInteger("_id");
				db.update(BAKINGSTEP_TBL_NAME, cv, "_id=?",
						new String[] { String.valueOf(_id) });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		unCount();
	}

	public void updateBakingStep(ContentValues cv) {
		db = getWritableDatabase();
		Integer _id = cv.getAsInteger("_id");
		db.update(BAKINGSTEP_TBL_NAME, cv, "_id=?",
				new String[] { String.valueOf(_id) });
		unCount();
	}

	// bakingid 删除步骤
	public void delBakingStepWithBakingid(Integer bakingid) {
		db = getWritableDatabase();
		db.delete(BAKINGSTEP_TBL_NAME, "bakingid=?",
				new String[] { String.valueOf(bakingid) });
		unCount();
	}

	public void delBakingStepWithStepnum(Integer bakingid, Integer stepnum) {
		// Same delete-and-renumber as delBakingMaterialWithStep, applied to the step table, with
		// the same assumption that positions run 1..count.
		db = getWritableDatabase();
		Cursor cur = getBakingStepWithBakingId(bakingid);
		Integer count = cur.getCount();
		Integer changecount = count - stepnum;
		db.delete(BAKINGSTEP_TBL_NAME, "bakingid=? and stepnum=?",
				new String[] { String.valueOf(bakingid),
						String.valueOf(stepnum) });
		ContentValues[] cv = new ContentValues[changecount];
		cur.moveToFirst();
		Integer index = 0;
		while (!cur.isAfterLast()) {
			Integer tmpstep = cur
					.getInt(cur.getColumnIndex("stepnum"));
			if (tmpstep > stepnum) {
				cv[index] = new ContentValues();
				cv[index].put(
						"_id",
						cur.getInt(cur.getColumnIndex("_id")));
				cv[index]
						.put("stepnum",
								cur.getInt(cur.getColumnIndex("stepnum"))
										- 1);
				index++;
			}
			cur.moveToNext();
		}
		unCount();
		updateBakingSteps(cv);
		unCount();
	}

	// stepid 删除步骤
	public void delBakingStepWithStepid(int stepid) {
		// Finds the step's draft and position and hands them to delBakingStepWithStepnum; an
		// unknown stepid deletes nothing. The two unCount calls balance this method's connection
		// and the cursor from getBakingStepWithStepid.
		db = getWritableDatabase();
		Integer bakingid;
		Integer stepnum;
		Cursor cur = getBakingStepWithStepid(stepid);
		if (cur.moveToFirst()) {
			bakingid = cur.getInt(cur.getColumnIndex("bakingid"));
			stepnum = cur.getInt(cur.getColumnIndex("stepnum"));
			delBakingStepWithStepnum(bakingid, stepnum);
		}
		unCount();
		unCount();
	}

}
