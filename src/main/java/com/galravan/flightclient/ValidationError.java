package com.galravan.flightclient;

/**
 * One validation failure listed in an ApiResponse; no caller reads its contents.
 */
public class ValidationError {
}
