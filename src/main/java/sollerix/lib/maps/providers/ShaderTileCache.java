/*
 * Serves map tiles from an existing SQLite file, looking each up in the tiles table by zoom, x and
 * y and returning an in-memory stream over the stored image blob. Writing is accepted but
 * discarded: writeTile() hands out a byte buffer, pooled when one is available, and the writer's
 * complete() calls saveTile(), which stores nothing. The database stays open until dispose() or
 * finalization closes it. If the file is missing or fails to open, the database and the buffer
 * pool stay null.
 */
package sollerix.lib.maps.providers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.oscim.core.Tile;
import org.oscim.tiling.ITileCache;

public class ShaderTileCache implements ITileCache
{
	private SQLiteDatabase mDatabase;
	/**
	 * Reused for every query's bind values, which is why getTile() is synchronized.
	 */
	private final String[] mQueryVals = new String[3];
	private final String TABLE_NAME = "tiles";
	private final String COLUMN_DATA = "image";
	/**
	 * Pool of spare buffers; writeTile() locks on it and takes the last entry, or makes a new
	 * buffer when it is empty.
	 */
	private ArrayList<ByteArrayOutputStream> mCacheBuffers;

	//-----------------------------------------------------------------------------------------------------------
	public void dispose()
	{
		// Checks for a database that is missing or already closed, so a second call does nothing.
		if (mDatabase != null)
		{
			if (mDatabase.isOpen())
				mDatabase.close();
		}
	}
	
	//-----------------------------------------------------------------------------------------------------------
	protected void finalize() throws Throwable
	{
		if (mDatabase != null)
		{
			if (mDatabase.isOpen())
				mDatabase.close();
		}

		super.finalize();
	}
	
	//-----------------------------------------------------------------------------------------------------------
	public void saveTile(Tile tile, ByteArrayOutputStream outputStream, boolean success)
	{
		/* tiles are not written back */
	}

	//-----------------------------------------------------------------------------------------------------------
	class CacheTileWriter implements TileWriter
	{
		final Tile mTile;
		final ByteArrayOutputStream mOutputStream;

		//-----------------------------------------------------------------------------------------------------------
		CacheTileWriter(Tile tile, ByteArrayOutputStream outputStream)
		{
			mTile = tile;
			mOutputStream = outputStream;
		}

		//-----------------------------------------------------------------------------------------------------------
		@Override
		public Tile getTile()
		{
			return mTile;
		}

		//-----------------------------------------------------------------------------------------------------------
		@Override
		public OutputStream getOutputStream()
		{
			return mOutputStream;
		}

		//-----------------------------------------------------------------------------------------------------------
		@Override
		public void complete(boolean success)
		{
			// Passes the result to saveTile(), which ignores it.
			saveTile(mTile, mOutputStream, success);
		}
	}

	//-----------------------------------------------------------------------------------------------------------
	class CacheTileReader implements TileReader
	{
		final Tile mTile;
		final InputStream mInputStream;

		//-----------------------------------------------------------------------------------------------------------
		public CacheTileReader(Tile tile, InputStream inputStream)
		{
			mTile = tile;
			mInputStream = inputStream;
		}

		//-----------------------------------------------------------------------------------------------------------
		@Override
		public Tile getTile()
		{
			return mTile;
		}

		//-----------------------------------------------------------------------------------------------------------
		@Override
		public InputStream getInputStream()
		{
			return mInputStream;
		}
	}

	//-----------------------------------------------------------------------------------------------------------
	public ShaderTileCache(File cacheFile)
	{
		if (cacheFile.exists() == false)
			return;

		try
		{
			// Opened read-write; any failure is ignored and leaves mDatabase null.
			mDatabase = SQLiteDatabase.openDatabase(cacheFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
		}
		catch (Exception e)
		{
			/* ignore */
		}

		if (mDatabase == null)
			return;

		mCacheBuffers = new ArrayList<>();
	}

	//-----------------------------------------------------------------------------------------------------------
	@Override
	public TileWriter writeTile(Tile tile)
	{
		ByteArrayOutputStream outputStream;

		synchronized (mCacheBuffers)
		{
			if (mCacheBuffers.size() == 0)
			{
				// Starts at 1024 bytes and grows as data is written.
				outputStream = new ByteArrayOutputStream(1024);
			}
			else
			{
				outputStream = mCacheBuffers.remove(mCacheBuffers.size() - 1);
			}
		}

		return new CacheTileWriter(tile, outputStream);
	}

	//-----------------------------------------------------------------------------------------------------------
	@Override
	public synchronized TileReader getTile(Tile tile)
	{
		// Numbers are bound as strings because rawQuery takes String arguments.
		mQueryVals[0] = String.valueOf(tile.zoomLevel);
		mQueryVals[1] = String.valueOf(tile.tileX);
		mQueryVals[2] = String.valueOf(tile.tileY);
		Cursor c = mDatabase.rawQuery("SELECT " + COLUMN_DATA + " FROM " + TABLE_NAME + " WHERE z=? AND x=? AND y=?", mQueryVals);

		// No matching row: the cursor is closed and null reports a cache miss.
		if (c.moveToFirst() == false)
		{
			c.close();
			return null;
		}

		// getBlob() returns a byte array, so the stream stays readable after the cursor closes.
		ByteArrayInputStream bais = new ByteArrayInputStream(c.getBlob(0));
		c.close();
		return new CacheTileReader(tile, bais);
	}

	//-----------------------------------------------------------------------------------------------------------
	@Override
	public void setCacheSize(long size)
	{
	
	}
}
