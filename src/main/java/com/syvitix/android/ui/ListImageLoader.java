/*
 * Loads bitmaps for a list's items on background threads, queuing visible rows first, then rows in
 * the scroll direction, then rows on the other side. load() empties the shared queue and starts a
 * coordinator thread. That thread waits until every previous worker has stopped, fills the queue
 * with Tasks from the adapter and prunes the in-memory map to URLs in the window. It then starts
 * up to numThreads TaskRunner workers, which poll the queue, fetch through ImageCache and report
 * each bitmap through adapter.imageLoaded. cancel() flags every worker slot and aborts in-flight
 * requests; clear() also blocks load() until activate() is called.
 */
package com.syvitix.android.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import com.syvitix.android.Global;
import com.syvitix.android.ImageCache;
import com.syvitix.android.Log;
import com.syvitix.android.R;
import com.syvitix.android.VKApplication;

import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class ListImageLoader {
    private static final boolean DEBUG = true;
    private ListImageLoaderAdapter adapter=null;
    /**
     * URL-keyed bitmaps held in memory; getImage checks this before the ImageCache top cache, and
     * load() drops keys whose items fall outside the current window.
     */
    private ConcurrentHashMap<String, Bitmap> images=new ConcurrentHashMap<String, Bitmap>();
    /**
     * Guarded by synchronizing on the list itself, because the coordinator fills it while workers
     * poll it; polling is FIFO, so offer order is load priority.
     */
    private LinkedList<Task> queue;
    private ImageCache.RequestWrapper[] wrappers;
    /**
     * Four per core, capped at 8: one core gives 4 and four cores give 16, capped to 8. This fixes
     * the length of all three per-slot arrays.
     */
    private static int numThreads=Math.min(Runtime.getRuntime().availableProcessors()*4, 8);
    private boolean removed=false;
    public boolean allowRepeat=true;
    /**
     * Both are indexed by worker slot; a worker clears its running flag on exit, and load() polls
     * these flags to wait for old workers.
     */
    public boolean[] needCancelLoad, running;
    
    public ListImageLoader(){
        queue=new LinkedList<Task>();
        wrappers=new ImageCache.RequestWrapper[numThreads];
        needCancelLoad=new boolean[numThreads];
        running=new boolean[numThreads];
    }
    
    public void load(final int firstVisibleItem, final int numVisibleItems, final boolean scrollFwd){
        if(removed || adapter==null){
            Log.w("vk_img_loader", "removed || adapter=null");
            return;
        }
        // Dropping pending tasks first lets workers from an earlier call run out of work and exit
        // sooner, which the coordinator's wait depends on.
        synchronized(queue){ queue.clear(); }
        new Thread(new Runnable(){
            public void run(){
                try{
                    // Locking the loader serialises overlapping load() calls, so only one
                    // coordinator fills the queue and starts workers at a time.
                    synchronized(ListImageLoader.this){
                    // Example: firstVisibleItem 20 and numVisibleItems 10 give start 10 and end
                    // min(count, 40); visible rows are 20..29, rows ahead 30..39 and rows behind
                    // 10..19.
                    final int start=Math.max(0, firstVisibleItem-numVisibleItems);
                    // wait until all previous loader threads have finished
                    while(true){
                        boolean run=false;
                        for(int i=0;i<running.length;i++){
                            run|=running[i];
                        }
                        if(!run)
                            break;
                        try{
                            Thread.sleep(10);
                        }catch(Exception x){}
                    }
                    // end is read after the wait, so it uses the adapter's item count at that
                    // moment.
                    final int end=Math.min(adapter.getItemCount(), firstVisibleItem+numVisibleItems*2);
                    Log.i("vk_img_loader", "LOAD R "+start+"; "+end);
                    try{ synchronized(queue){
                        // start never exceeds firstVisibleItem, so rangeStart is firstVisibleItem;
                        // rangeEnd is clipped to end near the list's bottom.
                        int rangeStart=Math.max(start, firstVisibleItem);
                        int rangeEnd=Math.min(firstVisibleItem+numVisibleItems, end);
                        Log.i("vk_img_loader", "Load visible "+rangeStart+"; "+rangeEnd);
                        for(int i=rangeStart;i<rangeEnd;i++){
                            final int numImages=adapter.getImageCountForItem(i);
                            for(int j=0;j<numImages;j++){
                                Task task=new Task();
                                task.item=i;
                                task.image=j;
                                task.url=adapter.getImageURL(i, j);
                                queue.offer(task);
                            }
                        }
                        if(scrollFwd){
                            rangeStart=firstVisibleItem+numVisibleItems;
                            rangeEnd=end;
                        }else{
                            rangeStart=start;
                            rangeEnd=firstVisibleItem;
                        }
                        // Empty when scrolling back from item 0 or when the window ends at the
                        // last visible row, so nothing is offered then.
                        if(rangeEnd>rangeStart){
                            Log.i("vk_img_loader", "Load scroll dir "+rangeStart+"; "+rangeEnd);
                            for(int i=rangeStart;i<rangeEnd;i++){
                                final int numImages=adapter.getImageCountForItem(i);
                                for(int j=0;j<numImages;j++){
                                    Task task=new Task();
                                    task.item=i;
                                    task.image=j;
                                    task.url=adapter.getImageURL(i, j);
                                    queue.offer(task);
                                }
                            }
                        }
                        if(!scrollFwd){
                            rangeStart=firstVisibleItem+numVisibleItems;
                            rangeEnd=end;
                        }else{
                            rangeStart=start;
                            rangeEnd=firstVisibleItem;
                        }
                        if(rangeEnd>rangeStart){
                            Log.i("vk_img_loader", "Load opposite dir "+rangeStart+"; "+rangeEnd);
                            for(int i=rangeStart;i<rangeEnd;i++){
                                final int numImages=adapter.getImageCountForItem(i);
                                for(int j=0;j<numImages;j++){
                                    Task task=new Task();
                                    task.item=i;
                                    task.image=j;
                                    task.url=adapter.getImageURL(i, j);
                                    queue.offer(task);
                                }
                            }
                        }

                    }}catch(Exception x){
                        // Returning here skips pruning and starts no workers, though tasks already
                        // offered stay in the queue.
                        Log.w("vk_img_loader", x);
                        
                        return;
                    }
                    synchronized(images){
                        // Flags are reset before workers start, so a cancel() from an earlier pass
                        // cannot stop the new workers at once.
                        for(int i=0;i<needCancelLoad.length;i++)
                            needCancelLoad[i]=false;
                        // oldURLs gathers in-window URLs already in memory; newURLs collects every
                        // other key, and those entries are removed.
                        Vector<String> oldURLs=new Vector<String>(), newURLs=new Vector<String>();
                        for(int i=start;i<end;i++){
                            int numImages=adapter.getImageCountForItem(i);
                            for(int j=0;j<numImages;j++){
                                String url=adapter.getImageURL(i, j);
                                if(url!=null && images.containsKey(url)){
                                    oldURLs.add(url);
                                }
                            }
                        }
                        for(String u:images.keySet()){
                            if(!oldURLs.contains(u))
                                newURLs.add(u);
                        }
                        for(String u:newURLs){
                            images.remove(u);
                        }
                    }
                    
                    // With 3 tasks and 8 slots only 3 workers start; an empty queue starts none.
                    int num; synchronized(queue){ num=Math.min(numThreads, queue.size()); }
                    for(int i=0;i<num;i++){
                        wrappers[i]=new ImageCache.RequestWrapper();
                        // Set before the thread starts, so a later load() waiting on running sees
                        // this worker even before its run() begins.
                        running[i]=true;
                        new Thread(new TaskRunner(i)).start();
                    }
                    }
                }catch(Exception x){}
            }
        }).start();
    }
    
    /**
     * Null gives false; otherwise true if the bitmap is in the memory map or in ImageCache's top
     * cache.
     */
    public boolean isAlreadyLoaded(String url){
        if(url==null || images==null)
            return false;
        return images.containsKey(url) || ImageCache.isInTopCache(url);
    }
    
    /**
     * Workers check their flag at the loop head and after a plain fetch; aborting the request ends
     * a fetch that is in progress.
     */
    public void cancel(){
        for(int i=0;i<needCancelLoad.length;i++){
            needCancelLoad[i]=true;
        }
        for(ImageCache.RequestWrapper w:wrappers){
            if(w!=null && w.request!=null)
                w.request.abort();
        }
    }
    
    public void clear(){
        // Set before cancelling so any load() arriving meanwhile returns early.
        removed=true;
        cancel();
        images.clear();
    }
    
    public void activate(){
        removed=false;
    }
    
    public void setAdapter(ListImageLoaderAdapter adapter){
        this.adapter=adapter;
    }
    
    public ListImageLoaderAdapter getAdapter(){
        return adapter;
    }
    
    /**
     * Memory map first, then the ImageCache top cache, otherwise null.
     */
    public Bitmap getImage(String url){
        if(images.containsKey(url))
            return images.get(url);
        else if(ImageCache.isInTopCache(url))
            return ImageCache.getFromTop(url);
        return null;
    }
    
    /**
     * One worker bound to a slot index; it uses that slot's RequestWrapper, cancel flag and
     * running flag.
     */
    private class TaskRunner implements Runnable{
        int index=0;
        public TaskRunner(int i){
            index=i;
        }
        public void run(){
            try{
                Log.d("vk_img_loader", "Started img loader thread #"+index);
                running[index]=true;
                // The loop ends on cancellation or when the queue is empty.
                while(!needCancelLoad[index]){
                    Task task; synchronized(queue){ task=queue.poll(); }
                    if(task==null)
                        break;
                    String url=task.url;
                    Log.d("vk_img_loader", "thread "+index+": loading "+url);
                    if(url==null)
                        continue;
                    // Bitmaps already in memory are reported without any fetch.
                    if(images.containsKey(url)){
                        adapter.imageLoaded(task.item, task.image, images.get(url));
                        Log.d("vk_img_loader", "thread "+index+": returned from ram"+images.get(url)+" "+url);
                        continue;
                    }
                    // "M|url1|url2..." denotes a multichat photo composed of several avatars
                    if(url.startsWith("M")){
                        Bitmap bmp;
                        // "M|a|b" splits into "M", "a" and "b", so bmps holds two avatars; a key
                        // shorter than four characters gets the icon directly.
                        if(url.length()>=4){
                            String[] photos=url.split("\\|");
                            Bitmap[] bmps=new Bitmap[photos.length-1];
                            boolean missing=false;
                            for(int i=1;i<photos.length;i++){
                                Log.d("vk_img_loader", "M_URL["+i+"]="+photos[i]);
                                bmps[i-1]=ImageCache.get(photos[i], wrappers[index], null, true);
                                if(bmps[i-1]==null)
                                    missing=true;
                            }
                            bmp=missing ? null : drawMultichatPhoto(bmps);
                            // The composite goes into ImageCache under the whole "M|..." key
                            // only when it has at least two avatars. With fewer than two
                            // avatars, the icon is shown instead.
                            if(bmp!=null && bmps.length>=2)
                                ImageCache.put(url, bmp);
                            if(bmp==null || bmps.length<2)
                                bmp=((BitmapDrawable)VKApplication.context.getResources().getDrawable(R.drawable.ic_chat_multi)).getBitmap();
                        }else{
                            bmp=((BitmapDrawable)VKApplication.context.getResources().getDrawable(R.drawable.ic_chat_multi)).getBitmap();
                        }
                        if(bmp!=null){
                            // The icon is also stored under the "M|..." key, so later tasks for it
                            // are answered from memory.
                            images.put(url, bmp);
                            adapter.imageLoaded(task.item, task.image, bmp);
                        }
                    }else{
                        Bitmap bmp=ImageCache.get(url, wrappers[index], null, true);
                        // On cancellation the worker clears its own flags and returns without
                        // storing or reporting the fetched bitmap.
                        if(needCancelLoad[index]){
                            needCancelLoad[index]=false;
                            running[index]=false;
                            Log.d("vk_img_loader", "Img loader thread #"+index+" canceled");
                            return;
                        }
                        try{
                            if(url!=null && bmp!=null)
                                images.put(url, bmp);
                        }catch(Exception x){}
                        Log.v("vk_img_loader", "thread "+index+": loaded "+url);
                        if(bmp!=null)
                            adapter.imageLoaded(task.item, task.image, bmp);
                    }
                }
            }catch(Exception x){
                Log.e("vk_img_loader", "Error on img loader thread #"+index, x);
            }
            // Reached after the queue empties and after a caught exception, so load()'s wait
            // cannot hang on a worker that failed.
            running[index]=false;
            Log.d("vk_img_loader", "Img loader thread #"+index+" exited");
        }
    }
    
    /**
     * Clips the draw to a rounded rectangle with radius 2.8 when density is above 1, else 2; save
     * and restore keep the clip off later draws.
     */
    private static void drawBitmapRounded(Canvas canvas, Bitmap bmp, Rect src, Rect dst){
        Paint paint=new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        Path p=new Path();
        if(Global.displayDensity>1f)
            p.addRoundRect(new RectF(dst), 2.8f, 2.8f, Path.Direction.CW);
        else
            p.addRoundRect(new RectF(dst), 2f, 2f, Path.Direction.CW);       
        canvas.save();
        canvas.clipPath(p);
        canvas.drawBitmap(bmp, src, dst, paint);
        canvas.restore();
    }
    
    /**
     * Canvas is 50 density units square, for example 100 px at density 2. With two avatars the
     * middle half of each, x from width/4 to 3/4, fills the left and right halves. With three, the
     * first is cropped likewise on the left and the others fill the right quarters. Four fill a
     * 2x2 grid in order top-left, bottom-left, top-right, bottom-right; other counts leave it
     * transparent.
     */
    public static Bitmap drawMultichatPhoto(Bitmap avatars[]){
        int size=(int)(50f*Global.displayDensity);
        Bitmap bmp=Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(bmp);
        Paint paint=new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        if(avatars.length==2){
            canvas.drawBitmap(avatars[0], new Rect(avatars[0].getWidth()/4, 0, avatars[0].getWidth()/4*3, avatars[0].getHeight()), new Rect(0, 0, size/2, size), paint);
            canvas.drawBitmap(avatars[1], new Rect(avatars[1].getWidth()/4, 0, avatars[1].getWidth()/4*3, avatars[1].getHeight()), new Rect(size/2, 0, size, size), paint);
        }else if(avatars.length==3){
            canvas.drawBitmap(avatars[0], new Rect(avatars[0].getWidth()/4, 0, avatars[0].getWidth()/4*3, avatars[0].getHeight()), new Rect(0, 0, size/2, size), paint);
            canvas.drawBitmap(avatars[1], new Rect(0, 0, avatars[1].getWidth(), avatars[1].getHeight()), new Rect(size/2, 0, size, size/2), paint);
            canvas.drawBitmap(avatars[2], new Rect(0, 0, avatars[2].getWidth(), avatars[2].getHeight()), new Rect(size/2, size/2, size, size), paint);
        }else if(avatars.length==4){
            canvas.drawBitmap(avatars[0], new Rect(0, 0, avatars[0].getWidth(), avatars[0].getHeight()), new Rect(0, 0, size/2, size/2), paint);
            canvas.drawBitmap(avatars[1], new Rect(0, 0, avatars[1].getWidth(), avatars[1].getHeight()), new Rect(0, size/2, size/2, size), paint);
            canvas.drawBitmap(avatars[2], new Rect(0, 0, avatars[2].getWidth(), avatars[2].getHeight()), new Rect(size/2, 0, size, size/2), paint);
            canvas.drawBitmap(avatars[3], new Rect(0, 0, avatars[3].getWidth(), avatars[3].getHeight()), new Rect(size/2, size/2, size, size), paint);
        }
        return bmp;
    }
    
    /**
     * One queued request: the item position, the image index within that item and its URL.
     */
    private class Task{
        String url;
        int item, image;
    }
}
