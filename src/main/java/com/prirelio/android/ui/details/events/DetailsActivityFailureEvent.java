package com.prirelio.android.ui.details.events;

/**
 * Carries no data; signals a failure of the details activity operation.
 */
public class DetailsActivityFailureEvent {
}
