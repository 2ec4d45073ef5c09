/* The anchor of a sprite: the screen position it is drawn at. */
public interface Point {

	int getWidth();

	int getHeight();
}
