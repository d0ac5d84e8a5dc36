/*
 * Loads the grouped call log in the background, optionally behind a modal spinner, and passes the
 * list to a ResultListener on the UI thread. onPreExecute shows the dialog, loadInBackground fills
 * the results field through CallGrouping, and finishLoading dismisses the dialog and delivers that
 * field.
 */
package com.dravilix.mobilenumbertrackermap.calllog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.dravilix.mobilenumbertrackermap.R;

import java.util.ArrayList;

public class ContactLookupTask extends AsyncTask<String, Integer, Object>
	{
		private ResultListener listener;
		private boolean useCache;
		private boolean showProgress;
		private Context context;
		/**
		 * Written on the background thread and read in finishLoading; it stays null if loading
		 * throws, and the listener then receives null.
		 */
		private ArrayList<ContactInfo> results;
		private ProgressDialog progressDialog;
		
		
		public ContactLookupTask(Context context, ResultListener listener,
				boolean showProgress, boolean useCache) 
		{
			
			 this.context = context;
			 this.listener = listener;
			 this.showProgress = showProgress;
		     this.useCache = useCache;
		}
		@Override
		protected void onPreExecute() {
			 // A null context skips the dialog even when showProgress is true.
			 if (showProgress && context != null) 
			 {
				 try
				 {
					progressDialog = new ProgressDialog(context);
					 progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					 progressDialog.setMessage(context.getString(R.string.loading));
					 progressDialog.setCancelable(false);
					 progressDialog.show();
				 }
				 catch(Exception e)
				 {
					 e.printStackTrace();
				  }
			}
			 
		}
		
		
		@Override
		protected Object doInBackground(String... params) {
			
			return loadInBackground(params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			
			// The background step returns null; the data reaches the listener through the results
			// field instead.
			finishLoading((String)result);
		}
		
		 protected String loadInBackground(String... params) 
		 {
			 try {
				
				// useCache picks which CallGrouping loader runs and is also passed on to it.
				if (useCache)
				{
					
					this.results = (ArrayList<ContactInfo>) CallGrouping.getCallLogs(context, useCache);
				}
				else
				{	
					this.results = (ArrayList<ContactInfo>) CallGrouping.getCallLogsWithLogging(context, useCache);
				
				}
				 
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			 return null;
		}
		 
		 protected void finishLoading(String args) 
		 {
		       
		            try
		            {
		            	if (showProgress && progressDialog != null 
		            			&& progressDialog.isShowing()) 
				            {
				            	progressDialog.dismiss();
				            }
		            	
		            }
		            
		            catch(Exception e)
		            {
		            	
		            }
		            
		            finally
		            {
		            	// Cleared in finally, so a failed dismiss still leaves no dialog reference
		            	// behind.
		            	progressDialog = null;
		            }
		          listener.onResultsReady(this.results);
		       
		 }
		
	}
