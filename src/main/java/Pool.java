public class Pool {
}
