/*
 * Stores one row per payment transaction in the transRecord table, lists the rows still to be
 * reported and deletes rows by transaction id. The constructor opens a writable database at once,
 * so creating the DAO may create or upgrade the database, and that one handle serves every later
 * call. Rows are inserted with uploadflag "1" and queryPendingRecords selects only that flag. This
 * class never changes the flag, so rows inserted here stay pending until deleted.
 */
package com.lanrevan.core.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanrevan.data.Config;
import com.lanrevan.data.TransRecord;
import com.lanrevan.pay.Client;
import com.lanrevan.sdk.util.CommonUtil;
import com.lanrevan.sdk.log.Trace;

import java.util.ArrayList;
import java.util.List;

public class TransRecordDao {
	private static String TABLE_NAME = "transRecord";
	private DatabaseHelper dbHelper;
    private SQLiteDatabase database;
    private Context context;

    public TransRecordDao(Context context) {
    	this.dbHelper = new DatabaseHelper(context);
    	database = dbHelper.getWritableDatabase();
    	this.context = context;
	}
    
    //创建一条交易
    public boolean insertRecord(String transactionId, String timestamp,int payType){    	
    	ContentValues values = new ContentValues();
    	values.put("transactionId", transactionId);
    	// Product id, promotion id, IMSI and IMEI come from the current client and device state at
    	// insert time, not from the arguments.
    	values.put("productId", Client.getProductId());
    	values.put("promotinId", Client.getPromotionId());
    	values.put("imsi", Client.m_iIMSI);
    	values.put("imei", CommonUtil.getImei(context));
    	values.put("timestamp",timestamp );
    	values.put("sdkVersion", Config.VERSION);
    	values.put("romVersion", CommonUtil.getSdkVersion());
    	values.put("payType", payType);
    	values.put("uploadflag", "1");
    	// insert returns the new row id, or -1 on failure, which becomes false.
    	long insertresult = database.insert(TABLE_NAME, null, values);
    	if (insertresult == -1) {
			return false;
		}
    	Trace.i("create a trans");
    	return true;
	}
    
    //查询所有的未上报的记录
    public List queryPendingRecords(){
    	List list = new ArrayList();
    	// Columns are matched by name, so their order in the table does not matter. payType is
    	// read with getString, so a stored 3 comes back as "3".
    	Cursor cursor = database.query(TABLE_NAME, null, "uploadflag=?", new String[]{"1"}, null, null, null);
    	while(cursor.moveToNext()){
    		TransRecord transRecord = new TransRecord();
        	transRecord.transactionId = cursor.getString(cursor.getColumnIndex("transactionId"));
        	transRecord.productId = cursor.getString(cursor.getColumnIndex("productId"));
        	transRecord.promotionId = cursor.getString(cursor.getColumnIndex("promotinId"));
        	transRecord.imsi = cursor.getString(cursor.getColumnIndex("imsi"));
        	transRecord.imei = cursor.getString(cursor.getColumnIndex("imei"));
        	transRecord.timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
        	transRecord.sdkVersion = cursor.getString(cursor.getColumnIndex("sdkVersion"));
        	transRecord.payType = cursor.getString(cursor.getColumnIndex("payType"));
        	transRecord.uploadFlag = cursor.getString(cursor.getColumnIndex("uploadflag"));
        	transRecord.romVersion = cursor.getInt(cursor.getColumnIndex("romVersion"));
        	list.add(transRecord);
    	}
    	cursor.close();
    	// An empty result gives null rather than an empty list, so callers must check for null.
    	if (list != null && list.size() > 0) {
			return list;
		}
    	return null;
    }
    
    //删除一条记录    
    public boolean deleteRecord(String transactionId){    	
    	// transactionId is not unique in the schema, so every row with this id is deleted. The
    	// result is false only when none matched.
    	int i = database.delete(TABLE_NAME, "transactionId=?", new String[]{transactionId});
    	if (i == 0) {
			return false;
		}
    	return true;
    
    }    
}
