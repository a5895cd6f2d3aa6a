public class SharedState {
}
