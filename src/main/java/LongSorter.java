public class LongSorter {

	/**
	 * A median-of-three quicksort that leaves ranges of five or fewer elements for the insertion
	 * pass.
	 */
	private void quickSort(long[] a, int low, int high) {
		byte M = 4;
		if (high - low > M) {
			int i = low;
			int j = high;
			int m = (j + i) / 2;
			if (a[i] > a[m])
				swap(a, i, m);
			if (a[i] > a[j])
				swap(a, i, j);
			if (a[m] > a[j])
				swap(a, m, j);
			j = high - 1;
			// The pivot parks at high - 1, and a[low] and a[high] bound both scans.
			swap(a, m, j);
			long n = a[j];
			while (true) {
				do
					i++;
				while (a[i] < n);
				do
					j--;
				while (a[j] > n);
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
		long T;
		T = a[i];
		a[i] = a[j];
		a[j] = T;
	}

}
