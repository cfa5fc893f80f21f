/*
 * Marker with no effect that closes a group of actions undone and redone as one step.
 */
package com.galravan.flightcenter.missions;

public class EndCompoundAction extends MissionAction {
    @Override
    void apply(Mission mission) {
    }

    @Override
    void undo(Mission mission) {

    }
}
