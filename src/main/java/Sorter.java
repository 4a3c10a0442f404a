/**
 * Sorts the first n longs of an array in place, ascending. A median-of-three quicksort leaves
 * ranges of five or fewer elements unsorted, and one insertion sort over the whole range then
 * finishes them cheaply, since every key already sits within its small partition.
 */
public class Sorter
{

    private void quickSort(long keys[], int low, int high)
    {
        byte cutoff = 4;
        if(high - low <= cutoff)
            return;
        // After these three swaps keys[low] <= pivot <= keys[high], which stops both inner scans
        // before they can leave the range, with no bound checks.
        int mid = (high + low) / 2;
        if(keys[low] > keys[mid])
            swap(keys, low, mid);
        if(keys[low] > keys[high])
            swap(keys, low, high);
        if(keys[mid] > keys[high])
            swap(keys, mid, high);
        int i = low;
        int j = high - 1;
        swap(keys, mid, j);
        long pivot = keys[j];
        while(true)
        {
            while(keys[++i] < pivot);
            while(keys[--j] > pivot);
            if(j < i)
                break;
            swap(keys, i, j);
        }
        swap(keys, i, high - 1);
        quickSort(keys, low, j);
        quickSort(keys, i + 1, high);
    }

    private void insertionSort(long keys[], int low, int high)
    {
        for(int i = low + 1; i <= high; i++)
        {
            long v = keys[i];
            int j;
            for(j = i; j > low; j--)
            {
                if(keys[j - 1] <= v)
                    break;
                keys[j] = keys[j - 1];
            }

            keys[j] = v;
        }

    }

    public void sort(long keys[], int n)
    {
        quickSort(keys, 0, n - 1);
        insertionSort(keys, 0, n - 1);
    }

    private void swap(long keys[], int i, int j)
    {
        long temp = keys[i];
        keys[i] = keys[j];
        keys[j] = temp;
    }
}
