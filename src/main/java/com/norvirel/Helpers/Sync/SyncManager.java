/*
 * Pulls changed rows for one table from a remote service on a background thread and applies them
 * to a local SQLite database. Sync opens the database and a transaction, creates the table from
 * the mapping if it is absent, then fetches a page of items newer than the modification date kept
 * in shared preferences. Each item is deleted, updated or inserted depending on its deleted flag
 * and whether its key already exists. The page is committed before the stored date advances. When
 * the response is not the last page, Sync calls itself for the next page, which reopens the
 * database; onPostExecute then notifies the callback.
 */
package com.norvirel.Helpers.Sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.norvirel.Constants;
import com.norvirel.Frameworks.Utils.NetworkUtils;
import com.norvirel.Helpers.Offline.DatabaseCorruptErrorHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class SyncManager extends AsyncTask<Object, Object, Object>
{
    /**
     * Supplies the table name, the URL suffix and the column rows; each row is read as [json
     * field, json type, column name, SQL type] by the create, insert and update methods.
     */
    private ISyncMapping _mapping;
    private Context _context;

    /**
     * Running totals for the whole run; they are never reset between recursive page calls, so the
     * summary logged on the last page covers every page.
     */
    private int _deletes = 0;
    private int _inserts = 0;
    private int _updates = 0;
    /**
     * Counts response characters (String.length), not encoded bytes; the summary divides by 1024,
     * so 3072 is logged as 3.00 kb.
     */
    private int _bytes = 0;

    public static final String DATABASE_NAME = "sync.db";
    /**
     * Null whenever no transaction is open; EndTransaction closes the database and resets this, so
     * the next Sync call reopens it.
     */
    private SQLiteDatabase _db = null;


    final ISyncCompleteCallback _callback;

    /* Constructor
    * The mapping describes the table to sync and how json fields map to columns.
    * */
    public SyncManager(  ISyncMapping mapping, Context context, ISyncCompleteCallback callback)
    {
        _mapping = mapping;
        _context = context;
        _callback = callback;
        
        Log.i("SYNC", "-------------------------------------------------");
        Log.i("SYNC", "Syncing table " + mapping.getTableName().toUpperCase() );
        Log.i("SYNC", "-------------------------------------------------");
    }


    @Override
    protected Object doInBackground(Object[] params)
    {
        // Runs the whole paged sync on the worker thread, recursion included, so onPostExecute
        // fires only after the last page or the first error.
        Sync( );
        return null;
    }

    @Override
    protected void onPostExecute( Object res )
    {
        // Called whether the sync succeeded, failed or found no network, so the callback cannot
        // tell these outcomes apart.
        if ( _callback != null )
        {
            _callback.onFinished();
        }
    }

    public void Sync()
    {
        try
        {
            // Without network, only an open transaction is ended; nothing is fetched and the
            // stored date stays unchanged.
            if ( NetworkUtils.isOnline( _context))
            {
                if ( _db == null )
                {
                    DatabaseCorruptErrorHandler corrupthandler = new DatabaseCorruptErrorHandler();
                    // The transaction begun here covers every statement of this page, table
                    // creation included.
                    _db = _context.openOrCreateDatabase(_context.getDatabasePath(DATABASE_NAME).getPath(), SQLiteDatabase.OPEN_READWRITE, null, corrupthandler);
                    _db.beginTransaction();
                }

                // Runs inside the transaction, so a table created here is rolled back as well if
                // the page fails.
                CreateTableIfNotExists(_mapping,_db);

                // The stored date, 0 if this table was never synced, is appended right after the
                // mapping URL, so each request carries the date of the last committed page.
                String url = Constants.BaseUrl + _mapping.getUrl() + GetLastModificationDate( _context, _mapping.getTableName());
                RestTemplate restTemplate = new RestTemplate();
                restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
                // The extra argument fills a URI template variable if the URL has one; the raw
                // body is parsed as JSON below.
                String strresult = restTemplate.getForObject(url, String.class, "Android");

                _bytes += strresult.length();
                JSONObject result = new JSONObject(strresult);

                // Nothing has been written yet at this point, so ending the transaction only
                // releases the handle, and the date is kept.
                if ( !result.getBoolean("isSuccess") )
                {
                    //DO NOT UPDATE MODIFICATION DATE !!

                    EndTransaction(true);
                    return;
                }

                JSONArray items = result.getJSONArray("items");

                // An empty page ends the run without changing the date, whatever isLast says.
                if ( items.length() == 0)
                {
                    Log.i("SYNC","    No changes!");
                    EndTransaction(true);
                    return;
                }

                // Drops a page that is not newer than the stored date, e.g. 500 when 500 is
                // stored, without writing any item.
                if ( result.getLong("lastModificationDate") <= GetLastModificationDate( _context, _mapping.getTableName()) )
                {
                    //maybe old data
                    Log.i("SYNC","    Old result!");
                    EndTransaction(true);
                    return;
                }

                for ( int i = 0; i< items.length(); i++)
                {
                    JSONObject singleitem = items.getJSONObject(i);

                    // Items without the deleted key count as live; deleted items are removed by
                    // id, so they need an id field.
                    if ( singleitem.has("deleted" ) && singleitem.getBoolean( "deleted"))
                    {
                        DeleteJsonResponseFromDatabase( _mapping, singleitem, _db );
                        _deletes++;
                    }
                    else
                    {
                        // Existence is checked per item inside the same transaction, so a later
                        // duplicate of an item inserted earlier in this page becomes an update.
                        if (  CheckIfRecordExistsInDatabase( _mapping, singleitem, _db ))
                        {
                            UpdateDatabaseFromJsonResponse( _mapping, singleitem, _db );
                            _updates++;
                        }
                        else
                        {
                            InsertIntoDatabaseFromJsonResponse( _mapping, singleitem, _db );
                            _inserts++;
                        }
                    }
                }

                // The modification date moves on only once this page is committed.
                boolean isLast = result.getBoolean( "isLast");
                // If the commit throws, the date is not advanced and the run stops, so the same
                // page is requested again on the next sync.
                if ( !EndTransaction(true) ) return;
                SetLastModificationDate( _context, _mapping.getTableName(), result.getLong( "lastModificationDate"));

                if ( isLast )
                {
                    Log.i("SYNC","    Inserts : " + _inserts);
                    Log.i("SYNC","    Updates : " + _updates);
                    Log.i("SYNC","    Deletes : " + _deletes);
                    Log.i("SYNC","    Size    : " + String.format("%.2f", (double)_bytes/(double)1024) + " kb");
                }
                else
                {
                    // Requests the next page with the date just stored; EndTransaction closed the
                    // database, so this call reopens it and begins a new transaction.
                    Sync( );
                }
            }
            else
            {
                //NO NETWORK!
                EndTransaction(true);
            }
        }
        catch ( Exception ex )
        {
            // Any failure, such as a mapped field missing from an item, rolls back only the
            // current page; earlier committed pages and their date stay.
            Log.e("SYNC","Error synchronising table: " + _mapping.getTableName(), ex);
            EndTransaction(false);
        }
    }

    // False when the transaction could not be ended (its commit failed).
    private boolean EndTransaction(Boolean success)
    {
        try
        {
            // Returns true when nothing is open, e.g. on the no-network path before any page.
            if ( _db == null ) return true;

            if ( _db.inTransaction()) {
                // Without setTransactionSuccessful, endTransaction rolls back every statement
                // since beginTransaction.
                if (success) {
                    _db.setTransactionSuccessful();
                }
                _db.endTransaction();
            }

            if ( _db.isOpen())
            {
                // The database is closed after every page, not only at the end of the run.
                _db.close();
            }

            _db = null;
            return true;
        }
        catch ( Exception ex)
        {
           return false;
        }
    }

    private void DeleteJsonResponseFromDatabase(ISyncMapping mapping, JSONObject item, SQLiteDatabase database) throws JSONException
    {
        // Deletes by the integer id only; the name key used elsewhere plays no part here.
        String query = "DELETE FROM [" + mapping.getTableName() + "] WHERE [id] = " + item.getInt("id") + ";";
        database.execSQL(query);
    }

    private void InsertIntoDatabaseFromJsonResponse(ISyncMapping mapping, JSONObject item, SQLiteDatabase database) throws JSONException
    {
        String insertQuery = "INSERT INTO [" + mapping.getTableName() + "] (";

        // The first pass lists the column names from [2] and the second writes values in the same
        // mapping order, so both lists line up.
        for(String[] createMappingItem : mapping.getMapping() )
        {
            insertQuery += "[" + createMappingItem[2] + "], " ;
        }
        insertQuery = insertQuery.substring(0,insertQuery.length() - 2 ) + ") VALUES (";

        byte[] item_as_blob = null;
        for(String[] createMappingItem : mapping.getMapping() )
        {
            // The JSON type in [1], compared case-insensitively, picks how the value is read;
            // numbers are written as literals and booleans as 1 or 0.
            if (createMappingItem[1].toUpperCase().equals("INTEGER")  ) {
                insertQuery = insertQuery + " " + item.getLong( createMappingItem[0] ) + ", " ;
            }
            else if (createMappingItem[1].toUpperCase().equals("DOUBLE") ){
                insertQuery = insertQuery + " " + item.getDouble( createMappingItem[0] ) + ", " ;
            }
            else if (createMappingItem[1].toUpperCase().equals("STRING") && createMappingItem[3].toUpperCase().equals("BLOB") ){
                insertQuery = insertQuery + " ?, " ;
                item_as_blob = Base64.decode(item.getString(createMappingItem[0]), Base64.DEFAULT);
            }
            else if (createMappingItem[1].toUpperCase().equals("STRING") ){
                // Single quotes are doubled so the text stays inside its SQL literal, e.g. it's
                // becomes 'it''s'.
                insertQuery = insertQuery + " \'" + item.getString( createMappingItem[0] ).replace("'","''") + "\', " ;
            }
            else if (createMappingItem[1].toUpperCase().equals("BOOLEAN") )
            {
                if ( item.getBoolean( createMappingItem[0] ))
                {
                    insertQuery = insertQuery + " 1, " ;
                }
                else
                {
                    insertQuery = insertQuery + " 0, " ;
                }
            }
        }
        insertQuery = insertQuery.substring(0, insertQuery.length() - 2) + ");";

        SQLiteStatement statement = database.compileStatement(insertQuery);
        statement.clearBindings();
        if ( item_as_blob != null )
        {
            // Binds the decoded bytes to the first placeholder in the statement.
            statement.bindBlob(1,item_as_blob);
        }
        statement.executeInsert();
        statement.close();
    }

    private void UpdateDatabaseFromJsonResponse(ISyncMapping mapping, JSONObject item, SQLiteDatabase database) throws JSONException
    {
        // Uses the same per-type rules as the insert to build column = value pairs, then targets
        // the row by id or, without an id, by name.
        String updateQuery = "UPDATE [" + mapping.getTableName() + "] SET ";

        byte[] item_as_blob = null;
        for(String[] createMappingItem : mapping.getMapping() )
        {
            if (createMappingItem[1].toUpperCase().equals("INTEGER")  ) {
                updateQuery = updateQuery + "[" + createMappingItem[2] + "] = " + item.getLong( createMappingItem[0] ) + ", " ;
            }
            else if (createMappingItem[1].toUpperCase().equals("DOUBLE") ){
                updateQuery = updateQuery + "[" + createMappingItem[2] + "] = " + item.getDouble( createMappingItem[0] ) + ", " ;
            }
            else if (createMappingItem[1].toUpperCase().equals("STRING") && createMappingItem[3].toUpperCase().equals("BLOB") ){
                updateQuery = updateQuery + "[" + createMappingItem[2] + "] = ?, " ;
                item_as_blob = Base64.decode(item.getString(createMappingItem[0]), Base64.DEFAULT);
            }
            else if (createMappingItem[1].toUpperCase().equals("STRING") ){
                updateQuery = updateQuery + "[" + createMappingItem[2] + "] = \'" + item.getString( createMappingItem[0] ).replace("'","''") + "\', " ;
            }
            else if (createMappingItem[1].toUpperCase().equals("BOOLEAN") )
            {
                if ( item.getBoolean( createMappingItem[0] ))
                {
                    updateQuery = updateQuery + "[" + createMappingItem[2] + "] = 1, " ;
                }
                else
                {
                    updateQuery = updateQuery + "[" + createMappingItem[2] + "] = 0, " ;
                }
            }
        }

        updateQuery = updateQuery.substring(0,updateQuery.length() - 2 );

        // Uses the same key choice as CheckIfRecordExistsInDatabase, so the row found there is the
        // row changed here.
        if ( item.has("id") ) {
            updateQuery += " WHERE [id] = " + item.getInt("id") + ";";
        }
        else
        {
            updateQuery += " WHERE [name] = \'" + item.getString("name").replace("'","''") + "\';";
        }

        SQLiteStatement statement = database.compileStatement(updateQuery);
        statement.clearBindings();
        if ( item_as_blob != null )
        {
            statement.bindBlob(1,item_as_blob);
        }
        statement.executeInsert();
        statement.close();
    }

    private void CreateTableIfNotExists( ISyncMapping mapping, SQLiteDatabase database)
    {
        // Looks the table up in sqlite_master; a count of zero means it is created from the
        // mapping.
        String checkQuery = "SELECT * FROM [sqlite_master] WHERE [name] = \'" + mapping.getTableName() + "\' and [type] = 'table'";
        Cursor checkCursor = database.rawQuery(checkQuery, new String[]{});
        int count = checkCursor.getCount();
        checkCursor.close();
        if(count == 0)
        {
            String createquery = "CREATE TABLE [" + mapping.getTableName() + "] ( ";
            for ( String[] createMappingItem : mapping.getMapping())
            {
                // In the Icons table the name column is the primary key, which fits the name-based
                // lookups used for items without an id.
                if ( createMappingItem[2].toLowerCase().equals("name") && mapping.getTableName().equals("Icons")) {
                    createquery += "[" + createMappingItem[2] + "] " + createMappingItem[3] + " PRIMARY KEY, ";
                }
                //Built in column id is always primary key!
                //Other columnnames id are related to foreign keys so are nullable
                else if ( createMappingItem[2].toLowerCase().equals("id") ) {
                    createquery += "[" + createMappingItem[2] + "] " + createMappingItem[3] + " PRIMARY KEY, ";

                } else {
                    // The SQL type comes from [3] of the mapping row.
                    createquery += "[" + createMappingItem[2] + "] " + createMappingItem[3] + " NULL, ";
                }
            }
            createquery = createquery.substring(0, createquery.length() - 2) + ");";
            database.execSQL(createquery);
            Log.i("SYNC","    Table created...");
        }
    }

    private boolean CheckIfRecordExistsInDatabase(ISyncMapping mapping, JSONObject item, SQLiteDatabase database) throws JSONException
    {
        String checkQuery = "";

        // An item with neither id nor name throws JSONException here, which ends the page in the
        // catch block of Sync.
        if ( item.has("id") ) {
            checkQuery = "SELECT * FROM [" + mapping.getTableName() + "] WHERE id = " + item.getInt("id");
        }
        else
        {
            checkQuery = "SELECT * FROM [" + mapping.getTableName() + "] WHERE name = \'" + item.getString("name").replace("'","''") + "\'";
        }

        Cursor checkCursor = database.rawQuery(checkQuery, new String[]{});
        boolean exists = checkCursor.getCount() != 0;
        checkCursor.close();
        return exists;
    }

    public long GetLastModificationDate( Context ctx, String tablename )
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Stored per table as lastmodificationdate_ plus the table name; 0 when this table has not
        // been synced yet.
        return settings.getLong("lastmodificationdate_" + tablename, 0);
    }

    public void SetLastModificationDate( Context context, String tablename, long modificationDate)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("lastmodificationdate_" + tablename, modificationDate);
        // commit writes synchronously, so the date is stored before the next page's request reads
        // it.
        editor.commit();
    }
}
