/*
 * Names five states a menu entry can be shown in; the enum carries no data or behavior.
 */
package com.galravan.flightcenter;

public enum MenuState {
    SELECTED,
    ENABLED,
    DISABLED,
    FORCE_WHITE,
    FORCE_CYAN
}
