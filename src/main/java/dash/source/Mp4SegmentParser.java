/*
 * Reads an MP4 byte stream box by box and keeps only two box types, the ones its own comments call
 * sidx and ssix. It skips every other box, and it feeds what the kept boxes describe into the
 * SegmentRepresentation built by the constructor. readSamples drives a two-state loop.
 * readAtomHeader reads the 8-byte header, or 16 bytes with an extended size, and moves to the
 * payload state. readAtomPayload then buffers and parses the box or skips it, and onLeafEnd
 * returns to the header state. The first box handled by parseSidx is only counted; its references
 * are recorded only from the second such box on.
 */
package dash.source;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.extractor.mp4.Atom;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;

import manifest.UrlTemplate;

import extractor.Extractor;
import extractor.ExtractorInput;
import extractor.ExtractorOutput;
import extractor.TrackOutput;

public final class Mp4SegmentParser implements Extractor
{

    private ExtractorOutput extractorOutput;

    private static final int STATE_READING_ATOM_HEADER = 0;
    private static final int STATE_READING_ATOM_PAYLOAD = 1;

    /**
     * Holds one atom header: 8 bytes of size and type, plus room for the 8-byte extended size read
     * at index 8.
     */
    private final ParsableByteArray scratch;

    /**
     * Header bytes consumed for the current atom: 0 before a header is read, 8 for a compact
     * header, 16 with an extended size.
     */
    private int headerBytes;
    private int parseState;
    private long atomSize;
    private int atomType;
    private ParsableByteArray atomBuffer;
    private SegmentRepresentation representationBuilder;
    /**
     * Stored as the first field of every SidxReference. It starts rising only after the second
     * sidx box, so that box's references get 0, the third box's get 1, and so on.
     */
    private int currentSegment;
    /**
     * Shared by all Subsegments from one box handled by parseSubsegments, then incremented once
     * per such box.
     */
    private int fragmentIndex;
    private boolean seenFirstFragment;

    /**
     * reset puts the parser in the header state; the collected references start empty in the new
     * SegmentRepresentation.
     */
    public Mp4SegmentParser(String representationId, int qualityIndex, long startTimeUs, UrlTemplate urlTemplate) {
        reset();
        scratch = new ParsableByteArray(16);
        this.representationBuilder = new SegmentRepresentation(representationId, qualityIndex, startTimeUs, urlTemplate);
        this.currentSegment = 0;
        this.fragmentIndex = 0;
        this.seenFirstFragment = false;
    }

    /**
     * Unpacks a 32-bit type into four characters, high byte first; for example 0x41424344 gives
     * "ABCD".
     */
    protected static String typeToString(long type) {
        return "" + (char) (int) ((~0xffffffL & type) >> 24) + (char) (int) ((0xff0000L & type) >> 16)
                + (char) (int) ((0xff00L & type) >> 8) + (char) (int) (type & 0xffL);
    }

    /**
     * Resets the parser.
     */
    private void reset() {
        parseState = STATE_READING_ATOM_HEADER;
        headerBytes = 0;
    }

    /**
     * Parses a sidx or ssix atom.
     *
     * @param atom        The atom to parse.
     * @param inputLength The input position at the end of the atom.
     * @throws ParserException If the atom cannot be parsed.
     */
    private void parseAtom(
            Atom.LeafAtom atom, long inputLength) throws ParserException {

        // Only the two type values below are parsed; any other buffered type is ignored.
        ParsableByteArray atomData = atom.b;
        if (atom.a == 0x73696478)
            parseSidx(atomData, inputLength);
        else if (atom.a == 0x73736978)
            parseSubsegments(atomData, inputLength);
    }

