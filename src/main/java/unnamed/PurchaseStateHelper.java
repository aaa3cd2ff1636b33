/*
 * Stores purchase-state notifications in a separate SQLite database so they can be replayed later.
 * insertPurchaseState records a start id with signed data and signature. deletePurchaseState
 * removes a row by signed data. dispatchStoredPurchases hands only the first row to the service's
 * onPurchaseStateChanged and returns the total row count, which BillingRetryRunnable uses to
 * decide whether to retry. Each method opens and closes its own connection and swallows errors.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.asobimo.ASPurchase.BillingService;

public class PurchaseStateHelper extends SQLiteOpenHelper {
    private static String tableName = "purchasestatechanged_tbl";

    public PurchaseStateHelper(Context context) {
        super(context, "ASPurchase", null, 1);
    }

    public static int dispatchStoredPurchases(BillingService service, Context context) {
        int count;
        try {
            SQLiteDatabase db = new PurchaseStateHelper(context).getWritableDatabase();

            Cursor cursor = db.rawQuery("select * from " + tableName, null);
            cursor.moveToFirst();
            // The count is taken before dispatch and includes the row passed on: with three rows
            // stored, one is handed over and 3 is returned.
            count = cursor.getCount();
            if (count > 0) {
                // Columns are read in table order: startid, signeddata, signature.
                service.onPurchaseStateChanged(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
            }

            cursor.close();
            db.close();
        }
        catch (Throwable e) {
            // A failure reports zero rows, which makes BillingRetryRunnable reset its counter and
            // stop retrying.
            count = 0;
        }

        return count;
    }

    public static void insertPurchaseState(Context context, int startId, String signedData, String signature) {
        try {
            SQLiteDatabase db = new PurchaseStateHelper(context).getWritableDatabase();
            db.execSQL("insert into " + tableName + "(startid,signeddata,signature)values (?,?,?);",
                    new Object[]{startId, String.valueOf(signedData), String.valueOf(signature)});
            db.close();
        }
        catch (SQLException e) {
            //Ignored
        }
        catch (Throwable e) {
            //Ignored
        }
    }

    public static void deletePurchaseState(Context context, String signedData) {
        try {
            SQLiteDatabase db = new PurchaseStateHelper(context).getWritableDatabase();

            String selection = "signeddata = ?";
            // Uses the same String.valueOf form as the insert, so a null signed data matches the
            // stored "null" row.
            db.delete(tableName, selection, new String[]{String.valueOf(signedData)});
            db.close();
        }
        catch (Throwable e) {
            //Ignored
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // UNIQUE on signeddata keeps one row per notification.
            db.execSQL("create table " + tableName + "(startid Integer,signeddata text UNIQUE,signature text);");
        }
        catch (SQLException e) {
            //Ignored
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        //Noop
    }
}
