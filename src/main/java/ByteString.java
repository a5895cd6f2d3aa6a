public class ByteString {
}
