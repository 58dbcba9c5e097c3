/*
 * Loads images into ImageViews on one background thread. add() queues each view under the String
 * URL in its tag, and start() launches a low-priority worker that takes entries in order, fetches
 * each bitmap with ImageCache.get and sets it on the main thread. A tag starting with "M|" fetches
 * several bitmaps and composes them into one square picture. pause() and resume() stall the worker
 * between entries, cancel() empties the queue, and isFinished turns true once the worker finds the
 * queue empty.
 */
package com.syvitix.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.Vector;

public class ImageLoader{
	
	private static class QueueEntry{
		public QueueEntry(ImageView v, String url, boolean resize, long id)
		{
			this.v=v;
			this.url=url;
			this.resize=resize;
			this.id=id;
		}
		ImageView v;
		String url;
		boolean resize;
		long id;
	}

	Vector<QueueEntry> q=new Vector<QueueEntry>();
	Thread thread;
	
	private boolean running=false;
	private volatile boolean waiting=false;
	
	public boolean isFinished=false;
	
	/**
	 * Corner radius is 2.8 px when display density is above 1, otherwise 2.0 px. save() and
	 * restore() keep each clip from cutting into the next tile.
	 */
	private static void drawBitmapRounded(Canvas canvas, Bitmap bitmap, Rect from, Rect to){
		Paint paint=new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		
		Path path=new Path();
		if(Global.displayDensity>1)
			path.addRoundRect(new RectF(to), 2.8f, 2.8f, Path.Direction.CW);
		else
			path.addRoundRect(new RectF(to), 2.0f, 2.0f, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(path);
		canvas.drawBitmap(bitmap, from, to, paint);
		canvas.restore();
	}
	
	/**
	 * Side is 50 scaled by density, e.g. 100 px at density 2. Halves start at size/2+1, leaving a
	 * one-pixel gap. Tall tiles crop the source's middle half, e.g. width 200 gives x 50 to 150.
	 * Any count other than 2, 3 or 4 returns a blank bitmap.
	 */
	private static Bitmap drawMultichatPhoto(Bitmap[] bmps){
		int size=(int)(50*Global.displayDensity);
		Bitmap bmp=Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas=new Canvas(bmp);
		if(bmps.length==2){
			drawBitmapRounded(canvas, bmps[0], new Rect(bmps[0].getWidth()/4, 0, bmps[0].getWidth()/4*3, bmps[0].getHeight()), new Rect(0,0,size/2,size));
			drawBitmapRounded(canvas, bmps[1], new Rect(bmps[1].getWidth()/4, 0, bmps[1].getWidth()/4*3, bmps[1].getHeight()), new Rect(size/2+1,0,size,size));
		}else if(bmps.length==3){
			drawBitmapRounded(canvas, bmps[0], new Rect(bmps[0].getWidth()/4, 0, bmps[0].getWidth()/4*3, bmps[0].getHeight()), new Rect(0,0,size/2,size));
			drawBitmapRounded(canvas, bmps[1], new Rect(0,0,bmps[1].getWidth(),bmps[1].getHeight()), new Rect(size/2+1,0,size,size/2));
			drawBitmapRounded(canvas, bmps[2], new Rect(0,0,bmps[2].getWidth(),bmps[2].getHeight()), new Rect(size/2+1,size/2+1,size,size));
		}else if(bmps.length==4){
			drawBitmapRounded(canvas, bmps[0], new Rect(0,0,bmps[0].getWidth(),bmps[0].getHeight()), new Rect(0,0,size/2,size/2));
			drawBitmapRounded(canvas, bmps[1], new Rect(0,0,bmps[1].getWidth(),bmps[1].getHeight()), new Rect(0,size/2+1,size/2,size));
			drawBitmapRounded(canvas, bmps[2], new Rect(0,0,bmps[2].getWidth(),bmps[2].getHeight()), new Rect(size/2+1,0,size,size/2));
			drawBitmapRounded(canvas, bmps[3], new Rect(0,0,bmps[3].getWidth(),bmps[3].getHeight()), new Rect(size/2+1,size/2+1,size,size));
		}
		return bmp;
	}
	
	private void runThread(){
		running=true;
		while(true){
			try{
				// The worker ends once the queue is empty, so entries added later need another
				// start().
				if(q==null || q.size()==0)
					break;
				final QueueEntry e=q.remove(0);
				if(!e.url.startsWith("M|")){
					final Bitmap bmp=ImageCache.get(e.url);
					// Posted through the main looper, so a view that is not attached yet still gets it.
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){
						@Override
						public void run(){
							e.v.setImageBitmap(bmp);
						}
					}, 0);
				}else{
					// "M|url1|url2|..." combines several photos into one multichat picture
					String[] urls=e.url.split("\\|");
					// urls[0] holds only the "M" marker, hence one fewer bitmap than parts.
					Bitmap[] bmps=new Bitmap[urls.length-1];
					for(int i=1;i<urls.length;i++){
						bmps[i-1]=ImageCache.get(urls[i]);
					}
					final Bitmap bmp=drawMultichatPhoto(bmps);
					e.v.post(new Runnable(){
						public void run(){
							e.v.setImageBitmap(bmp);
						}
					});
				}
				Thread.sleep(10);
				// Pausing only takes effect after the current entry has been posted.
				while(waiting)
					Thread.sleep(250);
			}catch(Exception x){
				Log.w("vk", x);
			}
		}
		isFinished=true;
		running=false;
	}
	
	public ImageLoader add(ImageView view, boolean resize, long id){
		// The tag is read now, so changing it later does not change this entry.
		QueueEntry e=new QueueEntry(view, (String)view.getTag(), resize, id);
		q.add(e);
		return this;
	}
	
	public void cancel(){
		q.clear();
	}
	
	public void pause(){
		waiting=true;
	}
	
	public void resume(){
		waiting=false;
	}
	
	public void start(){
		thread=new Thread(new Runnable(){
			@Override
			public void run(){
				runThread();
			}
		});
		thread.start();
		thread.setPriority(Thread.MIN_PRIORITY);
	}
}
