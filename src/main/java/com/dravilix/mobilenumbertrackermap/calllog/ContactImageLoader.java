/*
 * Loads contact photos for phone numbers off the main thread and hands them back through a
 * callback. loadImage first checks a soft-reference cache keyed by number. On a miss it queues
 * work on a private looper thread and returns the default image at once. The worker resolves the
 * number to a lookup key and then to a photo stream, and posts the result to the main handler,
 * which caches it and calls the ImageCallback; quit stops the worker.
 */
package com.dravilix.mobilenumbertrackermap.calllog;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ContactImageLoader {

        private final Context context;

        // if an image is not found locally, load this one instead

        private final Drawable defaultImage;

        // this cache provides easy access to already loaded thumbnails

        private final HashMap<String, SoftReference<Drawable>> cache;

        /**
         * Created with no Looper argument, so it binds to the constructing thread's looper; cache
         * writes and callbacks run there.
         */
        private final Handler mainHandler;

        /**
         * Its handler is assigned only once the thread is running, so it may still be null right
         * after construction.
         */
        private final LooperThread loaderThread;

        

        public interface ImageCallback {

               public void onImageLoaded(Drawable icon, String phoneNumber);

        }

        

        /**
         * Must run on a thread that has a Looper, because of the Handler created here.
         */
        public ContactImageLoader(Context context, Drawable defaultImage) {

               this.context = context;

               this.defaultImage = defaultImage;

               cache = new HashMap<String, SoftReference<Drawable>>(256);

               mainHandler = new Handler();

               loaderThread = new LooperThread();

               loaderThread.start();

               

        }


        /**
         * lookupKey comes from PhoneLookup.LOOKUP_KEY.
         */
        public Drawable getContactPhoto(String lookupKey) {

               // Resolves the lookup key to a current contact URI; this is null when no contact
               // has that key, which yields the default image.
               Uri contactUri = Contacts.lookupContact(context.getContentResolver(), Uri.withAppendedPath(

                             Contacts.CONTENT_LOOKUP_URI, lookupKey));
        

            if (contactUri == null) {
            	
               return defaultImage;

            }
            
            // A null stream means the contact has no photo.
            InputStream stream = Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
            if (stream != null) {
            	
             Drawable photo = Drawable.createFromStream(stream, "contact_image");
             // The drawable is already decoded, so a failed close is ignored.
             try {
                 stream.close();
             } catch (IOException e) {
             }
             return photo;

            }

            return defaultImage;

          }
        
        /**
         * Returns the default image when no contact matches and null when the query throws;
         * loadImage caches and reports only non-null results.
         */
        public Drawable getPhotoByPhoneNumber(String phoneNumber) {

            Drawable photo = null;
            
        	// define the columns we're interested in 
        	     final String[] PROJECTION = new String[] { PhoneLookup.LOOKUP_KEY }; 

        	     // encode the phone number and build the filter URI 
        	     final Uri contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber)); 

        	     // query time
        	     try {
        	            final Cursor c  = context.getContentResolver().query(contactUri, PROJECTION, null, null, null); 

        	            if (c != null && !c.isClosed() && c.moveToFirst()) { 

        	                   final String lookupKey = c.getString(0);

        	                   // The key is read before closing because a closed cursor gives no
        	                   // data; closing before the photo lookup keeps just one cursor open.
        	                   if (c != null && !c.isClosed()) {
        	                	   
        	            	c.close();
        	            	
        	            	}
        	            	
        	            	photo = getContactPhoto(lookupKey);
        	              

        	            } else { 
        	            	
        	            	if (c != null && !c.isClosed()) {
        	            		c.close();
        	            	}
        	            	photo = defaultImage; 

        	            } 
        	     }
        	     
        	     catch(Exception e)
        	     {
        	    	 // lookup failures yield no photo
        	     }
			return photo;
        }

        

        /**
         * Always returns an image at once, and a later callback may replace it. If the worker
         * handler is not yet set, nothing is queued and no callback follows.
         */
        public Drawable loadImage(final String phoneNumber, final ImageCallback callback) {
        	
        	

               SoftReference<Drawable> cachedImage = cache.get(phoneNumber);

               Drawable drawable = null;

               if(cachedImage != null) {
            	   
                      // A soft reference may have been cleared under memory pressure, which counts
                      // as a miss.
                      drawable = cachedImage.get();

               }

              

               if (drawable == null) {

                      if (loaderThread != null && loaderThread.handler != null) {

                             // Posted at the front of the queue, so the newest request is loaded
                             // before older ones still waiting.
                             loaderThread.handler.postAtFrontOfQueue(new Runnable() {

                                    @Override

                                    public void run() {


                                           if (phoneNumber != null) {
                                        	   
                                                  final Drawable drawable = getPhotoByPhoneNumber(phoneNumber);

                                                  

                                                  if (drawable != null) {

                                                         mainHandler.post(new Runnable() {

                                                                @Override

                                                                public void run() {

                                                                       // The cache is written only here, on the main
                                                                       // handler's thread.
                                                                       cache.put(phoneNumber, new SoftReference<Drawable>(drawable));

                                                                       callback.onImageLoaded(drawable, phoneNumber);

                                                                }

                                                         });

                                                  }

                                           }

                                    }

                             });

                      }

                      return defaultImage;

               }

              

               return drawable;

        }

        

        /**
         * Ends the loader thread; loads still queued are dropped. The screen that made this loader
         * calls it when it is destroyed.
         */
        public void quit() {
               // Quitting the looper ends LooperThread.run, and pending Runnables are discarded.
               if (loaderThread.handler != null) {
                      loaderThread.handler.getLooper().quit();
               }
        }

        // our own little thread which handles loading and stuff

        private class LooperThread extends Thread {

               public Handler handler;

              

               @Override

               public void run() {

                      // prepare and loop bind the new Handler to this thread, so posted Runnables
                      // run here in queue order.
                      Looper.prepare();

                      handler = new Handler();

                      Looper.loop();

               }

        }

}
