/*
 * Ring-buffer pipe for a writing thread and a reading thread sharing this object's monitor.
 * Writers store bytes at readPos+count modulo capacity and wait while the buffer is full. Readers
 * take bytes from readPos and wait while it is empty or blocked. Each change to count is followed
 * by notify, so the other side rechecks its condition. Writers clear blocked when they find the
 * buffer full. An interrupted read returns -1.
 */
import java.io.InputStream;

public class PipeStream extends InputStream {

    public byte[] buffer;
    public int capacity, readPos, count;  // count==capacity means buffer is full
    public boolean blocked;

    public PipeStream(int size) {
	capacity = size;
	buffer = new byte[size];
    }

    public final synchronized int read() {
	try {
	    while(count == 0 || blocked) wait();
	    int res = buffer[readPos]&0xff;
	    if(++readPos == capacity) readPos = 0;
	    --count;
	    notify();
	    return res;
	} catch(InterruptedException e) {
	    return -1;
	}
    }

    public final synchronized int read(byte[] array, int offset, int length) {
	if(length==0) return 0;
	try {
	    while(count == 0 || blocked) wait();
	    int i;
	    // Copies only what is stored now, so it can return fewer bytes than requested.
	    for(i=0; count>0 && i<length; i++) {
		array[offset++] = buffer[readPos];
		if(++readPos == capacity) readPos = 0;
		--count;
	    }
	    notify();
	    return i;
	} catch(InterruptedException e) {
	    return -1;
	}
    }

    public final int available() {
	return count;
    }

    public final synchronized void write(byte value) {
	try {
	    while(count == capacity) { // Buffer full
		if(blocked) {
		    blocked = false;
		    notify();
		}
		wait();
	    }
	    // This is the slot after the last stored byte. With capacity 8, readPos 6 and count 3, it
	    // is 1.
	    int i = (readPos + count) % capacity;
	    buffer[i] = value;
	    ++count;
	    notify();
	} catch(InterruptedException e) {
	}
    }

    public final synchronized void write(byte[] array, int offset, int length) {
	try {
	    int i = (readPos + count) % capacity;
	    while(length-- > 0) {
		if(count==capacity) {
		    // Buffer full: wake the reader and wait for room.
		    blocked = false;
		    notify();
		    while(count==capacity) wait();
		}
		buffer[i++] = array[offset++];
		if(i==capacity) i = 0;
		++count;
	    }
	    notify();
	} catch(InterruptedException e) {
	}
    }
}
