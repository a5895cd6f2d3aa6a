import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's data archive "d" as the one resource chunk /d.0 (GameEngine.openResource), in
 * the layout the loaders read: ArchiveReader's header, ColorTable's page table, then pages 0 to
 * 68, each with the header GameEngine.load reads and the object records of GameEngine.readObject.
 * The pages' content is written by the classes beside this one.
 * Run: javac -d target/data data/*.java && java -cp target/data DataWriter src/main/resources
 */
public class DataWriter {
    static final int PAGE_COUNT = 69;
    static final Page[] pages = new Page[PAGE_COUNT];

    /** One page: its records, its top-level object count and its count of new-object records. */
    static class Page {
        final int index;
        final int[] children;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int objects;
        int slots;

        Page(int index, int... children) {
            this.index = index;
            this.children = children;
            if (index >= 0) {
                pages[index] = this;
            }
        }

        Page u8(int v) {
            out.write(v);
            return this;
        }

        Page i32(int v) {
            out.write(v >>> 24);
            out.write(v >>> 16);
            out.write(v >>> 8);
            out.write(v);
            return this;
        }

        Page raw(byte[] b, int off, int len) {
            out.write(b, off, len);
            return this;
        }

        /** The compact short of GameEngine.readShort: 7 bits a byte, low group first, bit 0 = more. */
        Page c(int v) {
            if (v >= -64 && v < 64) {
                return u8((v << 1) & 0xfe);
            }
            u8(((v & 0x7f) << 1) | 1);
            if (v >= -8192 && v < 8192) {
                return u8(((v >> 7) << 1) & 0xfe);
            }
            u8((((v >> 7) & 0x7f) << 1) | 1);
            return u8((v >> 14) << 1);
        }

        /** Starts a top-level object: each is a record that carries its kind. */
        Page top(int kind) {
            objects++;
            return obj(kind);
        }

        /** A new object whose kind is read from the record. */
        Page obj(int kind) {
            return make().c(kind);
        }

        /** A new object whose kind the reader already knows. */
        Page make() {
            slots++;
            return c(0);
        }

        Page nul() {
            return c(1);
        }

        /** A reference to top-level object i of page p, which must be one of this page's children. */
        Page ref(int p, int i) {
            int offset = 0;
            for (int child : children) {
                if (child == p) {
                    return c(offset + i + 2);
                }
                offset += pages[child].objects;
            }
            throw new IllegalArgumentException("page " + p + " is no child of page " + index);
        }

        /** A reference to this page's own new-object record number n, in record-start order. */
        Page own(int n) {
            int offset = 0;
            for (int child : children) {
                offset += pages[child].objects;
            }
            return c(offset + n + 2);
        }

        /** The element base of GameEngine.readNode: x, y, width, height, visible flag. */
        Page base(int x, int y, int w, int h, boolean visible) {
            return c(x).c(y).c(w).c(h).u8(visible ? 1 : 0);
        }

        Page text(String s) {
            c(s.length() + 1);
            for (int i = 0; i < s.length(); i++) {
                u8(s.charAt(i));
            }
            return u8(0);
        }

        Page bytes(byte[] b) {
            return i32(b.length).raw(b, 0, b.length);
        }

        Page shorts(short[] s) {
            c(s.length);
            for (short v : s) {
                c(v);
            }
            return this;
        }

        /** Kind 1 body: a PNG of one palette colour (alpha 0 is clear), w by h, split as ImageEncoder reads it. */
        Page image(int w, int h, int rgb, int alpha) {
            byte[] rows = new byte[(w + 1) * h];
            return png(w, h, new int[] {rgb}, new int[] {alpha}, rows);
        }

        /** Kind 1 body for palette indices rows (one filter byte, then w indices, per row). */
        Page png(int w, int h, int[] rgb, int[] alpha, byte[] rows) {
            byte[] ihdr = new byte[13];
            put32(ihdr, 0, w);
            put32(ihdr, 4, h);
            ihdr[8] = 8;
            ihdr[9] = 3;
            byte[] plte = new byte[rgb.length * 3];
            byte[] trns = new byte[alpha.length];
            boolean clear = false;
            for (int i = 0; i < rgb.length; i++) {
                plte[i * 3] = (byte) (rgb[i] >> 16);
                plte[i * 3 + 1] = (byte) (rgb[i] >> 8);
                plte[i * 3 + 2] = (byte) rgb[i];
                trns[i] = (byte) alpha[i];
                clear |= alpha[i] != 255;
            }
            Deflater deflater = new Deflater();
            deflater.setInput(rows);
            deflater.finish();
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!deflater.finished()) {
                compressed.write(buf, 0, deflater.deflate(buf));
            }
            byte[] idat = compressed.toByteArray();
            int trnsLength = clear ? trns.length : 0;
            i32(17 + (trnsLength > 0 ? trnsLength + 4 : 0) + 4 + idat.length + 4);
            c(rgb.length).c(trnsLength).u8(0);
            raw(ihdr, 0, 13).i32(crc("IHDR", ihdr));
            if (trnsLength > 0) {
                raw(trns, 0, trnsLength).i32(crc("tRNS", trns));
            }
            i32(idat.length).raw(idat, 0, idat.length).i32(crc("IDAT", idat));
            // The palette: a record of kind 2, its colour count, the colours and the chunk's CRC.
            make().c(rgb.length).raw(plte, 0, plte.length).i32(crc("PLTE", plte));
            return this;
        }
    }

    static void put32(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    static int crc(String tag, byte[] data) {
        CRC32 crc = new CRC32();
        for (int i = 0; i < 4; i++) {
            crc.update(tag.charAt(i));
        }
        crc.update(data);
        return (int) crc.getValue();
    }

    /** A minimal valid MIDI file: format 0, one track, one note of the given key. */
    static byte[] midi(int key) {
        byte[] track = {0, (byte) 0xc0, 0, 0, (byte) 0x90, (byte) key, 0x60, 0x60, (byte) 0x80, (byte) key, 0x40,
            0, (byte) 0xff, 0x2f, 0};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60, 'M', 'T', 'r', 'k', 0, 0, 0, (byte) track.length};
        out.write(head, 0, head.length);
        out.write(track, 0, track.length);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        Pages.write();
        Page head = new Page(-1);
        head.c(PAGE_COUNT);
        int start = 8 + head.out.size() + 4 * PAGE_COUNT;
        int[] offsets = new int[PAGE_COUNT];
        int at = start;
        for (int i = 0; i < PAGE_COUNT; i++) {
            if (pages[i] == null) {
                throw new IllegalStateException("page " + i + " is not written");
            }
            offsets[i] = at;
            at += 13 + pages[i].out.size();
        }
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        byte[] word = new byte[4];
        put32(word, 0, 0);
        archive.write(word);
        put32(word, 0, at);
        archive.write(word);
        archive.write(head.out.toByteArray());
        for (int off : offsets) {
            put32(word, 0, off);
            archive.write(word);
        }
        for (int i = 0; i < PAGE_COUNT; i++) {
            Page p = pages[i];
            archive.write(0);
            put32(word, 0, 0);
            archive.write(word);
            put32(word, 0, p.objects);
            archive.write(word);
            put32(word, 0, p.slots);
            archive.write(word);
            archive.write(p.out.toByteArray());
        }
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        FileOutputStream file = new FileOutputStream(new File(dir, "d.0"));
        file.write(archive.toByteArray());
        file.close();
    }
}
