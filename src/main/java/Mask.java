public abstract class Mask {
}
