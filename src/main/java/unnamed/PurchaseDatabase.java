/*
 * Keeps pending purchases in a SQLite table so they survive restarts. Each call opens a fresh
 * helper-backed database, runs one statement and closes it again, so no connection is held between
 * calls. Loading returns the oldest row, saving inserts one row inside a transaction, and removing
 * deletes rows by signed data. Every failure is swallowed and shows only as a null or false
 * result.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Purchase data storing class
 */
public class PurchaseDatabase {
    /**
     * Load purchase off DB
     * @param context application context
     * @return purchase, or null
     */
    public Purchase loadPurchase(Context context){
        SQLiteDatabase db = null;
        Purchase purchase = null;
        Cursor cursor = null;
        try {
            db = (new PurchaseDatabaseHelper(this, context)).getWritableDatabase();
            // Ordering by the autoincrement id with limit 1 returns the oldest stored purchase, so
            // the table drains first in, first out.
            cursor = db.rawQuery("select * from purchase_tbl order by id asc limit 1;", null);
            if(cursor.moveToFirst()){
                // Column 0 is the id; columns 1 to 3 are type, signed data and signature, in the
                // order the table was created.
                purchase = new Purchase(cursor.getString(1), cursor.getString(2), cursor.getString(3));
            }
        } catch (Exception e) {
        }  finally{
            // The cursor is closed before the database, each in its own guard so that one failed
            // close does not skip the other.
            try {if (cursor != null) cursor.close();} catch (Exception e) {}
            try {if (db != null) db.close();} catch (Exception e) {}
        }

        return purchase;
    }

    /**
     * save purchase to DB
     * @param context application context
     * @param p purchase
     * @return success or fail
     */
    public boolean savePurchase(Context context, Purchase p){
        boolean isSuccess = false;
        SQLiteDatabase db = null;
        try {
            db = (new PurchaseDatabaseHelper(this, context)).getWritableDatabase();
            db.beginTransaction();
            // String.valueOf turns a null field into the text "null" rather than SQL NULL, so the
            // not-null column still accepts it. A second save of the same signed data breaks the
            // unique constraint, and the method returns false.
            db.execSQL("insert into purchase_tbl(type, signed_data, signature)values(?, ?, ?);",
                    new Object[]{String.valueOf(p.getType()), String.valueOf(p.getSignedData()), String.valueOf(p.getSignature())});
            db.setTransactionSuccessful();
            // Marked successful only after the insert; without this mark, endTransaction rolls the
            // insert back.
            isSuccess = true;
        } catch (Exception e) {
        } finally {
            // endTransaction commits or rolls back and must run before close.
            try {if (db != null) db.endTransaction();} catch (Exception e) {}
            try {if (db != null) db.close();} catch (Exception e) {}
        }

        return isSuccess;
    }

    /**
     * remove purchase data
     * @param context application context
     * @param p purchase
     * @return success or not
     */
    public boolean removePurchase(Context context, Purchase p){
        boolean isSuccess = false;
        SQLiteDatabase db = null;
        try {
            db = (new PurchaseDatabaseHelper(this, context)).getWritableDatabase();
            db.beginTransaction();
            // signed_data is unique, so at most one row goes; deleting a row that is not there
            // still returns true.
            db.execSQL("delete from purchase_tbl where signed_data = ?;",
                    new Object[]{String.valueOf(p.getSignedData())});
            db.setTransactionSuccessful();
            isSuccess = true;
        } catch (Exception e) {
        } finally {
            try {if (db != null) db.endTransaction();} catch (Exception e) {}
            try {if (db != null) db.close();} catch (Exception e) {}
        }

        return isSuccess;
    }
}
