/*
 * Ring buffer of 16-bit samples between a writing and a reading thread: write copies samples in,
 * wrapping at the array end, while read waits until enough samples are buffered, then copies them
 * out. Both methods synchronize on the buffer, and write wakes the waiting reader once the
 * shortfall recorded in needed has been written.
 */
package com.syvitix.android.media.rtmp;

public class AudioBuffer {
	private short[] buffer;
	private int readPos, writePos, readLoops, writeLoops;
	private int needed=0, neededDone=0;
	public AudioBuffer(int size){
		buffer=new short[size];
	}
	private int available(){
		// Lap difference times capacity plus position difference; with size 100, the writer on lap
		// 1 at 10 and the reader on lap 0 at 90, this gives 100+10-90=20.
		return (writeLoops-readLoops)*buffer.length+writePos-readPos;
	}
	private void waitForData(int count){
		needed=count-available();
		try{
			while(available()<count)
				wait();
		}catch(InterruptedException x){
			Thread.currentThread().interrupt();
		}
		needed=0;
	}
	public synchronized void read(short[] buf){
		if(available()<buf.length)
			waitForData(buf.length);
		if(available()<buf.length)
			return;
		if(readPos+buf.length<buffer.length){
			System.arraycopy(buffer, readPos, buf, 0, buf.length);
			readPos+=buf.length;
		}else{
			int part1len=buffer.length-readPos;
			int part2len=buf.length-part1len;
			System.arraycopy(buffer, readPos, buf, 0, part1len);
			System.arraycopy(buffer, 0, buf, part1len, part2len);
			readPos=part2len;
			readLoops++;
		}
	}
	public synchronized void write(short[] buf, int length){
		if(writePos+length<buffer.length){
			System.arraycopy(buf, 0, buffer, writePos, length);
			writePos+=length;
		}else{
			int part1len=buffer.length-writePos;
			int part2len=length-part1len;
			System.arraycopy(buf, 0, buffer, writePos, part1len);
			System.arraycopy(buf, part1len, buffer, 0, part2len);
			writePos=part2len;
			writeLoops++;
		}
		if(needed>0)
			neededDone+=length;
		if(neededDone>=needed){
			notify();
			needed=0;
			neededDone=0;
		}
	}
}
