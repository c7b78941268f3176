/*
 * Static helpers around the MIDP record store API, plus a lazily seeded random-number helper. Each
 * store method opens the named store, does one operation, and closes the store in a finally block,
 * so no handle stays open between calls. Failures never propagate: write reports them as false,
 * reads as null or -1, and delete ignores them. openRecordStream builds on readRecord to give a
 * stream over one record's bytes.
 */
package com.ixvovio.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class RecordStoreHelper
{
	private static Random random = null;
	
	/**
	 * Seeds the shared generator from the clock on first use; for a positive max the remainder
	 * lies between -(max-1) and max-1, so the absolute value is in 0..max-1, e.g. max 6 gives
	 * 0..5. A max of zero throws ArithmeticException.
	 */
	public static int randomInt( int max )
    {
		if( random == null ) random = new Random(System.currentTimeMillis());
		
		return Math.abs( random.nextInt() % max );
    }

	public static boolean writeRecord( String storeName, int recordNum, byte[] data )
	{
		boolean rc = true;
		RecordStore recStore = null;
		
		try
		{
			// Creates the store if it does not exist yet.
			recStore = RecordStore.openRecordStore(storeName,true);
			byte[] fill = {0};
			// Record IDs start at 1 and addRecord hands out the next ID, so one-byte filler
			// records are added until the store holds recordNum records; e.g. an empty store and
			// recordNum 3 gets records 1, 2 and 3, then record 3 is overwritten below.
			while( recStore.getNumRecords() < recordNum )
			{
				recStore.addRecord(fill,0,fill.length);
			}
			recStore.setRecord(recordNum, data, 0, data.length);
		}
		catch( Exception e ) 
		{
			rc = false;
		}
		finally
		{
			try
			{
				if( recStore != null ) recStore.closeRecordStore();
			}
			catch( Exception e ) {}
		}

	    return rc;
	}
	
	public static byte[] readRecord( String storeName, int recordNum )
	{
		byte[] rc = null;
		RecordStore recStore = null;
		
		try
		{
			// Opening with create set to true makes an empty store when none exists, so a missing
			// record then ends in the catch and null is returned.
			recStore = RecordStore.openRecordStore(storeName,true);
			rc = new byte[recStore.getRecordSize(recordNum)];
			System.arraycopy(recStore.getRecord(recordNum), 0, rc, 0, rc.length);
		}
		catch( InvalidRecordIDException irie ) {}
		catch( Exception e ) {}
		finally
		{
			try
			{
				if( recStore != null ) recStore.closeRecordStore();
			}
			catch( Exception e ) {}
		}

	    return rc;
	}

	public static void deleteStore( String storeName)
	{
		try
		{
			RecordStore.deleteRecordStore( storeName );
		}
		catch( Exception e ) {}
	}
	
	public static DataInputStream openRecordStream( String storeName, int recordId )
	{
		// Null when readRecord finds no data, otherwise a stream reading from the start of the
		// record's bytes.
		DataInputStream rc = null;
		byte[] rec = RecordStoreHelper.readRecord(storeName,recordId);
		if( rec != null )
			rc = new DataInputStream( new ByteArrayInputStream(rec) );
		return rc;
	}

	public static int getRecordSize( String storeName, int recordId )
	{
		int rc = -1;
		RecordStore recStore = null;
		try
		{
			// Create is false here, so a missing store throws and -1 is returned without making a
			// new store.
			recStore = RecordStore.openRecordStore( storeName, false );
			rc = recStore.getRecordSize( recordId );
		}
		catch( Exception e )
		{}
		finally
		{
			try
			{
				if( recStore != null ) recStore.closeRecordStore();
			}
			catch( Exception e ) {}
		}
		return rc;
	}
}
