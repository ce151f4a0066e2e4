/*
 * Holds one print job's settings as public integer fields, plus a map of job counts keyed by
 * file-type string. getTotalPrintSheet turns these into a sheet total by summing the map's counts
 * through getTotalFileNumber and multiplying by pages and copies.
 */
package com.epson.iprint.prtlogger2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class PrintParams{
	public int copyNum;
	public int printPageNum;
	
	public int monoOrColor;
	public int paperSizeId;
	public int paperTypeId;	
	public int borderless;
	public int doubleSize;
	public int datePrintType;
	public int quality; 
	
	public int printerLocation;
	/**
	 * Job counts per file-type key; entries whose value is null are skipped when summed.
	 */
	public HashMap<String, Integer> mFileTypeJobNum = new HashMap<String, Integer>();	
	
	public int mMemcardFile;

	public boolean mRangePrintMode;

	/**
	 * The LOCATION_* and PRINTER_LOCATION_* constants share the values 1 to 3; only
	 * LOCATION_LOCAL_NON_WIFIDIRECT adds 0.
	 */
	public static final int LOCATION_LOCAL_NON_WIFIDIRECT = 0 ;

	public static final int LOCATION_REMOTE = 1 ;
	public static final int LOCATION_LOCAL_IJ = 2 ;
	public static final int LOCATION_LOCAL_LP = 3 ;
	
	public static final String FILE_TYPE_STR_JPEG = "jpeg";
	public static final String FILE_TYPE_STR_TIFF = "tiff";
	public static final String FILE_TYPE_STR_BMP  = "bmp";
	public static final String FILE_TYPE_STR_PNG  = "png";
	public static final String FILE_TYPE_STR_WEB  = "http";
	public static final String FILE_TYPE_STR_SCAN  = "scan";
	public static final String FILE_TYPE_STR_UNKOWN  = "unkown";
	
	public final static int PRINTER_LOCATION_REMOTE   = 1;
	public final static int PRINTER_LOCATION_LOCAL_IJ = 2;
	public final static int PRINTER_LOCATION_LOCAL_LP = 3;
	
	public int getTotalPrintSheet()
	{
		int totalFiles = getTotalFileNumber();
		
		// Example: counts jpeg=2 and png=1 give 3 files; with printPageNum 2 and copyNum 4 the
		// result is 3*2*4 = 24. An empty map or a zero in either field gives 0.
		int totalPrintSheet = totalFiles * printPageNum * copyNum;
		
		return totalPrintSheet;
	}
	
	/**
	 * Walks the key set and looks up each value, so every key is counted once regardless of how
	 * many types are present.
	 */
	int getTotalFileNumber()
	{
    	HashMap<String, Integer> fileTypeMap = mFileTypeJobNum;
    	
    	Set<String> keys = fileTypeMap.keySet();
    	
    	Iterator<String> iter = keys.iterator();
    	
    	int totalFiles = 0;
    	while (iter.hasNext())
    	{
    		String key = iter.next();
    		
    		Integer count = fileTypeMap.get(key);

    		if (null != count)
    		{
    			totalFiles += count;
    		}
    	}
		
    	return totalFiles;
	}
}
