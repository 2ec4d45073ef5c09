/*
 * Abstract full-screen canvas base built on Nokia's FullCanvas class.
 */
import com.nokia.mid.ui.FullCanvas;

public abstract class BaseCanvas extends FullCanvas {
}
