/*
 * Loads list-item images on a shared pool of four static worker threads and hands each bitmap back
 * to the adapter. loadSingleItem asks the adapter for an item's image count and URLs, builds one
 * task per image, records it in the incomplete vector and posts it to the workers in turn. Each
 * task fetches through ImageCache, reports through adapter.imageLoaded, then removes itself from
 * the vector. One fair semaphore guards the vector across the cancel, query, scroll and load
 * methods and the tasks' own removal. setAdapter must come first, because loadRange reads the
 * adapter outside any try.
 */
package com.syvitix.android.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.syvitix.android.Global;
import com.syvitix.android.ImageCache;
import com.syvitix.android.Log;
import com.syvitix.android.background.WorkerThread;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.Semaphore;

public class NewListImageLoader{

    private static final String TAG="vk-img-loader";
    private static final boolean DEBUG=false;
    private static final int THREAD_COUNT=4;
    private static ArrayList<WorkerThread> threads=new ArrayList<WorkerThread>();
    /**
     * A random starting worker spreads the first tasks of separate loader instances over the pool
     * instead of always starting at thread 0.
     */
    private int threadIndex=new Random().nextInt(THREAD_COUNT);
    private boolean isScrolling;

    private Vector<RunnableTask> incomplete=new Vector<RunnableTask>();
    /**
     * A single permit makes this a lock around every access to incomplete; fairness hands it to
     * waiting threads in arrival order.
     */
    private Semaphore semaphore=new Semaphore(1, true);
    private ListImageLoaderAdapter adapter;
    static{
        // Runs once when the class loads, so every loader instance shares these same started
        // threads.
        for(int i=0;i<THREAD_COUNT;i++){
            WorkerThread t=new WorkerThread("ImageLoader thread #"+(i+1));
            t.start();
            threads.add(t);
        }
    }

    public NewListImageLoader(){
    }

    /**
     * Each matching task is removed through the iterator before it is cancelled, so isLoading
     * reports false for the item at once and the removal at the end of run finds nothing.
     */
    public void cancel(int i){
        try{ semaphore.acquire(); }catch(Exception x){}
        Iterator<RunnableTask> itr=incomplete.iterator();
        while(itr.hasNext()){
            RunnableTask r=itr.next();
            if(r.item==i){
                itr.remove();
                r.cancel();
            }
        }
        semaphore.release();
    }

    public void cancelAll(){
        try{ semaphore.acquire(); }catch(Exception x){}
        for(RunnableTask r:incomplete){
            r.cancel();
        }
        incomplete.clear();
        semaphore.release();
    }

    /**
     * Bounds are inclusive: cancelRange(3, 5) cancels items 3, 4 and 5.
     */
    public void cancelRange(int start, int end){
        try{ semaphore.acquire(); }catch(Exception x){}
        Iterator<RunnableTask> itr=incomplete.iterator();
        while(itr.hasNext()){
            RunnableTask r=itr.next();
            if(r.item>=start && r.item<=end){
                itr.remove();
                r.cancel();
            }
        }
        semaphore.release();
    }

    public void setAdapter(ListImageLoaderAdapter adapter){
        this.adapter=adapter;
    }

    public ListImageLoaderAdapter getAdapter(){
        return adapter;
    }

    /**
     * The permit is released before the early return too, otherwise every later caller would
     * block.
     */
    public boolean isLoading(int item){
        try{ semaphore.acquire(); }catch(Exception x){}
        for(RunnableTask t:incomplete){
            if(t.item==item){
                semaphore.release();
                return true;
            }
        }
        semaphore.release();
        return false;
    }
    
    public boolean isScrolling(){
    	return isScrolling;
    }

    public void loadRange(int start, int end){
        // Clamps to the adapter's range: with 5 items, loadRange(-2, 10) loads 0 through 4, and
        // with 0 items end becomes -1 so nothing loads.
        start=Math.max(0, start);
        end=Math.min(end, adapter.getItemCount()-1);
        for(int i=start;i<=end;i++){
            loadSingleItem(i);
        }
    }

    public void loadSingleItem(int item){
        try{ semaphore.acquire(); }catch(Exception x){}

        // If the adapter throws, the item's remaining images are skipped, but tasks already posted
        // stay queued and tracked.
        try{
            int icount=adapter.getImageCountForItem(item);
            for(int i=0;i<icount;i++){
                RunnableTask t=new RunnableTask();
                t.item=item;
                t.image=i;
                t.url=adapter.getImageURL(item, i);
                t.set=!isScrolling;
                t.thread=threadIndex;
                // Recorded while the permit is held, so a fast worker cannot reach its own removal
                // until this loop has finished.
                incomplete.add(t);
                // distribute tasks round-robin over the worker threads
                threads.get(threadIndex).postRunnable(t, 0);
                threadIndex++;
                // Wraps the round-robin index, e.g. 3 becomes 4 % 4 = 0.
                threadIndex=threadIndex%THREAD_COUNT;
            }
        }catch(Exception x){
        }

        semaphore.release();
    }

    /**
     * New tasks read the flag when created; this loop switches tasks that are already queued or
     * running.
     */
    public void setIsScrolling(boolean scrolling){
        isScrolling=scrolling;
        try{ semaphore.acquire(); }catch(Exception x){}
        for(RunnableTask r:incomplete){
            r.setDecode(!scrolling);
        }
        semaphore.release();
    }

    private class RunnableTask implements Runnable{
        /**
         * thread is only used by toString to show which worker got the task.
         */
        public int item, image, thread;
        public String url;
        public boolean canceled=false, set=true;
        private ImageCache.RequestWrapper reqWrapper;

