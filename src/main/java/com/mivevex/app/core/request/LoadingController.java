/*
 * Shows a cancelable spinner dialog while request threads registered through addThread run.
 * Cancelling the dialog calls stopThread on every registered thread, which must implement
 * IATVSRRequest, so their results are dropped; the threads themselves are not interrupted.
 */
package com.mivevex.app.core.request;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.mivevex.app.core.statics.Translate;

import java.util.HashMap;
import java.util.Iterator;

public class LoadingController {

	private ProgressDialog _progress;	
	private Context _context;
	private HashMap<String, Thread> _threadList = new HashMap<String, Thread>();
	private int _count = 0;
	
	public LoadingController(Context context) {
		super();	
		this.set_context(context);
	}
	
	public void stop() {			
		// The dialog is dismissed only when the count reaches exactly zero; start raises it only
		// from zero or below, so it is 1 after a successful start.
		this._count--;
		if (this._count == 0) {
			try {
				_progress.dismiss();
			} catch (Exception e) {}
			_progress = null;
		}
	}
		
	public void start() {	
		if (_progress == null) {
			_progress = new ProgressDialog(get_context());
			_progress.setIndeterminate(true);
			_progress.setMax(100);
			_progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);	
			_progress.setCancelable(true);
			_progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					cancel();
				}				
			});
			_progress.setMessage(Translate.__("Loading"));
		}
		
		if (this._count <= 0) {
		
			this._count = 0;
			
			try {
				this._count++;
				_progress.show();
			} catch(Exception e) {
				// retry with the parent activity as context, where there is one
				Activity parent = ((Activity)this.get_context()).getParent();
				_progress = null;
				this._count--;
				if (parent != null) {
					this.set_context(parent);
					this.start();
				}
			}
		}
	}

	public Context get_context() {
		return _context;
	}

	public void set_context(Context _context) {
		this._context = _context;
	}
	
	public void addThread(String url, Thread t) {
		// Entries are keyed by URL, so a second thread for the same URL replaces the first, and
		// cancel no longer reaches the first one.
		this._threadList.put(url, t);
		this.start();
	}
	
	public void cancel() {		
		Iterator<String> urls = this._threadList.keySet().iterator();
		while (urls.hasNext()) {
			String key = urls.next();
			((IATVSRRequest)this._threadList.get(key)).stopThread();			
		}
		this._count=0;
		this.stop();
	}
}
