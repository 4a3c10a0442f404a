/**
 * Sorts a long array in ascending order in place. A median-of-three quicksort partitions only
 * ranges spanning more than five elements and leaves shorter ranges as they are. One
 * insertion-sort pass over the whole array then finishes the job, and it stays cheap because every
 * element already lies inside its small final block.
 */
public class LongSorter {

	private void quickSort(long[] a, int low, int high) {
		byte cutoff = 4;
		if (high - low > cutoff) {
			int i = low;
			int j = high;
			int mid = (j + i) / 2;
			if (a[i] > a[mid])
				swap(a, i, mid);
			if (a[i] > a[j])
				swap(a, i, j);
			if (a[mid] > a[j])
				swap(a, mid, j);
			j = high - 1;
			swap(a, mid, j);
			long pivot = a[j];
			while (true) {
				do
					i++;
				while (a[i] < pivot);
				do
					j--;
				while (a[j] > pivot);
				if (j < i)
					break;
				swap(a, i, j);
			}
			swap(a, i, high - 1);
			quickSort(a, low, j);
			quickSort(a, i + 1, high);
		}
	}

	private void insertionSort(long[] a, int low, int high)
	{
		for (int i = low + 1; i <= high; i++) {
			long temp = a[i];
			int j = i;
			while (j > low && a[j - 1] > temp) {
				a[j] = a[j - 1];
				j--;
			}
			a[j] = temp;
		}
	}

	public void sort(long[] a)
	{
		quickSort(a, 0, a.length - 1);
		insertionSort(a, 0, a.length - 1);
	}

	private void swap(long[] a, int i, int j) {
		long temp;
		temp = a[i];
		a[i] = a[j];
		a[j] = temp;
	}

}
