public class Camera {
}
