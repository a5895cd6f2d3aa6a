public class HandlerQueue extends Component {
}
