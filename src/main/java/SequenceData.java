/**
 * AnimationPlayer reads minValues and maxValues by segment index below segmentCount; the arrays
 * start null here.
 */
public final class SequenceData {

    public final short segmentCount;
    public short[] minValues;
    public short[] maxValues;
    public short[] stepCounts;
    public short[][] minTable;
    public short[][] maxTable;

    public SequenceData(short segmentCount) {
        this.segmentCount = segmentCount;
    }
}
