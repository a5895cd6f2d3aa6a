/**
 * Key-frame mixer. keyFrames: [0] key count, [1] channel count, [3] fractional bits, [4] 1 to
 * interpolate, [5] period (0 means no wrap), [6..] key positions.
 */
public class ToneMixer extends Animation {
    public short[] keyFrames;

    /**
     * Turns a time into channel values. It finds the key segment, optionally blends it linearly
     * with the next key, and scales each result to 16 fractional bits in values[0..count-1]. Then
     * it notifies the target when the first four values change.
     */
    public void onAction(int time, int delta) {
        if (this.target == null) {
            return;
        }

        short[] c = this.keyFrames;
        int[] outputs = this.values;
        int count = c[1];
        int period = c[5];
        int input = time;
        int[] frame = GameEngine.keyBuffer;

        if (period != 0) {
            // Wraps the input into 0..period-1 even when it is negative. Example: period 100, time
            // -30 gives 70.
            int idx = time % period;
            if (idx < 0) idx += period;
            input = idx;
        }

        // readKey writes the channels of key slot into keyBuffer from index 0; the blend below
        // reads the next key into index 4 onward.
        int slot = GameEngine.findKey(input, c);
        GameEngine.readKey(slot, frame, 0, c);

        if (c[4] == 1) {
            GameEngine.readKey(slot + 1, frame, 4, c);

            int anchor = c[6 + slot];
            int rangeEnd = input;
            int span = 0;

            // past the last key the segment wraps around to the first one
            if (slot + 1 >= c[0]) {
                if (c[5] != 0) {
                    span = c[5] - anchor + c[6];
                    if (input < anchor) {
                        rangeEnd = input + c[5];
                    }
                }
            } else {
                span = c[6 + (slot + 1)] - anchor;
            }

            int scale;
            // A zero span gives scale 65536, so the result is all the second key's values. This
            // includes the last key when there is no period.
            if (span == 0) {
                scale = 65536;
            } else {
                // Progress through the segment as a fraction with 16 fractional bits. Example:
                // anchor 20, next key 60 and input 30 give (10 << 16) / 40 = 16384, a quarter.
                scale = ((rangeEnd - anchor) << 16) / span;
            }

            // Brings c[3] fractional bits up to 16; with c[3] = 8 the shift is 8.
            int shift = 16 - c[3];

            for (int ch = 0; ch < count; ch++) {
                // Weighted mix a * (1 - t) + b * t in 16-bit fixed point. The products are taken
                // as long so the multiply by up to 65536 cannot overflow int.
                int part1 = (int) ((long) (frame[ch] << shift) * (65536 - scale) >> 16);
                int part2 = (int) ((long) (frame[4 + ch] << shift) * scale >> 16);

                outputs[ch] = part1 + part2;
            }
        } else {
            int shift = 16 - c[3];

            for (int ch = 0; ch < count; ch++) {
                outputs[ch] = frame[ch] << shift;
            }
        }

        if (this.target != null) {
            // The target receives one event with false before the first values, and then an event
            // with true each time values are applied.
            if (this.started == 0) {
                this.target.handleEvent(this.property, false, this);
                this.started = 1;
            }

            boolean changed = false;

            // values[8..11] keep the last applied first four channels; values must therefore hold
            // at least 12 entries, and only those four channels count as a change.
            if (this.applied != 0) {
                label_changeCheck:
                for (int ch = 0; ch < 4; ch++) {
                    if (outputs[ch + 8] != outputs[ch]) {
                        changed = true;
                        break label_changeCheck;
                    }
                }
            } else {
                changed = true;
            }

            if (changed) {
                this.target.handleEvent(this.property, true, this);
                for (int ch = 0; ch < 4; ch++) {
                    outputs[ch + 8] = outputs[ch];
                }
                this.applied = 1;
            }
        }
    }
}
