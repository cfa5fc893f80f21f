package app.shapes;

/**
 * Defines Vector2 fields getX, getY.
 */
public interface Vector2 {
    /**
     * Used by Shape.setPosition, animate and translate as positions and offsets.
     */
    double getX();

    double getY();
}
