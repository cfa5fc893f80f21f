/*
 * apply and undo are both empty, so this action changes no mission state.
 */
package com.galravan.flightcenter.missions;

public class StartCompoundAction extends MissionAction {

    @Override
    void apply(Mission mission) {

    }

    @Override
    void undo(Mission mission) {

    }
}
