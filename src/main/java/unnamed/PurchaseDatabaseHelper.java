/*
 * SQLiteOpenHelper for the pending-purchase database at schema version 1: it creates purchase_tbl
 * on first open, and onUpgrade does nothing.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * db helper
 */
class PurchaseDatabaseHelper extends SQLiteOpenHelper {
    /** owner **/
    final PurchaseDatabase owner;

    public PurchaseDatabaseHelper(PurchaseDatabase db, Context context) {
        super(context, "aspurchasev3_db", null, 1);
        owner = db;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Unique, non-null signed_data is what PurchaseDatabase deletes by, and it rejects a
        // duplicate save.
        db.execSQL("create table purchase_tbl(id integer primary key autoincrement, type text, signed_data text not null unique, signature text);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
    }
}
