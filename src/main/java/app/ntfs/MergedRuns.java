/*
 * Combines the cluster runs of one or more attributes into a single DataRun. A lone attribute is
 * returned as it is after a flag check. Several attributes are sorted, their run arrays are
 * concatenated in sorted order and their data sizes are summed. Every failure, checked or not,
 * leaves merge unchecked through sneakyThrow.
 */
package app.ntfs;

import app.bits.AttributeException;
import app.bits.DataRun;
import app.bits.RunExtent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MergedRuns implements DataRun
{
    public final RunExtent[] runs;
    public final long length;

    public MergedRuns(RunExtent[] runExtentArr, long j) {
        this.runs = runExtentArr;
        this.length = j;
    }

    public static DataRun merge(List files) {
        try {
            int i = 0;
            // An empty list falls to the else branch and yields a MergedRuns with no runs and
            // length 0.
            if (files.size() == 1) {
                Attribute attribute = (Attribute)files.get(0);
                // Only plain data runs can be used directly
                if (attribute instanceof FileNameAttribute2 && (((FileNameAttribute2) attribute).buffer.getShort(12) & ~0x3ffe) != 0) {
                    throw new AttributeException("File has Compressed, Encrtyped or Sparse Data!");
                } else {
                    return (DataRun) attribute;
                }
            } else {
                ArrayList arrayListNew = new ArrayList<>(files.size());
                // The array is sized from the run counts summed by sortAndCountRuns, which also
                // fills arrayListNew in sorted order; e.g. attributes with 3 and 2 runs give 5
                // slots.
                RunExtent[] runExtentArr = new RunExtent[sortAndCountRuns(files, arrayListNew)];
                int size = files.size() - 1;
                long jA = 0;
                for (int i3 = 0; i3 <= size; i3++) {
                    FileNameAttribute2 fileNameAttribute2 = (FileNameAttribute2)arrayListNew.get(i3);
                    RunExtent[] runExtentArr2 = fileNameAttribute2.parseRuns().runs;
                    for (RunExtent runExtent : runExtentArr2) {
                        // i is the running write index across all attributes, so runs keep the
                        // order of the sorted attributes.
                        runExtentArr[i] = runExtent;
                        i++;
                    }
                    jA += fileNameAttribute2.getDataSize();
                }
                return new MergedRuns(runExtentArr, jA);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static int sortAndCountRuns(List files, ArrayList arrayList) {
        int iParseRuns = 0;
        for (int i = 0; i < files.size(); i++) {
            FileNameAttribute2 fileNameAttribute = (FileNameAttribute2)files.get(i);
            iParseRuns = iParseRuns + fileNameAttribute.parseRuns().runs.length;
            arrayList.add(fileNameAttribute);
        }
        // Sorting needs the attribute type to be Comparable; the count is taken before sorting,
        // which does not change the total.
        Collections.sort(arrayList);
        return iParseRuns;
    }

    @Override // app.bits.DataRun
    public final RunExtent[] getClusterRuns() {
        return this.runs;
    }

    @Override // app.bits.DataRun
    public final long getDataSize() {
        return this.length;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
