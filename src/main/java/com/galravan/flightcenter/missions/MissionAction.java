/*
 * Base for undoable mission edits. By default apply and undo do nothing, and toString gives the
 * subclass name.
 */
package com.galravan.flightcenter.missions;

public class MissionAction {

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    void apply(Mission mission) {

    }
    void undo(Mission mission) {

    }
}
