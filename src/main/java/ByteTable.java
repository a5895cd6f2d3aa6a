public class ByteTable {
}
