/*
 * Keeps elements in an ArrayList sorted by descending getPriority, so the head is always the
 * highest priority. A fair single-permit semaphore serialises inserts and removals in offer, poll
 * and take. A separate monitor object is notified by offer so that take can wait for an element.
 * Elements must implement PriorityElement, because offer casts both the new element and each
 * stored one. Equal priorities keep arrival order, because a new element goes after the last entry
 * whose priority is not lower.
 */
package com.syvitix.android.media.rtmp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class ReallyWorkingPriorityQueue<E> implements BlockingQueue<E>{
	/**
	 * Supplies the ordering key; larger values are placed nearer the head of the queue.
	 */
	public static interface PriorityElement{
		public int getPriority();
	}
	/**
	 * Sorted from highest to lowest priority; index 0 is the next element peek, poll, remove and
	 * take return.
	 */
	private ArrayList<E> entries=new ArrayList<E>();
	/**
	 * Monitor that offer notifies after each insert and that take waits on while the list is
	 * empty.
	 */
	private Object lock=new Object();
	/**
	 * One fair permit, used as a mutex over entries by offer, poll and take.
	 */
	private Semaphore permits=new Semaphore(1, true);
	
	@Override
	public boolean add(E elem) {
		return offer(elem);
	}
	
	@Override
	public boolean addAll(Collection<? extends E> collection) {
		
		return false;
	}
	
	@Override
	public void clear() {
		entries.clear();
	}
	
	@Override
	public boolean contains(Object object) {
		return entries.contains(object);
	}
	
	@Override
	public boolean containsAll(Collection<?> collection) {
		return entries.containsAll(collection);
	}
	
	@Override
	public int drainTo(Collection<? super E> collection) {
		
		return 0;
	}
	
	@Override
	public int drainTo(Collection<? super E> collection, int maxElements) {
		
		return 0;
	}
	
	@Override
	public E element() {
		if(entries.size()==0)
			throw new NoSuchElementException();
		return entries.get(0);
	}
	
	@Override
	public boolean isEmpty() {
		return entries.isEmpty();
	}
	
	@Override
	public Iterator<E> iterator() {
		return entries.iterator();
	}
	
	@Override
	public boolean offer(E elem) {
		try{
			permits.acquireUninterruptibly();
		}catch (Exception e){}
		// The scan runs from the tail toward the head and inserts after the first entry whose
		// priority is greater or equal. For example, priorities [9,5,5,2] plus a new 5 give
		// [9,5,5,5,2]. If every entry is lower, the i==0 branch puts the new element at the head.
		int prio=((PriorityElement)elem).getPriority();
		boolean res=false;
		for(int i=entries.size()-1;i>=0;i--){
			int ePrio=((PriorityElement)entries.get(i)).getPriority();
			if(ePrio==prio){
				entries.add(i+1, elem);
				res=true;
				break;
			}else if(ePrio>prio){
				entries.add(i+1, elem);
				res=true;
				break;
			}else if(i==0 && ePrio<prio){
				entries.add(0, elem);
				res=true;
				break;
			}
		}
		// Reached only when the list was empty, since the scan inserts once it reaches index 0 on
		// any non-empty list.
		if(!res)
			entries.add(elem);
		// Wakes waiting takers after the insert, so they re-check the size and find the new
		// element.
		synchronized(lock){
			lock.notifyAll();
		}
		permits.release();
		return true;
	}
	
	@Override
	public boolean offer(E elem, long timeout, TimeUnit unit) throws InterruptedException {
		
		return false;
	}
	
	@Override
	public E peek() {
		if(entries.size()==0) return null;
		return entries.get(0);
	}
	
	@Override
	public E poll() {
		permits.acquireUninterruptibly();
		try{
			// Returns null on an empty queue instead of blocking.
			if(entries.size()==0) return null;
			return entries.remove(0);
		}finally{
			permits.release();
		}
	}
	
	@Override
	public E poll(long timeout, TimeUnit unit) throws InterruptedException {
		
		return null;
	}
	
	@Override
	public void put(E elem) throws InterruptedException {

	}
	
	@Override
	public int remainingCapacity() {

		return 0;
	}
	
	@Override
	public E remove() {
		if(entries.size()==0){
			throw new NoSuchElementException();
		}
		return entries.remove(0);
	}
	
	@Override
	public boolean remove(Object object) {
		
		return false;
	}
	
	@Override
	public boolean removeAll(Collection<?> collection) {
		
		return entries.removeAll(collection);
	}
	
	@Override
	public boolean retainAll(Collection<?> collection) {
		
		return entries.retainAll(collection);
	}
	
	@Override
	public int size() {
		return entries.size();
	}
	
	@Override
	public E take() throws InterruptedException {
		// When empty, waits on lock until offer notifies and the size is positive, then removes
		// the head under the permit. An exception during removal releases the permit and repeats
		// the wait.
		if(entries.size()<=0){
	    	while (true){
	    		synchronized(lock){
					while(entries.size()<=0)
						lock.wait();
				}
	    		try{
		    		permits.acquire();
		    		E e=entries.remove(0);
		    		permits.release();
		    		return e;
		    	}catch (Exception e){
		    		permits.release();
		    	}
	    	}
	    }
	    // Non-empty path: removes the head directly under the permit without waiting.
	    permits.acquire();
	    E e=entries.remove(0);
	    permits.release();
	    return e;
	}
	
	@Override
	public Object[] toArray() {
		
		return entries.toArray();
	}
	
	@Override
	public <T> T[] toArray(T[] array) {
		
		return entries.toArray(array);
	}
	
}
