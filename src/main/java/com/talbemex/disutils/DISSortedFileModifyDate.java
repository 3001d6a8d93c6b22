package com.talbemex.disutils;

import java.io.File;

/*------------------------------------------------------------------------
 * 
 *  class to define File comparison methods, specifically of sorting by 
 *  modify date
 * 
 -------------------------------------------------------------------------*/
public class DISSortedFileModifyDate implements Comparable 
{


    /*------------------------------------------------
	  Class Variables
	------------------------------------------------*/
    private File mFile = null;

    /**-----------------------------------------------
     * Constructor
     * @param aValue the file to sort
     ------------------------------------------------*/
    public DISSortedFileModifyDate(File aValue)
    {
    	mFile = aValue;
    }
    /**-----------------------------------------------
     * Get file
     ------------------------------------------------*/
    public File GetFile()
    {
    	return mFile;
    }
    /**-----------------------------------------------
	 * Compare objects
	 * @param aValue  Object to compare
     ------------------------------------------------*/
    public int compareTo(Object aValue)
	{
	  // The cast comes before the null check, so any other type throws ClassCastException.
	  DISSortedFileModifyDate myFile2 = (DISSortedFileModifyDate) aValue;
	   
	  if (myFile2 == null)
	  {
	    // A null argument sorts after this one.
	    return -1;
	  }
	    else if (this.mFile.lastModified() < myFile2.mFile.lastModified())
	    {
	      // Older files sort first, e.g. lastModified 1000 before 2000; a missing file reports 0
	      // and so sorts before all existing ones.
	      return -1;
	  }
	  else if (this.mFile.lastModified() > myFile2.mFile.lastModified())
	  {
	    return 1;
	  }
      else  // identical
	  {
		return 0;
				
	  }
	}
    /**-----------------------------------------------
     * Get a printable value
     * @return string
     ------------------------------------------------*/
    public String toString()
    {
    	// Returns only the file name, not its path; empty when no file is set.
    	String sValue = "";
    	if (mFile != null)
    	{
    		sValue = mFile.getName();
    	}
    	return sValue;
    }
}
