package com.mivevex.app.core.cache;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.mivevex.app.controller.Controller;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.io.FileUtils;

public class FileLoader extends Thread
{
	// Messages Communication Flags
	public static final String RESULT = "result";
	public static final String PROGRESS = "progress";
	
	//Controller instance reference object
	//Instance Source is initialized in the constructor
	private Controller 		controller;
	
	//Thread name
	private final static String 	TAG = "MyHttpRequest";
	
	//Receiver handlers for result files and download progress
	private Handler 		 	handler;
	private Handler 			progresshandler;
	
	//A wrapper for the source url
	private String		url;
	private String		filename;
	//Flag: fault
	public static final int FAULT = 0;
	
	public FileLoader(Handler handler, Handler progresshandler, String url, String filename)
	{
		// The thread takes TAG as its name so it can be picked out in thread dumps.
		super(TAG);
		
		//Controller instance initialization
		this.controller = Controller.getInstance();
		
		//Save handling object and url input
		this.handler = handler;
		this.progresshandler = progresshandler;
		this.url = url;
		this.filename = filename;
	}
	
	/**
	 * Copies the file to the public downloads directory and sends the copy to the configured handler
	 * @param file
	 */
	protected void sendFile(File file)
	{		
		//Check the configuration of handler
		if(handler != null)
		{
			//New message object for transferring the result of the operation
			Message msg = new Message();
			
			//New bundle for including the result object
			Bundle bundle = new Bundle();
			
			//Insert the copied file, or null on failure, to the bundle
			if(file == null || !file.exists())
				bundle.putSerializable(RESULT, null);
			else
			{
				try
				{
					// The handler receives a copy in the public Downloads directory, named by the
					// caller's filename, not the cache file itself.
					File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
					
					File f = new File(directory, this.filename);
					
					FileUtils.copyFile(file, f);
					
					bundle.putSerializable(RESULT, f);
					
				}
				catch(IOException ioe)
				{
					// A failed copy is reported as a null RESULT, the same as a missing source
					// file.
					bundle.putSerializable(RESULT, null);
				}
			}
			
			//Insert bundle to the message
			msg.setData(bundle);
			
			//Post message
			handler.sendMessage(msg);		
		}
	}
	/**
	 * Thread operation
	 */
	@Override
	public void run()
	{
		super.run();

	    // A url already in the cache is served without opening a connection.
	    if(controller.requestExistsInCache(this.url))
	    {
	    	File f = controller.retrieveFileFromCache(this.url);
	            	
	    	sendFile(f);
	    }
	    else
	    {
	    	// The download is written into the cache directory under the path derived from the
	    	// url.
	    	String filename = controller.convertURLToCachePath(this.url);
	    	File file = new File(controller.getATCacheDirectory(), filename);
		    //URL Connection initialization
		    URL sourceUrl = null;
		    
		    int count;
		    
		    OutputStream output = null;
		    InputStream input = null;
		    
		    HttpURLConnection connection = null;
	    	
	    	try 
	    	{ 
	    	    sourceUrl = new URL(this.url);
	    	    connection = (HttpURLConnection) sourceUrl.openConnection();
			    int fileLength = connection.getContentLength();
			    
			    // download the file
			    input = new BufferedInputStream(connection.getInputStream());
			    output = new FileOutputStream(file, true);
		        
		        byte data[] = new byte[1024];
		        long total = 0;

		        // read returns -1 at end of stream. Only the first count bytes of the buffer are
		        // valid for each chunk.
		        while ((count = input.read(data)) != -1) 
		        {
		            total += count;
		            // publishing the progress, when the length is known
		            if (fileLength > 0)
		            	onProgressUpdate((int) (total * 100 / fileLength));
	                output.write(data, 0, count);
		        }
	        	
            	output.flush();
	    	    output.close();
	    	    input.close();
	    	    connection.disconnect();
	        }
	        catch (MalformedURLException e1) 
	        { 
	            e1.printStackTrace(); 
	        } 
	        catch (IOException e1) 
	        { 
	            e1.printStackTrace(); 
	            // a partial file is no result: the handler gets null and nothing stays cached
	            file.delete();
	        } 
	        catch (Exception e) 
	        { 
	            e.printStackTrace(); 
	            file.delete();
	        }
	        finally
	        {
	        	// This runs on both success and failure, so streams left open by an exception are
	        	// still closed.
	        	if (input != null)
	        	{
	            	try
		    		{
		    	        input.close();
		    		}
		    		catch (IOException ex)
		    		{
		    			ex.printStackTrace();
		    		}
	        	}
	        	
	        	if (output != null)
	        	{
	            	try
		    		{
		    	        output.close();
		    		}
		    		catch (IOException ex)
		    		{
		    			ex.printStackTrace();
		    		}
	        	}
	        }
	    	
        	//Send retrieved object to handler	        
        	sendFile(file);
	    }
	}
	
	protected void onProgressUpdate(int progress)
	{
		//Check the configuration of handler
		if(progresshandler != null)
		{
			//New message object for transferring the result of the operation
			Message msg = new Message();
			
			//New bundle for including the result object
			Bundle bundle = new Bundle();
			
			// The handler reads the percentage under the PROGRESS key.
			bundle.putInt(PROGRESS, progress);
			
			//Insert bundle to the message
			msg.setData(bundle);
			
			//Post message
			progresshandler.sendMessage(msg);		
		}
	}
}
