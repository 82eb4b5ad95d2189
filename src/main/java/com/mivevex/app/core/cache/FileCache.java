package com.mivevex.app.core.cache;

import android.content.Context;

import com.mivevex.app.controller.Controller;

import java.io.File;

/**
 * Class to store web files on local cache
 * Caching principle lies on local files named as a md5 hash of the url (GUID)
 */

public class FileCache {
    //-- Class Instance declaration
    private static FileCache    mInstance     = null;
    
    //-- Object Instances declaration
    private File    						cacheDir;
    private File    						etagDir;
    
    
    /**
     * Retrieve a file object according to caching principles
     * @param url String to convert to md5 to produce the name of the file
     * @return File object for the cache entry of the url
     */
    public File getFile(String url)
    {        
        // The name is the MD5 of the url, so one url always maps to one file path. The returned
        // file may not exist yet.
        return new File(cacheDir, Controller.getInstance().MD5(url));
    }
    
    
    /**
     * Clears the cache and etag directories
     */
    public void clear()
     {
         // Only the entries directly inside each directory are deleted. The cache and etag
         // directories themselves are kept.
         File[] files = cacheDir.listFiles();
         for(File f : files)
         {
             f.delete();
         }
         
         files = etagDir.listFiles();
         for(File f : files)
         {
             f.delete();
         }
     }
    
    /**
     * Constructor
     */
    private FileCache()
    {
    	
    }
    
    /**
     * Getting instance of the Singleton class
     * @param context Context of the Activity
     * @return FileCache instance object
     */
    public static synchronized FileCache getInstance(Context context)
    {
        // Creation runs under the class lock, so concurrent first calls build only one instance.
        if ( mInstance == null )
        {
        	mInstance = new FileCache();
        	mInstance.cacheDir = Controller.getInstance().getATCacheDirectory();
        	
	        // The directories are created only on the first call. Later calls do not recreate them
	        // if they are removed.
	        if(!mInstance.cacheDir.exists())
	            mInstance.cacheDir.mkdirs();
	        
	        mInstance.etagDir = Controller.getInstance().getATETagDirectory();
	    	
	        if(!mInstance.etagDir.exists())
	        	mInstance.etagDir.mkdirs();
        }
        
        return mInstance;
    }
}