        /**
         * Sets the flag checked at the start of run and again after fetching, and aborts a request
         * in flight; abort errors are ignored.
         */
        public void cancel(){
            canceled=true;
            try{
                if(reqWrapper!=null){
                    reqWrapper.request.abort();
                }
            }catch(Exception x){
            }
        }

        @Override
        public void run(){
            // A task cancelled before it starts returns without touching incomplete, since the
            // cancel methods already removed it.
            if(canceled) return;
            try{
                // Created before fetching so that cancel and setDecode can reach the live request.
                reqWrapper=new ImageCache.RequestWrapper();
                Bitmap bmp=null;
                if(url.startsWith("M")){
                    // "M|url1|url2|..." - combine up to 4 photos into one multichat picture
                    String[] photos=url.split("\\|");
                    // "M|a|b|c" splits into 4 parts, giving cnt 3; any URLs past the fourth are
                    // ignored.
                    int cnt=Math.min(photos.length-1, 4);
                    Bitmap[] bitmaps=new Bitmap[cnt];
                    for(int i=1;i<cnt+1;i++){
                        bitmaps[i-1]=ImageCache.get(photos[i], reqWrapper, null, set);
                    }
                    // In decode mode, missing photos are fetched again with decoding forced; only
                    // a full set is combined and cached under the whole "M|..." string.
                    if(set){
                    	boolean complete=true;
                    	for(int i=0;i<cnt;i++){
                    		if(bitmaps[i]==null) bitmaps[i]=ImageCache.get(photos[i+1], reqWrapper, null, true);
                    		if(bitmaps[i]==null) complete=false;
                    	}
                    	if(complete){
                    		bmp=drawMultichatPhoto(bitmaps);
                    		ImageCache.put(url, bmp);
                    	}
                    }
                }else if(url.startsWith("A")){
                    // "A|url1|url2|..." - use the first url that yields an image
                    String[] photos=url.split("\\|");
                    for(int i=1;i<photos.length;i++){
                        bmp=ImageCache.get(photos[i], reqWrapper, null, set);
                        // Without decoding, only the first URL is tried.
                        if(bmp!=null || !set)
                            break;
                    }
                }else{
                    bmp=ImageCache.get(url, reqWrapper, null, set);
                }
                // Stops a bitmap from reaching the adapter for an item that was cancelled during
                // the fetch.
                if(canceled) return;
                if(set && bmp!=null){
                    adapter.imageLoaded(item, image, bmp);
                }
            }catch(Exception x){
                if(!canceled) Log.w(TAG, "Image task failed: "+this, x);
            }
            // Reached after success or a logged failure, so finished tasks always leave
            // incomplete.
            try{ semaphore.acquire(); }catch(Exception x){}
            incomplete.remove(RunnableTask.this);
            semaphore.release();
        }
        
        /**
         * Writing through to the wrapper lets a fetch already in progress see the new decode
         * setting.
         */
        public void setDecode(boolean dec){
        	set=dec;
        	if(reqWrapper!=null) reqWrapper.decode=dec;
        }

        public String toString(){
            return "["+item+"/"+image+"] "+url+" t"+thread;
        }
    }

    public static Bitmap drawMultichatPhoto(Bitmap[] bmps){
        // The result is 50 dp square, e.g. 100 px at density 2.
        int size=(int)(50*Global.displayDensity);
        Bitmap bmp=Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(bmp);
        Paint paint=new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        // Two photos: the middle half of each source (width/4 to 3*width/4) fills the left and
        // right halves.
        if(bmps.length==2){
            canvas.drawBitmap(bmps[0], new Rect(bmps[0].getWidth()/4, 0, bmps[0].getWidth()/4*3, bmps[0].getHeight()), new Rect(0, 0, size/2, size), paint);
            canvas.drawBitmap(bmps[1], new Rect(bmps[1].getWidth()/4, 0, bmps[1].getWidth()/4*3, bmps[1].getHeight()), new Rect(size/2, 0, size, size), paint);
        }else if(bmps.length==3){
            canvas.drawBitmap(bmps[0], new Rect(bmps[0].getWidth()/4, 0, bmps[0].getWidth()/4*3, bmps[0].getHeight()), new Rect(0, 0, size/2, size), paint);
            canvas.drawBitmap(bmps[1], new Rect(0, 0, bmps[1].getWidth(), bmps[1].getHeight()), new Rect(size/2, 0, size, size/2), paint);
            canvas.drawBitmap(bmps[2], new Rect(0, 0, bmps[2].getWidth(), bmps[2].getHeight()), new Rect(size/2, size/2, size, size), paint);
        }else if(bmps.length==4){
            canvas.drawBitmap(bmps[0], new Rect(0, 0, bmps[0].getWidth(), bmps[0].getHeight()), new Rect(0, 0, size/2, size/2), paint);
            canvas.drawBitmap(bmps[1], new Rect(0, 0, bmps[1].getWidth(), bmps[1].getHeight()), new Rect(0, size/2, size/2, size), paint);
            canvas.drawBitmap(bmps[2], new Rect(0, 0, bmps[2].getWidth(), bmps[2].getHeight()), new Rect(size/2, 0, size, size/2), paint);
            canvas.drawBitmap(bmps[3], new Rect(0, 0, bmps[3].getWidth(), bmps[3].getHeight()), new Rect(size/2, size/2, size, size), paint);
        }
        return bmp;
    }
}
