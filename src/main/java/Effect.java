public class Effect extends Element {
}
