package sollerix.lib.db.lib;

import sollerix.lib.AppBase;
import sollerix.lib.storage.Storage;
import sollerix.lib.utils.FileUtils;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens a SQLite database that is first copied from the "db" assets folder if no file exists yet.
 */
abstract public class SQLiteAssetsHelper
{
    private final String name;
    private final int version;
    private String path;

    public SQLiteAssetsHelper(String databaseName, int databaseVersion)
    {
        this(Storage.getDataPath(), databaseName, databaseVersion);
    }

    /**
     * Create a helper for a database stored in the given folder. If the database file
     * does not exist yet, it is copied there from the "db" assets folder.
     *
     * @param databasePath folder to store the database file in
     * @param databaseName of the database file
     * @param databaseVersion of the database (starting at 1)
     */
    public SQLiteAssetsHelper(String databasePath, String databaseName, int databaseVersion)
    {
        // Rejected before anything is copied, so no file is created for an invalid version.
        if (databaseVersion < 1)
            throw new IllegalArgumentException("Version must be >= 1, was " + databaseVersion);
        // Ensures the folder and file name are joined with exactly one separator.
        if (!databasePath.endsWith(File.separator))
            databasePath += File.separator;
        name = databaseName;
        version = databaseVersion;
        copyFile(databasePath + databaseName, databaseName);
    }

    private void copyFile(String fileName, String databaseName)
    {
        //Define Path to Check
        File file = new File(fileName);

        //Set Path
        path = file.getAbsolutePath();

        //Check for File
        if (file.exists())
            return;

        //Make Folder
        file.getParentFile().mkdir();

        //Prepare Streams
        InputStream inputStream = null;
        OutputStream outputStream = null;

        //Copy File
        try
        {
            //Open InputStream
            inputStream = AppBase.context().getAssets().open("db" + File.separator + databaseName);

            //Open OutputStream
            outputStream = new FileOutputStream(file);

            //Copy Stream
            byte[] buffer = new byte[1024];
            int length;
            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
            while ((length = inputStream.read(buffer)) > 0)
                outputStream.write(buffer, 0, length);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            file.delete();
        }
        finally
        {
            //Close Streams
            if (outputStream != null)
            {
                try
                {
                    // The output is flushed and closed before the input so the file is complete on
                    // disk.
                    outputStream.flush();
                    outputStream.close();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        // Refresh File
        FileUtils.refreshFile(file);
    }

    protected abstract Tables getTables();

    public String getDatabaseName()
    {
        return name;
    }

    public int getVersion()
    {
        return version;
    }

    public synchronized SQLiteDatabase getReadableDatabase()
    {
        return getDatabase(SQLiteDatabase.OPEN_READONLY);
    }

    /**
     * Returns null when no path is set, after ten locked attempts (about 2.5 seconds), or on any
     * other open error.
     */
    private synchronized SQLiteDatabase getDatabase(int flags)
    {
        //Check for Existing DB
        if (path == null)
            return null;

        //Get Database
        for (int tries = 0; tries < 10; tries++)
        {
            try
            {
                // Open Database
                return SQLiteDatabase.openDatabase(path, null, flags);
            }
            catch (SQLiteDatabaseLockedException e)
            {
                try
                {
                    // Wait for Db to Unlock
                    Thread.sleep(250);
                }
                catch (InterruptedException ex)
                {
                }
            }
            catch (Exception ex)
            {
                return null;
            }
        }
        return null;
    }
}
