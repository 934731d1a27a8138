package app.stream;

import app.bits.BitSequence;
import app.bits.RunExtent;
import archive.EntryWriter;
import checks.ClusterCheck;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The cluster allocator of a FAT or exFAT volume: finds free clusters in the volume's allocation
 * bits (indexed by cluster number), lets every check narrow each free run, marks the runs used and
 * appends them to the writer. The FAT chain or exFAT bitmap on disk is written when the writer
 * closes. Growing only: a shorter length keeps the clusters already given.
 */
public final class Composite implements Stream {
    public final BitSequence bits;
    public final int bytesPerCluster;
    public final List checks;

    public Composite(BitSequence bits, int bytesPerCluster, List checks) {
        this.bits = bits;
        this.bytesPerCluster = bytesPerCluster;
        this.checks = checks;
    }

    @Override
    public void resize(EntryWriter writer, long length) throws IOException {
        RunExtent[] runs = writer.runs;
        long needed = (length + bytesPerCluster - 1) / bytesPerCluster - RunExtent.sumLengths(runs);
        if (needed <= 0) {
            return;
        }
        ArrayList<RunExtent> added = new ArrayList<>();
        synchronized (bits) {
            // go on right after the file's last cluster, then wrap round to the volume's start
            int from = runs.length == 0 ? 0 : (int) runs[runs.length - 1].getEnd();
            boolean wrapped = from == 0;
            while (needed > 0) {
                int start = bits.nextClearBit(from);
                if (start < 0) {
                    if (wrapped) {
                        break;
                    }
                    wrapped = true;
                    from = 0;
                    continue;
                }
                int end = bits.nextSetBit(start);
                if (end < 0) {
                    end = bits.length();
                }
                end = (int) Math.min(end, start + needed);
                for (Object check : checks) {
                    end = ((ClusterCheck) check).check(start, end);
                }
                if (end <= start) {
                    from = start + 1;
                    continue;
                }
                bits.setRange(start, end, true);
                added.add(new RunExtent(start, end - start));
                needed -= end - start;
                from = end;
            }
            if (needed > 0) {
                for (RunExtent run : added) {
                    bits.setRange((int) run.getStart(), (int) run.getEnd(), false);
                }
                throw new IOException("Not enough free clusters: " + needed + " more needed");
            }
        }
        writer.appendRuns(added);
    }
}
