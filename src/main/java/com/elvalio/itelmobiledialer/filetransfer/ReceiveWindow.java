package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

/**
 * Tracks which chunks of one segment have arrived. Missing slots form a doubly linked list from
 * head to tail, where -1 means no previous slot and -2 means no next slot.
 */
public class ReceiveWindow {
	
	private Slot[] slots;
	private int totalCount;
	private int missingCount;
	private int head;
	private int tail;
	private int cursor;
	private int baseSegment;
	private class Slot {
		public boolean received = false;
		public int next = 0;
		public int prev = 0;
	}

	/**
	 * The slot array is allocated once at this size; reset can only reuse it at an equal or
	 * smaller size.
	 */
	public ReceiveWindow(int segmentNumber, int size) {
		slots = new Slot[size];
		for (int i = 0; i < slots.length; i++) {
			slots[i] = new Slot();
		}
		init(segmentNumber, size);
	}
	
	private void init(int segmentNumber, int size) {
		synchronized(this) {
			baseSegment = segmentNumber;
			head = 0;
			tail = size - 1;
			cursor = head;
			missingCount = size;
			totalCount = size;
			if(size == 1) {
				slots[0].prev = -1;
				slots[0].next = -2;
				slots[0].received = false;
			} else {
				for (int i = 0; i < size; i++) {
					slots[i].received = false;
					if(i == head) {
						slots[i].prev = -1;
						slots[i].next = i+1;
					} else if (i == tail) {
						slots[i].prev = i-1;
						slots[i].next = -2;
					} else {
						slots[i].prev = i-1;
						slots[i].next = i+1;
					}
				}
			}
		}
	}
	
	public synchronized void reset(int segmentNumber, int size)  
	throws ArrayIndexOutOfBoundsException {
		if(size > slots.length) {
			throw new ArrayIndexOutOfBoundsException("The new size must be less or equal to the initialized one");
		} else {
			init(segmentNumber, size);
		}
	}
	
	public synchronized void markReceived(int sequenceId) 
	throws ArrayIndexOutOfBoundsException {
		// Ids from earlier segments are ignored.
		if(sequenceId/FileProcessor.SEGMENT_SIZE < baseSegment) {
			Log.d("Jdoe", "SequenceId from old segment so returning. The id :" + sequenceId);
			return;

		}
		// Turns a global id into a slot index, e.g. 40000 in segment 1 becomes 40000 - 32768 =
		// 7232.
		sequenceId -= (baseSegment*FileProcessor.SEGMENT_SIZE);
			// Decremented on every call, so callers must check isReceived first, as FileReceiver
			// does.
			missingCount--;
			slots[sequenceId].received = true;
			if (sequenceId == head && sequenceId == tail) {
				// Only one slot left in the window
			} else if (sequenceId == head) {
				slots[slots[sequenceId].next].prev = -1;
				head = slots[sequenceId].next;
			} else if (sequenceId == tail) {
				slots[slots[sequenceId].prev].next = -2;
				tail = slots[sequenceId].prev;
			} else if (sequenceId <= head && sequenceId >= tail) {
				// Outside the open range, nothing to unlink
			} else {
				slots[slots[sequenceId].next].prev = slots[sequenceId].prev;
				slots[slots[sequenceId].prev].next = slots[sequenceId].next;
			}
	}

	public synchronized int getHead() {
		return head;
	}

	public synchronized void resetCursor() {
		cursor = head;
	}

	public synchronized int nextCursor() 
	throws ArrayIndexOutOfBoundsException {
		// Returns -2 once the cursor passes the last missing slot.
		return cursor = slots[cursor].next;
	}

	public synchronized int getMissingCount() {
		return missingCount;
	}

	public synchronized boolean isReceived(int sequenceId) 
	throws ArrayIndexOutOfBoundsException {
		// Ids from earlier segments, and ids outside this window, are reported as received so
		// callers skip them.
		if(sequenceId/FileProcessor.SEGMENT_SIZE < baseSegment) {
			Log.d("Jdoe", "SequenceId from old segment so returning. The id :" + sequenceId);
			return true;
		}
		sequenceId -= (baseSegment*FileProcessor.SEGMENT_SIZE);
		if (sequenceId>=0 && sequenceId < getTotalCount()) { 
			return slots[sequenceId].received;
		} else {
			Log.d("Jdoe", "This sequenceId should not yet been received :| ");
			return true;
		}
	}

	public synchronized int getTotalCount() {
		return totalCount;
	}
	
}