    /**
     * Processes a sidx atom.
     */
    private void parseSidx(ParsableByteArray atom, long inputOffset) throws ParserException {

        atom.f(8);
        int fullAtom = atom.j();
        int version = Atom.c(fullAtom);

        atom.g(4);  //# ref id

        long timescale = atom.y();
        long earliestPresentationTime;
        long firstOffset;
        if (version == 0) {
            earliestPresentationTime = atom.y();
            firstOffset = atom.y();
        } else {
            earliestPresentationTime = atom.B();
            firstOffset = atom.B();
        }

        // Each later sidx replaces the stored offset, so the value from the most recent one is
        // kept.
        if (seenFirstFragment) {
            representationBuilder.setTimeOffset(firstOffset);
        }

        // Byte positions start at the input position after this atom, plus firstOffset, and then
        // advance by each reference's size.
        long offset = inputOffset + firstOffset;
        long timeUs = Util.c(earliestPresentationTime, C.MICROS_PER_SECOND, timescale);

        atom.g(2); //#reserved
        int referenceCount = atom.C();
        for (int i = 0; i < referenceCount; i++) {
            int type = atom.j();
            long sampleRefDuration = atom.y();
            // The top bit of the word is masked off and the remaining 31 bits are the size; for
            // example 0x80001000 gives 4096.
            long sampleRefSizeBytes = type & 0x7fffffff;
            long sampleRefTimeUs = Util.c(earliestPresentationTime, C.MICROS_PER_SECOND, timescale);
            // The duration is derived by converting the end tick (start plus duration) in the same
            // way as the start and subtracting, so both ends use one conversion.
            long referenceDurationUs = earliestPresentationTime + sampleRefDuration;
            referenceDurationUs = Util.c(referenceDurationUs, C.MICROS_PER_SECOND, timescale) - sampleRefTimeUs;
            if (seenFirstFragment) {
                representationBuilder.addSample(new SidxReference(
                        currentSegment, sampleRefSizeBytes, offset, referenceDurationUs, earliestPresentationTime, timescale, sampleRefTimeUs));
            }

            // The next reference starts where this one ended; for example, a start of 0 and
            // durations of 90000 each give starts 0, 90000, 180000.
            earliestPresentationTime += sampleRefDuration;
            atom.g(4);
            offset += sampleRefSizeBytes;

            timeUs = sampleRefTimeUs;
        }
        // The first call only sets the flag. Each later call increments the counter after its
        // references are added.
        if (!seenFirstFragment) {
            seenFirstFragment = true;
        } else {
            ++currentSegment;
        }
    }

    /**
     * Processes an ssix atom.
     */
    private void parseSubsegments(ParsableByteArray ssix, long sidxPosition) {
        ssix.f(8);
        ssix.j();
        int subsegmentCount = ssix.j();

        long subsegmentPosition = 0;
        // Within a subsegment the range sizes are summed. The size of the level-0 range (the last
        // one if there are several) is kept separately; for example, ranges (0, 100) and (1, 300)
        // give 100 and 400.
        for (int i = 0; i < subsegmentCount; i++) {
            int rangeCount = ssix.j();
            long subsegmentOffset = 0;
            long subsegmentSize = 0;
            for (int j = 0; j < rangeCount; j++) {
                int level = ssix.w();
                long rangeSize = ssix.z();
                if (level == 0) {
                    subsegmentOffset = rangeSize;
                }
                subsegmentSize += rangeSize;
            }
            representationBuilder.addRun(new Subsegment(fragmentIndex, subsegmentPosition, subsegmentOffset, subsegmentSize));
            // Positions accumulate from 0 within this box; for example, sizes 400 then 250 give
            // positions 0 and 400.
            subsegmentPosition += subsegmentSize;
        }
        ++fragmentIndex;
    }

    /**
     * Representation of a sidx reference.
     */
    public class SidxReference {
        public final int referenceType;
        public final long offset;
        public final long size;
        public final long durationTicks;
        public final long presentationTicks;
        public final long timescale;
        public final long timeUs;

        public SidxReference(int referenceType, long offset, long size, long duration, long presentation, long ts, long tsUs) {
            this.referenceType = referenceType;
            this.offset = offset;
            this.size = size;
            this.durationTicks = duration;
            this.presentationTicks = presentation;
            this.timescale = ts;
            this.timeUs = tsUs;
        }

        public long toTimeUs(long timeOffset) {
            return Util.c(presentationTicks, C.MICROS_PER_SECOND, timescale) - timeOffset;
        }
    }

    /**
     * Representation of an ssix subsegment.
     */
    public class Subsegment {
        public final int index;
        public final long startUs;
        public final long sizeBytes;
        public final long durationUs;

        public Subsegment(int index, long start, long offsetSize, long size) {
            this.index = index;
            this.startUs = start;
            this.sizeBytes = offsetSize;
            this.durationUs = size;
        }
    }

    /**
     * Returns whether a given atom is one whose payload gets parsed (sidx or ssix).
     *
     * @param atom An atom type.
     * @return Whether the payload of the atom is parsed.
     */
    private static boolean isContainerAtom(int atom) {
        // Only atoms matching this are buffered and parsed; all others are skipped unread.
        return atom == 0x73696478 || atom == 0x73736978;
    }

    /**
     * Called when the end of an atom is encountered.
     *
     * @param atomEndPosition The (exclusive) position of the end of the atom.
     * @throws ParserException If the processing of the ended atom fails.
     */
    private void onLeafEnd(long atomEndPosition) throws ParserException {
        // The end position is not used; the only effect is a return to the header state for the
        // next atom.
        reset();
    }

