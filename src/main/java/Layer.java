public class Layer extends Element {
}
