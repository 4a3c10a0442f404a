/**
 * A growable, locked object list: add grows the backing array through ensureCapacity and appends
 * at size, indexOf scans slots below size, and remove finds an element and then shifts the tail
 * left through removeAt. Only slots below size hold elements.
 */
public class ObjectList {
	
	public int size;
	public Object[] elements;
	public int capacityIncrement;

	public int indexOf(Object obj) {
		return indexOf(obj, 0);
	}

	/**
	 * Scans from index up to size. A null target matches only null slots; otherwise obj.equals is
	 * called, never the stored element's equals. Returns -1 when nothing matches.
	 */
	public synchronized int indexOf(Object obj,
							   int index) {
		if (obj == null) {
			for (int i = index; i < size; i++) {
				if (elements[i] == null) {
					return i;
				}
			}
		}
		else {
			for (int i = index; i < size; i++) {
				if (obj.equals(elements[i])) {
					return i;
				}
			}
		}

		return -1;
	}

	public synchronized void add(Object obj) {
		ensureCapacity(size + 1);
		elements[size++] = obj;
	}

	public synchronized boolean equals(Object obj) {
		return super.equals(obj);
	}
	
	private void ensureCapacity(int requiredCapacity) {
		int oldCapacity = elements.length;
		if (requiredCapacity > oldCapacity) {
			Object[] oldData = elements;
			// Growth example: capacity 10 with increment 0 doubles to 20, with increment 5 it
			// becomes 15. Either result is raised to requiredCapacity if it is still too small,
			// which also covers a zero-length array.
			int newCapacity = (capacityIncrement <= 0) ? (oldCapacity * 2)
					: (oldCapacity + capacityIncrement);
			if (newCapacity < requiredCapacity) {
				newCapacity = requiredCapacity;
			}
			elements = new Object[newCapacity];
			// Only the first size entries are live, so only they are copied.
			System.arraycopy(oldData, 0, elements, 0, size);
		}
	}

	public synchronized void removeAt(int index) {
		// Counts the elements after index, e.g. size 5, index 1 shifts 3 left.
		int number = size - index - 1;
		if (number > 0) {
			System.arraycopy(elements, index+1, elements, index, number);
		}
		size--;
		// Nulls the vacated last slot so the list keeps no reference to it.
		elements[size] = null;
	}


	public ObjectList(int initialCapacity, int increment) {
		super();
		elements = new Object[initialCapacity];
		capacityIncrement = increment;
	}

	public ObjectList(int initialCapacity) {
		this(initialCapacity, 0);
	}

	public ObjectList() {
		this(10);
	}

	public synchronized boolean remove(Object obj) {
		int index = indexOf(obj);
		if (index >= 0) {
			removeAt(index);
			return true;
		}
		return false;
	}

	public int size() {
		return size;
	}

	public synchronized void set(Object item, int index) {
		elements[index] = item;
	}

}
