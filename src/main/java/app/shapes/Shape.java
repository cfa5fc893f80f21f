package app.shapes;

/**
 * Defines all common behaviour of shapes. This includes things like:
 * Management of the Position, translations, animations.
 * Checks for intersecting a point.
 * Management of scaling.
 */
public interface Shape{
    /**
     * Checks if a point intersects this x and y.
     * @param x The X position of the point.
     * @param y The Y position of the point.
     * @return True or false, depending on if the point intersects this shape (as a circle, oval, etc).
     */
    boolean contains(int x, int y);
    /**
     * Scales this shape by the provided amount.
     * @param newScale The new scale to apply.
     * @return The scale of this shape, after applying the scale change. This can be different from what you provide, as your scale change may not apply for whatever reason.
     */
    double scale(double newScale);
    /**
     * Returns if this shape is enabled. A shape that is not enabled will not be drawn.
     * @return True or false, depending on if this shape is enabled.
     */
    boolean isEnabled();
    /**
     * Moves this shape to the specified set of coordinates. This will instantly move this shape to these new coordinates.
     * @param x The new X (in pixels) of this shape.
     * @param y The new Y (in pixels) of this shape.
     */
    void moveTo(double x, double y);
    /**
     * Sets the position for this shape. This can be used to set the position of a shape, from another shape.
     * @param vector2 The vector that this shape's position will be based on. If you were to set them both to the same instance, then they would always share the same position.
     */
    void setPosition(Vector2 vector2);
    /**
     * Returns if this object mutates. This can be things such as: Sprite Sheets, animations, and others.
     * @return True or false, depending on if this object is active.
     */
    boolean isActive();
    /**
     * Changes the visibility of this object.
     * @param visible True to enable visibility, or false to disable visibility.
     */
    void setVisible(boolean visible);
    /**
     * Animates this object by changing it's X and Y by the vector2's X and Y value.
     * @param vector2 The vector to add to this object's X and Y.
     * @param value The value to multiply the vector2 by.
     * @param time The time that this object will be animated for (in milliseconds, 1/1000ths of a second).
     */
    void animate(Vector2 vector2, Double value, Long time);
    /**
     * Translates (Adds to an objects current position) the provided vector2 to the current position of this object.
     * @param vector2 The vector to translate to this object's position.
     */
    void translate(Vector2 vector2);
}
