public class Panel extends Container {
}
