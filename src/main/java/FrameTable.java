public class FrameTable {
}
