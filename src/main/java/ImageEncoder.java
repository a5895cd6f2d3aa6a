import javax.microedition.lcdui.Image;

public class ImageEncoder extends Cell
{
    public void encode(ParseState state)
    {
        int recordLength = GameEngine.readInt(state.reader);
        int rawDataLen = recordLength;
        short paletteEntries = GameEngine.readShort(state);
        short transparencyLength = GameEngine.readShort(state);
        boolean keepData = GameEngine.readByte(state.reader) != 0;

        int bufSize = 33;
        int paletteChunkSize = paletteEntries * 3;

        if (paletteEntries > 0)
        {
            paletteChunkSize += 12;
            bufSize = 33 + paletteChunkSize;
        }

        if (transparencyLength > 0)
        {
            bufSize += transparencyLength + 12;
            rawDataLen = recordLength - (transparencyLength + 4);
        }

        byte[] dataBuf = new byte[bufSize + (4 + rawDataLen - 21 + 12 + 4)];
        int dataSize = GameEngine.copyBytes(state, 17, dataBuf, GameEngine.writeChars("\u8950\u4e47\u0d0a\u1a0a\u0000\r\u4948\u4452", dataBuf, 0), this) + paletteChunkSize;

        if (transparencyLength > 0)
        {
            dataBuf[dataSize++] = 0;
            dataBuf[dataSize++] = 0;
            dataBuf[dataSize++] = (byte)(transparencyLength >>> 8);
            dataBuf[dataSize++] = (byte)(transparencyLength & 255);
            dataSize = GameEngine.copyBytes(state, transparencyLength + 4, dataBuf, GameEngine.writeChars("\u7452\u4e53", dataBuf, dataSize), this);
        }

        dataSize = GameEngine.copyBytes(state, 4, dataBuf, dataSize, this);
        dataSize = GameEngine.writeChars("\u4944\u4154", dataBuf, dataSize);
        dataSize = GameEngine.copyBytes(state, rawDataLen - 21, dataBuf, dataSize, this);
        GameEngine.writeChars("\u0000\u0000\u4945\u4e44\uae42\u6082", dataBuf, dataSize);

        byte[] palette = (byte[])GameEngine.readObject((short)2, false, false, state);
        GameEngine.loadImageFromBytes(dataBuf, palette, this);
        data = keepData ? dataBuf : null;
    }

    public Image icon;
}