    /**
     * Attempts to read an atom header.
     *
     * @param input The {@link ExtractorInput} from which to read data.
     * @return Whether the header was read in full.
     * @throws IOException If reading from the input fails.
     */
    private boolean readAtomHeader(ExtractorInput input) throws IOException {
        // Because the header fields are read only when no header bytes are counted yet, a clean
        // end of input before a new atom makes readFully return false, which ends readSamples.
        if (headerBytes == 0) {
            if (!input.readFully(scratch.c(), 0, 8, true)) {
                return false;
            }
            headerBytes = 8;
            scratch.f(0);
            atomSize = scratch.y();
            atomType = scratch.j();
        }

        // A size of 1 means the real size follows the type. It is read into scratch at index 8,
        // which the 16-byte scratch leaves room for.
        if (atomSize == 1) {
            // The extended atom size is stored as a 64-bit integer following the type.
            input.readBytes(scratch.c(), 8, 8);
            headerBytes += 8;
            atomSize = scratch.B();
        }

        // A size smaller than the header is rejected; for example, 4 with an 8-byte header fails,
        // and so does a size of 0.
        if (atomSize < headerBytes) {
            throw ParserException.createForMalformedManifest("Atom size less than header length (unsupported).", null);
        }

        input.getPosition();
        typeToString(atomType);

        if (isContainerAtom(atomType)) {
            // Parsed atoms must have a compact header, because readAtomPayload copies the payload
            // to index 8 of a buffer that holds only an 8-byte header.
            if (headerBytes != 8) {
                throw ParserException.createForMalformedManifest(
                        "Leaf atom defines extended atom size (unsupported).", null);
            }
            // The buffer length is an int, so larger sizes cannot be buffered.
            if (atomSize > Integer.MAX_VALUE) {
                throw ParserException.createForMalformedManifest(
                        "Leaf atom with length > 2147483647 (unsupported).", null);
            }
            atomBuffer = new ParsableByteArray((int) atomSize);
            System.arraycopy(scratch.c(), 0, atomBuffer.c(), 0, 8);
            parseState = STATE_READING_ATOM_PAYLOAD;
        } else {
            // Skipped atoms have the same limit because readAtomPayload casts atomSize to int.
            if (atomSize > Integer.MAX_VALUE) {
                throw ParserException.createForMalformedManifest(
                        "Skipping atom with length > 2147483647 (unsupported).", null);
            }
            atomBuffer = null;
            parseState = STATE_READING_ATOM_PAYLOAD;
        }

        return true;
    }

    /**
     * Processes the atom payload.
     *
     * @param input The {@link ExtractorInput} from which to read data.
     * @throws IOException If an error occurs reading from the input.
     */
    private void readAtomPayload(ExtractorInput input) throws IOException {

        // For example, a size of 44 with an 8-byte header reads 36 bytes into the buffer at index
        // 8, filling it exactly.
        int atomPayloadSize = (int) atomSize - headerBytes;
        if (atomBuffer != null) {
            input.readBytes(atomBuffer.c(), 8, atomPayloadSize);
            // The input position after the payload becomes the base that parseSidx adds byte
            // offsets to.
            parseAtom(new Atom.LeafAtom(atomType, atomBuffer), input.getPosition());
        } else {
            input.skipFully(atomPayloadSize);
        }
        onLeafEnd(input.getPosition());
    }

    @Override
    public boolean sniff(ExtractorInput input) throws IOException {
        // Always false, so this parser never claims a stream by sniffing.
        return false;
    }

    @Override
    public void init(ExtractorOutput output) {
        this.extractorOutput = output;
    }

    @Override
    public int readSamples(ExtractorInput input, TrackOutput trackOutput, Format fmt) throws IOException {
        // Both states loop again after their step. The method returns -1 only when input ends at
        // an atom boundary or the state is unknown, and read failures surface as exceptions.
        while (true) {
            switch (parseState) {
                case STATE_READING_ATOM_HEADER:
                    if (!readAtomHeader(input)) {
                        return -1;
                    }
                    break;
                case STATE_READING_ATOM_PAYLOAD:
                    readAtomPayload(input);
                    continue;
                default:
                    return -1;
            }
        }
    }


    /**
     * Seeking changes nothing, so the parse state and the collected references persist.
     */
    @Override
    public void seek(long position, long timeUs) {

    }

    @Override
    public void release() {

    }

    /**
     * Returns the same builder the parser keeps adding to, not a snapshot.
     */
    public SegmentRepresentation getRepresentation() {
        return representationBuilder;
    }
}
