package com.oblavel.codebeamer.dashboard.component.widgets.common;

/**
 * Marker interface for live preview widgets.
 */
public interface LivePreviewWidget {
}
