import javax.microedition.lcdui.Image;

public class ImageEncoder extends Cell
{
    public void encode(ParseState reader)
    {
        int cmMode = GameEngine.readInt(reader.reader);
        int rawDataLen = cmMode;
        short compressed = GameEngine.readShort(reader);
        short tmRowSize = GameEngine.readShort(reader);
        boolean isHE = GameEngine.readByte(reader.reader) != 0;

        int bufSize = 33;
        int bufLen = compressed * 3;

        if (compressed > 0)
        {
            bufLen += 12;
            bufSize = 33 + bufLen;
        }

        if (tmRowSize > 0)
        {
            bufSize += tmRowSize + 12;
            rawDataLen = cmMode - (tmRowSize + 4);
        }

        byte[] dataBuf = new byte[bufSize + (4 + rawDataLen - 21 + 12 + 4)];
        int dataSize = GameEngine.copyBytes(reader, 17, dataBuf, GameEngine.writeChars("\u8950\u4e47\u0d0a\u1a0a\u0000\r\u4948\u4452", dataBuf, 0), this) + bufLen;

        if (tmRowSize > 0)
        {
            dataBuf[dataSize++] = 0;
            dataBuf[dataSize++] = 0;
            dataBuf[dataSize++] = (byte)(tmRowSize >>> 8);
            dataBuf[dataSize++] = (byte)(tmRowSize & 255);
            dataSize = GameEngine.copyBytes(reader, tmRowSize + 4, dataBuf, GameEngine.writeChars("\u7452\u4e53", dataBuf, dataSize), this);
        }

        dataSize = GameEngine.copyBytes(reader, 4, dataBuf, dataSize, this);
        dataSize = GameEngine.writeChars("\u4944\u4154", dataBuf, dataSize);
        dataSize = GameEngine.copyBytes(reader, rawDataLen - 21, dataBuf, dataSize, this);
        GameEngine.writeChars("\u0000\u0000\u4945\u4e44\uae42\u6082", dataBuf, dataSize);

        byte[] pal = (byte[])GameEngine.readObject((short)2, false, false, reader);
        GameEngine.loadImageFromBytes(dataBuf, pal, this);
        data = isHE ? dataBuf : null;
    }

    public Image icon;
}
